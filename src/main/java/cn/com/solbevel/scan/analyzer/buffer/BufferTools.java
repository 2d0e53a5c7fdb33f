/*
 * Static helpers for the buffer analysis that test IR types, match address-of and zero-index
 * patterns in IR expressions and SSI selector paths, find statements and order SSI variables. The
 * type tests unwrap outer typedefs first, so a typedef naming an array or pointer is classified by
 * what it names. The class holds no state, and each method stands alone.
 */
package cn.com.solbevel.scan.analyzer.buffer;

import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.constants.IntegerConstant;
import cn.com.solbevel.scan.analyzer.constraints.ShadowField;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;
import cn.com.solbevel.scan.analyzer.util.Ssi;
import cn.com.solbevel.scan.ir.nodes.IRArrayAccess;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRIndexedAccess;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRUnaryOpExp;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.util.Util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

public class BufferTools {
  /**
   * Returns the statement at index start-1 of the block's NST block, but only when start-1 is
   * positive. For example, start 5 gives statement 4, while start 1 gives null.
   */
  public static IRStatement myGetStartStmt(BasicBlock bb) {
    int start = bb.getStart();
    if (start - 1 > 0) {
      return bb.getNSTBlock().getStatement(start - 1);
    } else {
      return null;
    }
  }

  /**
   * True only for an array-typed location assigned a string literal whose source location equals
   * that of the declaration of the variable at the root of the lhs. A string assigned at any other
   * place in the source does not match.
   */
  public static boolean isCharArrayInitializationAssignment(IRAssignmentStmt stmt) {
    IRAssignmentStmt assign = Util.cast(stmt);
    IRExpression rhs = assign.getRhs();
    IRExpression lhs = assign.getLhs();
    
    Type t = lhs.getTypeAsWritten();
    
    if (isArrayType(t) && lhs instanceof IRLocation && rhs instanceof IRLiteralExp.String) {
      IRLocation loc = Util.cast(lhs);
      IRLocation transBase = loc.getTransitiveBase();
      if (transBase instanceof IRVarAccess) {
        IRVarAccess transVar = Util.cast(transBase);
        SourceLocation declSourceInfo = transVar.getResolvedDecl().getSourceInfo();
        SourceLocation assignSourceInfo = rhs.getSourceInfo();
        if (declSourceInfo.equals(assignSourceInfo)) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Every type test below returns false for null rather than throwing.
   */
  public static boolean isArrayTypeOrPointerType(Type type) {
    if (type != null) {
      type = type.unwrapOuterTypedefs();
      if (type instanceof Type.Array || type instanceof Type.Pointer) {
        return true;
      }
    } 
    return false;
  }
  
  public static boolean isArrayType(Type type) {
    if (type != null) {
      type = type.unwrapOuterTypedefs();
      return type instanceof Type.Array;
    }
    return false;
  }
  
  public static boolean isFixedArrayType(Type type) {
    if (type != null) {
      type = type.unwrapOuterTypedefs();
      return type instanceof Type.Array.Fixed;
    }
    return false;
  }
  
  public static Type unwrap(Type t) {
    if (t == null) return null;
    return t.unwrapOuterTypedefs();
  }
  
  public static boolean isPointer(Type type) {
    if (type != null) {
      type = type.unwrapOuterTypedefs();
      return type instanceof Type.Pointer;
    }
    return false;
  }
  
  /**
   * Returns a pointer's target type after unwrapping typedefs. A non-pointer or null fails the
   * assertion, and with assertions disabled it yields null.
   */
  public static Type getPointerElementType(Type type) {
    if (type != null) {
      type = type.unwrapOuterTypedefs();
      if (type instanceof Type.Pointer) {
        return ((Type.Pointer) type).getTarget();
      }
    }
    assert false;
    return null;
  }
  
  /**
   * Only the lhs of the operator expression is examined. The right operand and the operator itself
   * play no part in the result.
   */
  public static boolean isPointerArithmetic(IRExpression ex) {
    if (ex instanceof IROpExp) {
      IROpExp e = Util.cast(ex);
      IRExpression lhse = e.getLhs();
      // matches an indexed access through a dereferenced pointer, e.g. *((int *)p + 88)
      if (lhse instanceof IRIndexedAccess) {
        IRIndexedAccess idx = Util.cast(lhse);
        IRLocation base = idx.getBase();
        if (base instanceof IRDereference) {
          IRDereference deref = Util.cast(base);
          IRLocation derefedBase = deref.getBase();
          Type derefedBaseType = derefedBase.getTypeAsWritten(true);
          if (BufferTools.isPointer(derefedBaseType)) {
            return true;
          }
        }
      }
    }
    return false;
  }
  /**
   * - If 'oe' is of the form '&a[0]' (literal long index 0), look up the
   *   'Read' object corresponding to the indexed access 'a[0]'.
   * - Return an 'SsiLoc' whose base is the 'Read' object's base and whose
   *   path is a single fake field selector named after 'field'.
   * - Otherwise return null.
   */
  public static NstSpliceSsi.SsiLoc getArrayBaseRead(Map<IRLocation, NstSpliceSsi.Read> ssiReadMap, IROpExp oe, final ShadowField field) {
    // Only the '&' operator qualifies. Any other operator ends the match with null.
    if (oe.getOperator() != IROperators.REF) {
      return null;
    }
    // Operand must be an IRIndexedAccess.
    IRExpression inner = oe.getLhs();
    if (!(inner instanceof IRIndexedAccess)) {
      return null;
    }
    IRIndexedAccess aa = (IRIndexedAccess)inner;
    
    IRExpression index = aa.getIndex();
    // Only a Long literal matches here, so an Int literal 0 returns null. This differs from
    // isDereference, which accepts both kinds.
    if (!(index instanceof IRLiteralExp.Long)) {
      return null;
    }
    if (((IRLiteralExp.Long)index).getLongValue() != 0L) {
      return null;
    }
    
    // Requires ssiReadMap to hold an entry keyed by this indexed access. The assertions expect its
    // path to be a single array-index selector, which is replaced by the fake field.
    NstSpliceSsi.Read read = ssiReadMap.get(aa);
    assert(read.getPath().length == 1);
    assert(read.getPath()[0] instanceof NstSpliceSsi.Selector.ArrayIndex);
    NstSpliceSsi.Selector.FakeField[] fakeField = new NstSpliceSsi.Selector.FakeField[1];
    fakeField[0] = new NstSpliceSsi.Selector.FakeField(field.name);
    return new NstSpliceSsi.SsiLoc(read.getBase(), fakeField);
  }
  
  /**
   * Maps the 'a[0]' inside '&a[0]' to 'a'. This holds when the index is a literal whose constant
   * value is zero. Any other location, including 'a[0]' not under '&', is returned unchanged.
   */
  public static IRLocation readRealLocation(IRLocation loc) {
    if (loc instanceof IRIndexedAccess) {
      IRIndexedAccess ia = (IRIndexedAccess)loc;
      IRNode parent = ia.getParent();
      if (parent instanceof IRUnaryOpExp && ((IRUnaryOpExp)parent).getOperator() == IROperators.REF
          && ia.getIndex() instanceof IRLiteralExp
          && IntegerConstant.ZERO.equals(ia.getIndex().getConstantValue())) {
            return ia.getBase();
      }
    }
    return loc;
  }
    
  /**
   * Matches a path of exactly two selectors: a Dereference followed by an ArrayIndex whose index
   * is a literal 0 of Long or Int kind. Paths of any other length, or with a non-literal index,
   * give false.
   */
  public static boolean isDereference(NstSpliceSsi.Selector[] path) {
    if (path.length == 2 
          && path[0] instanceof NstSpliceSsi.Selector.Dereference
          && path[1] instanceof NstSpliceSsi.Selector.ArrayIndex) {
      NstSpliceSsi.Selector.ArrayIndex ai = Util.cast(path[1]);
      if (ai.index instanceof IRLiteralExp.Long) {
        if (((IRLiteralExp.Long)ai.index).getLongValue() == 0L) {
          return true;
        }
      } else if (ai.index instanceof IRLiteralExp.Int) {
        if (((IRLiteralExp.Int)ai.index).getIntValue() == 0) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * True only for a unary '&' expression. Binary operator expressions and non-operator nodes give
   * false.
   */
  public static boolean isAddrOf(IRNode node) {
    if (node instanceof IROpExp) {
      IROpExp exp = Util.cast(node);
      if (exp instanceof IRUnaryOpExp && exp.getOperator() == IROperators.REF) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }
  
  /**
   * Compares the index's constant value with ZERO rather than requiring a literal, so any index
   * that folds to zero matches.
   */
  public static boolean isAddrOfZeroIndexedArrayAccess(IROpExp exp) {
    if (exp instanceof IRUnaryOpExp
        && exp.getOperator() == IROperators.REF
        && exp.getLhs() instanceof IRIndexedAccess 
        && IntegerConstant.ZERO.equals(((IRIndexedAccess)exp.getLhs()).getIndex().getConstantValue()))  {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Precondition: exp passed isAddrOfZeroIndexedArrayAccess. If its operand is not an
   * IRIndexedAccess, the cast throws. For '&a[0]' the result is 'a'.
   */
  public static IRLocation skipAddrOfZeroIndexedArrayAccess(IROpExp exp) {
    return ((IRIndexedAccess)exp.getLhs()).getBase();
  }
  
  /**
   * A variable access is its own base. Field, array and dereference accesses delegate to their
   * transitive base. Any other expression fails the assertion, and it returns null when assertions
   * are off.
   */
  public static IRLocation getTransitiveBaseLoc(IRExpression loc) {
    if (loc instanceof IRLocation) {
      if (loc instanceof IRVarAccess) {
        return (IRLocation)loc;
      } else if (loc instanceof IRFieldAccess) {
        IRFieldAccess fa = Util.cast(loc);
        return fa.getTransitiveBase();
      } else if (loc instanceof IRArrayAccess) {
        IRArrayAccess aa = Util.cast(loc);
        return aa.getTransitiveBase();
      } else if (loc instanceof IRDereference) {
        IRDereference dref = Util.cast(loc);
        return dref.getTransitiveBase();
      }
    }
    
    assert false : "unhandled NSTLocation : " + loc;
    return null;
  }
    
  /**
   * Copies the collection into an array and sorts it by the location's unique name, then by
   * ascending SSI index. The result is the same whatever order the collection iterates in. For
   * example, (x,2), (a,5), (x,1) sort to (a,5), (x,1), (x,2).
   */
  public static Ssi.Var[] sortSources(Collection<Ssi.Var> sources) {
    Ssi.Var[] array = new Ssi.Var[sources.size()];
    sources.toArray(array);
    Arrays.sort(array, new Comparator<Ssi.Var>() {
      public int compare(Ssi.Var v1, Ssi.Var v2) {
        String s1 = v1.loc.getUniqueName(); // sort by name for reproducible results
        String s2 = v2.loc.getUniqueName();
        int result = s1.compareTo(s2);
        if (result != 0) return result;
        return v1.index - v2.index;
      }
    });
    return array;
  }
}
