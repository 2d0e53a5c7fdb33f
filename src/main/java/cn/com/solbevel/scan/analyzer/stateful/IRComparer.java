/*
 * Decides whether two IR nodes denote the same construct, through one visitor whose visit methods
 * get the other node as the data argument and return a Boolean. Expression and location kinds are
 * matched by kind, operator, names, field resolution or literal value, recursing into their
 * operands with the same visitor where they have them. Blocks, loops, gotos, if statements and
 * class, function and compilation-unit declarations match only when they are the same object.
 * compare applies the visitor to one pair, while isParentChild walks the first node's subtree
 * through getChild and applies the visitor wherever the node classes line up.
 */
package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.IRAllocation;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRArrayAccess;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBinaryOpExp;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRCatchBlock;
import cn.com.solbevel.scan.ir.nodes.IRClassDecl;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRConditional;
import cn.com.solbevel.scan.ir.nodes.IRDecl;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFieldDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunIdentifier;
import cn.com.solbevel.scan.ir.nodes.IRFunctionPointerCall;
import cn.com.solbevel.scan.ir.nodes.IRGoto;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRIfThenElse;
import cn.com.solbevel.scan.ir.nodes.IRIndexedAccess;
import cn.com.solbevel.scan.ir.nodes.IRLateBoundFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRMapAccess;
import cn.com.solbevel.scan.ir.nodes.IRNoOpStmt;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRNonstaticFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRStaticFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRThrowStmt;
import cn.com.solbevel.scan.ir.nodes.IRTryCatchFinally;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRUnaryOpExp;
import cn.com.solbevel.scan.ir.nodes.IRValueReturn;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.nodes.IRWhileStmt;

import java.util.Iterator;
import java.util.List;

/**
 * This class finds <code>IRNode</code>s which are structurally equivalent without
 * inspecting their children. Because of this restriction, this class is most
 * useful for determining declaration/access relationships where children are not
 * typically relevant to the comparison. In these cases, it is only important for
 * one node to be a descendant of the other node
 * 
 */
public class IRComparer {

  /**
   * Each visit treats node as the receiver and data as the candidate, and most return false at
   * once when data is not of the receiver's kind. The catch-all kinds IRExpression, IRFieldAccess,
   * IRLocation, IRNode, IROpExp and IRStatement return null instead of a verdict.
   */
  private static class NSTComparerVisitor implements IRVisitor<IRNode, Boolean> {
    public Boolean visit(final IRAllocation node, final IRNode data) {
      if (!(data instanceof IRAllocation)) {
        return false;
      }
      final IRAllocation other = (IRAllocation) data;
      // The element type is compared first, then the dimension lists position by position; a null
      // dimension matches only a null in the same slot, so [e, null] against [e, null] is true but
      // against [e, f] is false.
      Boolean result = node.getNSTType().accept(this, other.getNSTType());
      if (!result) {
        return result;
      }
      final List<IRExpression> indices1 = node.getDimensions();
      final List<IRExpression> indices2 = other.getDimensions();
      // Checking the counts first keeps indices2.get(i) in range inside the loop.
      if (indices1.size() != indices2.size()) {
        return false;
      }
      for (int i = 0; i < indices1.size(); i++) {
        final IRExpression index1 = indices1.get(i);
        final IRExpression index2 = indices2.get(i);
        if (index1 == null) {
          result = index2 == null;
        } else {
          result = index1.accept(this, index2);
        }
        if (!result) {
          return result;
        }
      }
      return true;
    }

    public Boolean visit(final IRArrayAccess node, final IRNode data) {
      if (!(data instanceof IRArrayAccess)) {
        return false;
      }
      final IRArrayAccess other = (IRArrayAccess) data;
      // The index is only compared once the bases match, so a base mismatch never visits the
      // index.
      final Boolean sameLoc = node.getBase().accept(this, other.getBase());
      if (!sameLoc) {
        return false;
      }
      return node.getIndex().accept(this, other.getIndex());
    }

    public Boolean visit(final IRAssignmentStmt node, final IRNode data) {
      if (!(data instanceof IRAssignmentStmt)) {
        return false;
      }
      final IRAssignmentStmt other = (IRAssignmentStmt) data;
      final Boolean lhs = node.getLhs().accept(this, other.getLhs());
      if (!lhs) {
        return lhs;
      }
      return node.getRhs().accept(this, other.getRhs());
    }

    public Boolean visit(final IRBinaryOpExp node, final IRNode data) {
      if (!(data instanceof IRBinaryOpExp)) {
        return false;
      }
      final IRBinaryOpExp other = (IRBinaryOpExp) data;
      // Operators are compared with !=, so both sides must hold the same operator object before
      // the operands are visited.
      if (node.getOperator() != other.getOperator()) {
        return false;
      }
      final Boolean lhs = node.getLhs().accept(this, other.getLhs());
      if (!lhs) {
        return lhs;
      }
      return node.getRhs().accept(this, other.getRhs());
    }

    /**
     * Blocks match only by identity, so any comparison that reaches a block, such as a catch or
     * try body, needs the very same block objects.
     */
    public Boolean visit(final IRBlock node, final IRNode data) {
      // TODO: Is there any way to detect block equivalence?
      if (node == data) {
        return true;
      } else {
        return false;
      }
    }

    public Boolean visit(final IRCallStmt node, final IRNode data) {
      if (!(data instanceof IRCallStmt)) {
        return false;
      }
      final IRCallStmt other = (IRCallStmt) data;
      return node.getCall().accept(this, other.getCall());
    }

    public Boolean visit(final IRCatchBlock node, final IRNode data) {
      if (!(data instanceof IRCatchBlock)) {
        return false;
      }
      final IRCatchBlock other = (IRCatchBlock) data;
      // Ellipsis catches are skipped past the exception variable; only when both are non-ellipsis
      // are their exception variables compared before the code blocks.
      if (node.isEllipsis() != other.isEllipsis()) {
        return false;
      }
      if (!node.isEllipsis()) {
        if (!node.getExceptionVar().accept(this, other.getExceptionVar())) {
          return false;
        }
      }
      return node.getCodeBlock().accept(this, other.getCodeBlock());
    }

    public Boolean visit(final IRClassDecl node, final IRNode data) {
      if (node == data) {
        return true;
      } else {
        return false;
      }
    }

    public Boolean visit(final IRCompilationUnit node, final IRNode data) {
      if (node == data) {
        return true;
      } else {
        return false;
      }
    }

    /**
     * A conditional never matches anything, not even itself, so compare(c, c) is false for an
     * IRConditional.
     */
    public Boolean visit(final IRConditional node, final IRNode data) {
      // consider this a failure
      return false;
    }

    public Boolean visit(final IRDecl node, final IRNode data) {
      // intentional failure
      return false;
    }

    public Boolean visit(final IRDeclStatement node, final IRNode data) {
      if (!(data instanceof IRDeclStatement)) {
        return false;
      }
      final IRDeclStatement other = (IRDeclStatement) data;
      return node.getDecl().accept(this, other.getDecl());
    }

    public Boolean visit(final IRDereference node, final IRNode data) {
      if (!(data instanceof IRDereference)) {
        return false;
      }
      final IRDereference other = (IRDereference) data;
      return node.getBase().accept(this, other.getBase());
    }

    /**
     * Returning null here means compare's assertion fails if such a node reaches it with
     * assertions on.
     */
    public Boolean visit(final IRExpression node, final IRNode data) {
      return null;
    }

    public Boolean visit(final IRFieldAccess node, final IRNode data) {
      return null;
    }

    /**
     * The verdict rests wholly on IRFieldDecl's equals, with no kind check here.
     */
    public Boolean visit(final IRFieldDecl node, final IRNode data) {
      return node.equals(data);
    }

    public Boolean visit(final IRFunCall node, final IRNode data) {
      if (!(data instanceof IRFunCall)) {
        return false;
      }

      // A call whose unique name is null never matches, not even itself; otherwise equal names
      // lead to a pairwise argument check and then an ordered check of the alternative calls.
      final IRFunCall other = (IRFunCall) data;

      // Compare the name and arguments of the two functions
      if (node.getUniqueName() != null
          && node.getUniqueName().equals(other.getUniqueName())) {
        final List<IRLocation> args1 = node.getArglist();
        final List<IRLocation> args2 = other.getArglist();
        // Unequal argument counts mismatch before the loop indexes args2.
        if (args1.size() != args2.size()) {
          return false;
        }
        for (int i = 0; i < args1.size(); i++) {
          final Boolean match = args1.get(i).accept(this, args2.get(i));
          if (!match) {
            return false;
          }
        }
        // Compare all the alternative function calls of the two functions
        final List<IRAlternativeFunCall> myAlts = node.getAltCalls();
        final List<IRAlternativeFunCall> yourAlts = other.getAltCalls();
        if (myAlts.size() != yourAlts.size()) {
          return false;
        }
        // Both alternative lists have the same size here, so the assert on youri holds, and the
        // pairing is by position, not by set membership.
        final Iterator<IRAlternativeFunCall> myi = myAlts.iterator();
        final Iterator<IRAlternativeFunCall> youri = yourAlts.iterator();
        Boolean match;
        while (myi.hasNext()) {
          assert youri.hasNext();
          match = myi.next().accept(this, youri.next());
          if (!match) {
            return false;
          }
        }
        return true;
      } else {
        return false;
      }
    }

    public Boolean visit(final IRAlternativeFunCall node, final IRNode data) {
      // An alternative call is compared as a plain call, so it can match any IRFunCall with the
      // same unique name, arguments and alternatives, not only another alternative call.
      return visit((IRFunCall) node, data);
    }

    public Boolean visit(final IRFunctionPointerCall node, final IRNode data) {
      if (!(data instanceof IRFunctionPointerCall)) {
        return false;
      }
      // Both sides must be pointer calls; after the shared name, argument and alternative checks,
      // the pointer expressions decide.
      if (!visit((IRFunCall) node, data)) {
        return false;
      }
      return node.getPointer().accept(this, ((IRFunctionPointerCall) data).getPointer());
    }

    public Boolean visit(final IRLateBoundFunCall node, final IRNode data) {
      if (!(data instanceof IRLateBoundFunCall)) {
        return false;
      }
      // Only the extra kind check separates this from the plain call comparison.
      return visit((IRFunCall) node, data);
    }

    public Boolean visit(final IRFunDecl node, final IRNode data) {
      if (node == data) {
        return true;
      } else {
        return false;
      }
    }

    public Boolean visit(final IRFunIdentifier node, final IRNode data) {
      if (!(data instanceof IRFunIdentifier)) {
        return false;
      }
      final IRFunIdentifier other = (IRFunIdentifier) data;
      final String name1 = node.getName();
      final String name2 = other.getName();
      // Two null names match; a null name against a non-null one does not.
      return name1 == null ? name2 == null : name1.equals(name2);
    }

    public Boolean visit(final IRGoto node, final IRNode data) {
      if (node == data) {
        return true;
      } else {
        return false;
      }
    }

    public Boolean visit(final IRIfThen node, final IRNode data) {
      // These should really only be equivalent if they're equal
      if (node == data) {
        return true;
      } else {
        return false;
      }
    }

    public Boolean visit(final IRIfThenElse node, final IRNode data) {
      // If-then-else nodes fall back to the identity rule of if-then, so each matches only itself.
      return visit((IRIfThen) node, data);
    }

    public Boolean visit(final IRIndexedAccess node, final IRNode data) {
      if (!(data instanceof IRIndexedAccess)) {
        return false;
      }
      // The cast shows an IRIndexedAccess is an IRArrayAccess, so the delegated check on data
      // passes and the base and index decide.
      return visit((IRArrayAccess) node, data);
    }

    public Boolean visit(final IRLiteralExp node, final IRNode data) {
      if (!(data instanceof IRLiteralExp)) {
        return false;
      }
      final IRLiteralExp other = (IRLiteralExp) data;
      // The literal kinds must be the same object before the value is compared according to that
      // kind.
      if (node.getType() != other.getType()) {
        return false;
      }
      switch (node.getType()) {
      case STRING:
        return node.getStringValue().equals(other.getStringValue());
      case CHAR:
        if (node.getCharValue() == other.getCharValue()) {
          return true;
        } else {
          return false;
        }
      case BOOLEAN:
        if (node.getBooleanValue() == other.getBooleanValue()) {
          return true;
        } else {
          return false;
        }
      case INT:
        if (node.getIntValue() == other.getIntValue()) {
          return true;
        } else {
          return false;
        }
      case LONG:
        if (node.getLongValue() == other.getLongValue()) {
          return true;
        } else {
          return false;
        }
      case FLOAT:
        // Float and double use ==, so a NaN literal never matches itself, while 0.0 and -0.0
        // match.
        if (node.getFloatValue() == other.getFloatValue()) {
          return true;
        } else {
          return false;
        }
      case DOUBLE:
        if (node.getDoubleValue() == other.getDoubleValue()) {
          return true;
        } else {
          return false;
        }
      case NULL:
        // All null literals match one another.
        return true;
      case CLASS:
        return node.getTypeValue().equals(other.getTypeValue());
      }
      // Every listed kind returns, so this is reached only for a kind outside the switch; with
      // assertions off it yields false.
      assert false;
      return false;
    }

    public Boolean visit(final IRLocation node, final IRNode data) {
      return null;
    }

    public Boolean visit(final IRMapAccess node, final IRNode data) {
      if (!(data instanceof IRMapAccess)) {
        return false;
      }
      return visit((IRArrayAccess) node, data);
    }

    public Boolean visit(final IRNode node, final IRNode data) {
      // intentional failure
      return null;
    }

    public Boolean visit(final IRNonstaticFieldAccess node, final IRNode data) {
      if (!(data instanceof IRNonstaticFieldAccess)) {
        return false;
      }
      final IRNonstaticFieldAccess other = (IRNonstaticFieldAccess) data;
      // The field resolutions must be equal before the instance expressions are compared
      // recursively.
      if (!node.getFieldResolution().equals(other.getFieldResolution())) {
        return false;
      }
      return node.getInstance().accept(this, other.getInstance());
    }

    public Boolean visit(final IRNoOpStmt node, final IRNode data) {
      if (node == data) {
        return true;
      } else {
        return false;
      }
    }

    public Boolean visit(final IROpExp node, final IRNode data) {
      // See IRNode counterpart
      return null;
    }

    public Boolean visit(final IRReturnStmt node, final IRNode data) {
      // Any IRReturnStmt matches any other, since nothing beneath it is compared.
      return data instanceof IRReturnStmt;
    }

    public Boolean visit(final IRStatement node, final IRNode data) {
      return null;
    }

    public Boolean visit(final IRStaticFieldAccess node, final IRNode data) {
      if (!(data instanceof IRStaticFieldAccess)) {
        return false;
      }
      final IRStaticFieldAccess other = (IRStaticFieldAccess) data;
      // A static access has no instance, so equal field resolutions alone decide the match.
      return node.getFieldResolution().equals(other.getFieldResolution());
    }

    public Boolean visit(final IRThrowStmt node, final IRNode data) {
      if (!(data instanceof IRThrowStmt)) {
        return false;
      }
      final IRThrowStmt other = (IRThrowStmt) data;
      return node.getThrown().accept(this, other.getThrown());
    }

    public Boolean visit(final IRTryCatchFinally node, final IRNode data) {
      if (!(data instanceof IRTryCatchFinally)) {
        return false;
      }
      final IRTryCatchFinally other = (IRTryCatchFinally) data;
      // Catch blocks are paired in order, then the presence of a finally block must agree and, if
      // present, the finally blocks must match, and the try blocks are compared last.
      if (node.getCatchBlocks().size() != other.getCatchBlocks().size()) {
        return false;
      }
      final Iterator<IRCatchBlock> mine = node.getCatchBlocks().iterator();
      final Iterator<IRCatchBlock> yours = other.getCatchBlocks().iterator();
      while (mine.hasNext() && yours.hasNext()) {
        if (!mine.next().accept(this, yours.next())) {
          return false;
        }
      }
      if (node.hasFinallyBlock() != other.hasFinallyBlock()) {
        return false;
      }
      if (node.hasFinallyBlock()) {
        if (!node.getFinallyBlock().accept(this, other.getFinallyBlock())) {
          return false;
        }
      }
      return node.getTryBlock().accept(this, other.getTryBlock());
    }

    public Boolean visit(final IRType node, final IRNode data) {
      // Types match when the values from getType are equal by equals.
      if ((data instanceof IRType)
          && node.getType().equals(((IRType) data).getType())) {
        return true;
      } else {
        return false;
      }
    }

    public Boolean visit(final IRUnaryOpExp node, final IRNode data) {
      if (!(data instanceof IRUnaryOpExp)) {
        return false;
      }
      final IRUnaryOpExp other = (IRUnaryOpExp) data;
      if (node.getOperator() != other.getOperator()) {
        return false;
      }
      return node.getLhs().accept(this, other.getLhs());
    }

    public Boolean visit(final IRValueReturn node, final IRNode data) {
      if (!(data instanceof IRValueReturn)) {
        return false;
      }
      final IRValueReturn other = (IRValueReturn) data;
      return node.getExpression().accept(this, other.getExpression());
    }

    public Boolean visit(final IRVarAccess node, final IRNode data) {
      // An access matches another access whose resolved declarations match, or a declaration, by
      // handing its resolved declaration to the visitor against that declaration.
      if (data instanceof IRVarAccess) {
        return node.getResolvedDecl().accept(this,
                                             ((IRVarAccess) data).getResolvedDecl());
      } else if (data instanceof IRVarDecl) {
        return node.getResolvedDecl().accept(this, data);
      } else {
        return false;
      }
    }

    /**
     * A declaration matches only itself or an access whose resolved declaration is that same
     * object, so declaration x against an access resolving to x gives true.
     */
    public Boolean visit(final IRVarDecl node, final IRNode data) {
      if (data instanceof IRVarDecl) {
        if (node == data) {
          return true;
        } else {
          return false;
        }
      } else if (data instanceof IRVarAccess) {
        if (node == ((IRVarAccess) data).getResolvedDecl()) {
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    }

    public Boolean visit(final IRWhileStmt node, final IRNode data) {
      if (node == data) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Returns <code>true</code> if the arguments have the same structure without
   * regard to their children. This method will never compare two of the same
   * type with different children.
   * 
   * @param node1
   *          a structure to compare
   * @param node2
   *          a structure to compare
   * @return <code>true</code> if the arguments have identical structure except
   *         for their children. Otherwise <code>false</code> is returned. This
   *         method will <b>not</b> indicate that two statements with the same
   *         child statements are equal. To correctly compare children, the tree
   *         traversal must be performed manually.
   */
  public static boolean compare(final IRNode node1, final IRNode node2) {
    // The result comes from node1's kind; a null from a catch-all kind fails the assertion when
    // enabled and otherwise throws NullPointerException when unboxed.
    final Boolean result = node1.accept(VISITOR, node2);
    assert result != null;
    return result;
  }

  /**
   * Returns <code>true</code> if the <code>child</code> matches the
   * <code>parent</code> or one of its descendants
   * 
   * @param parent
   *          an IRNode that may contain the <code>child</code> among its
   *          descendants
   * @param child
   *          an IRNode that <code>parent</code> may contain as a descendant
   * @return <code>true</code> if the <code>child</code> matches the
   *         <code>parent</code> or one of its descendants
   */
  public static boolean isParentChild(final IRNode parent, final IRNode child) {
    // The search starts at parent itself, so a parent that matches child directly gives true.
    return isChildOf(parent, child);
  }

  private static boolean isChildOf(final IRNode parent, final IRNode child) {
    // A declaration parent is classed as an access so an access child can be compared with it, and
    // any access subclass on the child side is folded to IRVarAccess. A declaration child is not
    // folded, so an IRVarDecl parent and an IRVarDecl child never reach the visitor together.
    final Class<? extends IRNode> pclass = parent instanceof IRVarDecl ? IRVarAccess.class
        : parent.getClass();
    final Class<? extends IRNode> cclass = child instanceof IRVarAccess ? IRVarAccess.class
        : child.getClass();
    // Classes must be exactly equal, so a node of a subclass kind, such as an IRIndexedAccess
    // against an IRArrayAccess, is not compared at this level.
    if (pclass.equals(cclass)) {
      // If they're of the same kind, compare them
      if (parent.accept(VISITOR, child)) {
        return true;
      }
    }
    // The search goes depth first over parent's children and stops at the first match; a
    // same-class node that fails to match is still descended into.
    for (int i = 0; i < parent.getChildCount(); i++) {
      if (isChildOf(parent.getChild(i), child)) {
        return true;
      }
    }
    return false;
  }

  /**
   * One visitor serves every call; it has no fields, so no state carries between comparisons.
   */
  private static final NSTComparerVisitor VISITOR = new NSTComparerVisitor();
  
}
