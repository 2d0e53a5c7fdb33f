/*
 * Turns an IR node into one line of source-like text by visiting it with IRWriter's visitor and
 * overriding the visits for variables, fields, calls, allocations, literals, operators,
 * assignments, returns and blocks. getString collects the output in a StringWriter, then collapses
 * every whitespace run into a single space and trims the ends, so the line breaks from endline
 * become spaces. Every variable name goes through varName, so a subclass can change only how names
 * are chosen and keep the rest of the layout.
 */
package cn.com.solbevel.scan.analyzer.vuln;

import cn.com.solbevel.scan.ir.nodes.IRAllocation;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.ir.writer.IRWriter;
import cn.com.solbevel.scan.metadata.FunMeta;

import java.io.StringWriter;
import java.util.List;

/**
 * Writes an IR node as one line of source-like text for the messages of a finding, such as
 * "this.conn.Open()" or "x = y + 1". Single-use temporaries are shown as the expression they hold.
 */
public class HumanReadableWriter extends IRWriter {

    /**
     * Casts and labels are turned off so the text shows only the values and the operations on
     * them.
     */
    public HumanReadableWriter(IRNode nst) {
        super(nst);
        setPrintCasts(false);
        setPrintLabels(false);
    }

    public String getString() {
        StringWriter sw = new StringWriter();
        write(sw);
        // Collapsing whitespace joins statements into one line: "x = y;" followed by an endline
        // and "return x;" becomes "x = y; return x;".
        return sw.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Tokens are written as they are, without the spaces the IR text puts between them.
     */
    @Override
    protected void write(String token) {
        // No separator is added here, so each visit writes its own spaces, as in " = " and ", ".
        out.print(token);
    }

    /**
     * The name a variable is shown under.
     */
    protected String varName(IRVarDecl decl, String name) {
        // The text from Tools.getStringForVar wins; the plain name is used when there is no
        // declaration or that text is null.
        String text = decl != null ? Tools.getStringForVar(decl) : null;
        return text != null ? text : name;
    }

    @Override
    public Object visit(IRVarAccess node, Object data) {
        write(varName(node.getResolvedDecl(), node.getName()));
        return null;
    }

    @Override
    public Object visit(IRVarDecl node, Object data) {
        write(varName(node, node.getName()));
        return null;
    }

    @Override
    public Object visit(IRFieldAccess node, Object data) {
        // An instance access is written as receiver.name, a static one as Type.name, and an access
        // with neither as the bare name.
        if (node.getInstance() != null) {
            node.getInstance().accept(this, data);
            write(".");
        } else if (node.getEnclosingType() != null) {
            node.getEnclosingType().accept(this, data);
            write(".");
        }
        write(node.getName());
        return null;
    }

    @Override
    public Object visit(IRDereference node, Object data) {
        // The dereference itself adds nothing to the text: only its base is written.
        node.getBase().accept(this, data);
        return null;
    }

    /**
     * An instance method's receiver, passed as its first argument, is written before the name.
     */
    @Override
    public Object visit(IRFunCall node, Object data) {
        List<IRLocation> args = node.getArglist();
        FunMeta callee = node.getPrimaryFunResolution();
        int first = 0;
        // The receiver is split off only when the resolved callee takes an implicit this and at
        // least one argument exists; args [conn, q] give "conn.Open(q)". With no resolution, every
        // argument stays inside the parentheses.
        if (callee != null && callee.hasImplicitThisArg() && !args.isEmpty()) {
            args.get(0).accept(this, data);
            write(".");
            first = 1;
        }
        String name = node.getAltNameOrSimpleName();
        // A missing name is written as nothing, giving just "(...)".
        write(name != null ? name : "");
        write("(");
        for (int i = first; i < args.size(); i++) {
            if (i > first) {
                write(", ");
            }
            args.get(i).accept(this, data);
        }
        write(")");
        return null;
    }

    @Override
    public Object visit(IRAllocation node, Object data) {
        write("new ");
        node.getNSTType().accept(this, data);
        // "()" is added only when there are no dimensions; dimension sizes are not written here,
        // so an array allocation reads "new T".
        if (node.getDimensions().isEmpty()) {
            write("()");
        }
        return null;
    }

    /**
     * Strings and chars keep the quotes of the IR text; other literals read as in the source.
     */
    @Override
    public Object visit(IRLiteralExp node, Object data) {
        if (node.getType() == IRLiteralExp.Type.STRING || node.getType() == IRLiteralExp.Type.CHAR) {
            super.visit(node, data);
        } else {
            write(node.literalString());
        }
        return null;
    }

    /**
     * Only an operation nested in another one is put in parentheses.
     */
    @Override
    public Object visit(IROpExp node, Object data) {
        // a + b * c prints as "a + (b * c)"; the outer operation gets no parentheses. A unary
        // operator is written straight before its operand, as "-x".
        boolean nested = node.getParent() instanceof IROpExp;
        if (nested) {
            write("(");
        }
        if (node.isUnary()) {
            write(node.getOperator().prettyString());
            node.getLhs().accept(this, data);
        } else {
            node.getLhs().accept(this, data);
            write(" " + node.getOperator().prettyString() + " ");
            node.getRhs().accept(this, data);
        }
        if (nested) {
            write(")");
        }
        return null;
    }

    @Override
    public Object visit(IRAssignmentStmt node, Object data) {
        // The ";" and endline keep assignments apart when a block holds several; getString turns
        // the break into a space.
        node.getLhs().accept(this, data);
        write(" = ");
        node.getRhs().accept(this, data);
        write(";");
        endline();
        return null;
    }

    @Override
    public Object visit(IRReturnStmt node, Object data) {
        write("return ");
        node.childrenAccept(this, null);
        write(";");
        endline();
        return null;
    }

    @Override
    public Object visit(IRBlock node, Object data) {
        // After whitespace is collapsed a block reads like "{ x = 1; }".
        write("{ ");
        node.childrenAccept(this, data);
        write("}");
        return null;
    }
}
