package cn.com.solbevel.scan.util;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.scan.analyzer.preproc.ConstantPropagation;
import cn.com.solbevel.scan.analyzer.preproc.SSAUtil;
import cn.com.solbevel.scan.analyzer.preproc.SSAVar;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAllocation;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRClassDecl;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFieldDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunIdentifier;
import cn.com.solbevel.scan.ir.nodes.IRGoto;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNoOpStmt;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.nodes.IRWhileStmt;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;

import java.util.List;

/**
 * Outputs a "safe" string form for an IRNode which is suitable for use in
 * things like ID's for SSA assignments and such.  The basic requirement is
 * that two expressions have the same Nst ID if and only if those expressions
 * are (1) syntactically equal and (2) always generate the same Nst ID if
 * those expressions appear in a program.  Intrinsically, this requires that
 * all those places where NSTIdGenerator disambiguates between two forms of
 * an expression that look the same are disambiguated here as well.
 *
 * <p>Also, if the string representation would contain a space, we can freely
 * substitute any character sequence that contains NO spaces so long as each
 * space is always replaced with the same character string.
 * 
 */

public class StrongNstIdGenerator {
  /**
   * Appends the id of e to buf without clearing it, so repeated calls on one builder concatenate
   * their ids.
   */
  public static void append(StringBuilder buf, IRNode e) {
    e.accept(new Visitor(buf), null);
  }

  /**
   * Every visit returns null, and output goes only into result. The visitor argument starts as
   * null in append and is passed down unchanged.
   */
  private static class Visitor extends IRVisitorAdapter<Object, Object> {
    public Visitor(StringBuilder result) {
      this.result = result;
    }

    ///****** PROTECTED METHODS

    protected void write(String token) {
      this.result.append(token);
    }

    protected void write(String[] tokens) {
      for (int i=0; i < tokens.length; i++) {
        this.result.append(tokens[i]);
      }
    }

    ///****** VISITOR METHODS

    @Override
    public Object visit(IRAllocation e, Object arg) {
      // Marker tokens are wrapped in colons so they stay apart from the names and literals written
      // next to them.
      this.write(":new:");

      // write our type name
      IRType t = e.getNSTType();
      if (t.isNamedType())
        this.write(t.getNamedType());
      else
        this.writePrimitiveType(t.getPrimitiveType());

      // write the brackets for the array dimensions that have no size expression
      List<IRExpression> dims = e.getDimensions();
      // Array dimensions without a size expression are written as "[]" before the size
      // expressions. For a type with 3 array dimensions and 1 size expression, this writes "[][]"
      // and then that expression.
      for (int i=0; i < t.getArrayDimensions() - dims.size(); i++)
        this.write("[]");

      // write dimensions, with a comma between two, so that new int[12] and new int[1,2] differ
      for (int i = 0; i < dims.size(); i++) {
        if (i > 0) this.write(",");
        dims.get(i).accept(this, arg);
      }

      // if there are no dimensions, then add ( )
      if (e.getDimensions().isEmpty()) this.write("()");

      // done
      return null;
    }

    @Override
    public Object visit(IRAssignmentStmt node, Object arg) {
      node.getLhs().accept(this, arg);                 // print left-hand side
      this.write(":=:");
      node.getRhs().accept(this, arg);               // print right-hand side
      this.write(";");
      return null;
    }

    @Override
    public Object visit(IRBlock node, Object arg) {
      // Only a marker is written, never the contents, so all blocks yield the same id text.
      this.write(":block:");
      return null;
    }

    @Override
    public Object visit(IRCallStmt node, Object data) {
      node.childrenAccept(this, data);
      this.write(";");

      return null;
    }

    @Override
    public Object visit(IRClassDecl node, Object data) {
      this.write(node.getName());
      return null;
    }

    @Override
    public Object visit(IRCompilationUnit node, Object data) {
      // A compilation unit is identified only by the decimal hash code of its file.
      this.write(""+node.getFile().hashCode());
      return null;
    }

    @Override
    public Object visit(IRDeclStatement node, Object data) {
      node.childrenAccept(this, data);
      this.write(";");

      return null;
    }

    @Override
    public Object visit(IRFieldAccess node, Object data) {
      this.write("[");
      // JSP field accesses and those with no enclosing type all share the "[UnknownType]" prefix.
      if (!node.getLanguage().isJsp() && node.getEnclosingType() != null) {
        node.getEnclosingType().accept(this, data);
      } else {
        this.write("UnknownType");
      }
      this.write("]");
      // With no instance, only "[Type]name" is written; an instance access adds "(instance):.:"
      // before the name.
      if (node.getInstance() != null) {
        this.write("(");
        node.getInstance().accept(this, data);
        this.write(")");
        this.write(":.:");                   // member access operator
      }
      this.write(node.getName());
      return null;
    }

    @Override
    public Object visit(final IRFieldDecl node, final Object data) {
      this.writeModifiers(node.getModifiers());
      node.getNstType().accept(this, data);
      this.write(node.getName());
      this.write(";");
      return null;
    }

    @Override
    public Object visit(IRFunIdentifier node, Object data) {
      this.write("->");
      this.write(node.getName());
      return null;
    }

    @Override
    public Object visit(IRFunCall node, Object data) {
      // A named call uses the canonical name of its resolved function and falls back to the unique
      // name when unresolved. Pointer calls write "-->" instead of "->", so they never match a
      // named call.
      if (node.isNamedCall()) {
        this.write("->");
        FunMeta xtn = node.getPrimaryFunResolution();
        this.write(xtn != null ? xtn.getCanonicalName() : node.getUniqueName());
      } else {
        this.write("-->");
        this.write("(");
        node.getPointer().accept(this, data);
        this.write(")");
      }
      this.write("(");
      List<IRLocation> argList = node.getArglist();
      // Commas go only between arguments, never after the last one.
      for (int i = 0; i < argList.size(); ++i) {
        IRLocation arg = argList.get(i);
        arg.accept(this, data);
        if (i+1 < argList.size()) {
          this.write(",");
        }
      }
      this.write(")");

      return null;
    }

    @Override
    public Object visit(IRFunDecl n, Object arg) {
      this.writeModifiers(n.getModifiers());
      n.getReturnType().accept(this, arg);
      this.write(n.findFunMeta().getCanonicalName());
      this.write("(");

      // Only parameter types are written, not their names, so declarations that differ only in
      // parameter names get the same id.
      List<IRVarDecl> par = n.getParamList();
      for (int i = 0; i < par.size(); i++) {
        IRVarDecl p = par.get(i);

        p.getNSTType().accept(this, arg);

        if (i < par.size() - 1)
          this.write(",");
      }

      // Varargs add "...", preceded by a comma only when there are fixed parameters, e.g.
      // "A,B,..." or just "...".
      if (n.isVarArg()) {
        if (!par.isEmpty())
          this.write(",");
        this.write("...");
      }

      this.write(");");
      return null;
    }

    /**
     * NOTE: we only write the label, not the "label:" prefix that appears
     * when this IR node is target for a jump.
     */
    public Object visit(IRGoto node, Object data) {
      this.write("goto "+node.getLabel());
      return null;
    }


    @Override
    public Object visit(IRIfThen node, Object data) {
      this.write("if(");
      // A null predicate yields "if();".
      if (node.getPredicate() != null) node.getPredicate().accept(this, data);
      this.write(");");
      return null;
    }

    public Object visit(IRLiteralExp e, Object data) {
      // String and char values are escaped and quoted. Booleans and null are colon-wrapped, so a
      // literal true never matches a name spelled the same.
      switch (e.getType()) {
        case STRING:
          this.write('"'+ Tools.addEscapes(e.getStringValue()) +'"');
          break;
        case CHAR:
          this.write('\''+ Tools.addEscapes(java.lang.Character.toString(e.getCharValue()), true) +'\'');
          break;
        case BOOLEAN:
          this.write(":"+Boolean.toString(e.getBooleanValue())+":");
          break;
        case INT:
          this.write(Integer.toString(e.getIntValue()));
          break;
        case LONG:
          this.write(Long.toString(e.getLongValue()));
          break;
        case FLOAT:
          this.write(java.lang.Float.toString(e.getFloatValue()));
          break;
        case DOUBLE:
          this.write(java.lang.Double.toString(e.getDoubleValue()));
          break;
        case NULL:
          this.write(":null:");
          break;
        case CLASS:
          // The class literal's type name is written as given, without resolving it.
          this.write(e.getStringValue()+".class");  // just the type name, don't resolve
          break;
        default:
          // An unlisted literal type writes nothing; the assert only fires when assertions are
          // enabled.
          assert(false);
          break;
      }

      return null;
    }

    @Override
    public Object visit(IRNoOpStmt node, Object data) {
      this.write(":noop:");
      return null;
    }

    @Override
    public Object visit(IROpExp node, Object data) {

      // Every operator expression is fully parenthesised, so nesting is unambiguous: a-(b-c) gives
      // "(a-(b-c))" and (a-b)-c gives "((a-b)-c)". A unary operator is written before its operand.
      this.write("(");
      if (node.isUnary()) {
        this.write(node.getOperator().nstString());
        node.getLhs().accept(this, data);
      } else {
        node.getLhs().accept(this, data);
        this.write(node.getOperator().nstString());
        node.getRhs().accept(this, data);
      }
      this.write(")");
      return null;
    }

    @Override
    public Object visit(IRReturnStmt node, Object exprTmpName) {
      // A non-null argument is written as the returned name instead of the children. Through
      // append the argument is always null.
      this.write(":return:");

      // print return expression
      if (exprTmpName != null) {
        this.write(" "+exprTmpName);
      } else {
        node.childrenAccept(this, null);
      }
      this.write(";");

      // done
      return null;
    }

    @Override
    public Object visit(IRType n, Object arg) {
      this.writeModifiers(n.getModifiers());

      if (n.isNamedType()) {
        // fully resolve the type's name, note that it could be a temporary class decl
        String name = NameTable.getBACKEND().getType(n.getNamedType(), n.getLanguage()).getCanonicalName();
        if (Tools.isTempVarName(name)) {
          name = "anon_type";    // got to pick something, might be wrong
        }

        this.write(name);
      } else if (n.isFunPtr()) {
        n.getReturnType().accept(this, arg);
        this.write("(");
        List<IRType> li = ((IRType.NSTFunPtrType)n).getFunArgs();
        for (int i = 0; i < li.size(); i++) {
          IRType ti = li.get(i);
          ti.accept(this, arg);
          if (i < li.size() - 1)
            this.write(",");
        }
        this.write(")");
      } else
        this.writePrimitiveType(n.getPrimitiveType());

      // Pointer markers come before array brackets. Pointer depth 2 with 1 array dimension ends in
      // ":*::*:[]".
      for (int i = 0; i < n.getPointerDepth(); ++i)
        this.write(":*:");

      for (int i = 0; i < n.getArrayDimensions(); i++)
        this.write("[]");

      return null;
    }

    @Override
    public Object visit(IRVarAccess node, Object data) {
      // A non-temporary canonical name is written directly. A temporary is replaced by the id of
      // its SSA definition, so equal computations held in different temporaries match. Nothing is
      // written when no SSA variable or definition exists.
      IRVarDecl decl = node.getResolvedDecl();
      IRVarDecl cvd = ConstantPropagation.getCanonicalTemporaryName(decl);

      // if there is a canonical name, and the name is NOT a temporary name, we can just print
      // a reference to it and be done
      if (cvd != null && !cvd.isTempVar()) {
        this.write(cvd.getName());
      } else
        // use SSA, if possible, to get a unique id
      if (decl.isTempVar()) {
        SSAVar ssa = SSAUtil.getSSAVar(node);
        if (ssa != null) {
          IRExpression e = SSAUtil.getDefinition(ssa);

          // don't recurse/loop indefinitely
          if (e != null && e.getEnclosingStatement() != node.getEnclosingStatement())
            e.accept(this, data);
        }
      }
      return null;
    }

    @Override
    public Object visit(IRVarDecl node, Object data) {
      // write out its canonical name; originally synthetic names are left out
      IRVarDecl cvd = ConstantPropagation.getCanonicalTemporaryName(node);

      // Temporary names are left out entirely.
      if (Tools.isTempVarName(cvd.getName()) == false) {  // was an original
        this.write(cvd.getName());
      }

      return null;
    }

    @Override
    public Object visit(IRWhileStmt node, Object data) {
      this.write("while(");
      if (node.getPredicate() != null) node.getPredicate().accept(this, data);
      this.write(");");
      return null;
    }

    ///***** HELPER METHODS
    protected final void writeModifiers(IRModifierSet modifiers) {
      // Modifiers are written through their string form, between colons.
      this.write(":"+modifiers+":");
    }

    protected final void writePrimitiveType(PrimitiveType pt) {
      this.write(":"+pt+":");
    }

    ///***** INSTANCE VARIABLES ****

    private final StringBuilder result;
  }
}
