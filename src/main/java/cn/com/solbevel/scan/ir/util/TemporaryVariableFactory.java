package cn.com.solbevel.scan.ir.util;

import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.ir.nodes.IRAllocation;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.util.Converters;

/*
Creates numbered temporary variables and inserts their declarations
(and optionally definitions) into the IR after a given statement.
 */
public class TemporaryVariableFactory {

    /**
     * Names are the prefix plus a counter starting at 0, e.g. prefix "tmp" gives "tmp0", then
     * "tmp1". The counter is never reset.
     */
    private int nextTempID = 0;
    public final String prefix;

    /*
    The most recently created temporary and the last statement inserted for it. */
    private IRVarDecl currVarDecl;
    /**
     * After declareNewTempAfter this is the declaration; after the other creators it is the
     * assignment. Inserting the next temporary after it keeps creation order.
     */
    private IRStatement lastStatement;
    /*
    This variable holds the name of the tmp variable's type.
     */
    private String typeName = "ANYTYPE";


    public IRVarDecl getCurrentVarDecl() {
        return currVarDecl;
    }
    public void setCurrentVarDecl(IRVarDecl varDecl) {
        this.currVarDecl = varDecl;
    }
    public IRStatement getLastStatement() {
        return lastStatement;
    }
    public void setLastStatement(IRStatement stmt) {
        this.lastStatement = stmt;
    }

    public TemporaryVariableFactory(final String prefix) {
        this.prefix = prefix;
    }

    /**
     * Every call consumes a number, even if the name is never used.
     */
    public String nextVariableName() {
        String name = prefix + nextTempID;
        nextTempID++;
        return name;
    }

    /**
     * The type name persists across calls until resetTypeName. Only declareNewTempAfter and
     * defineNewTempAfter use it.
     */
    public void setTypeName(final String type) { typeName = type; }
    public String getTypeName() { return typeName; }
    public void resetTypeName() { typeName = "ANYTYPE"; }

    /**
     *  Declares a new temporary variable directly after {@code insertAfterThis}.
     *  Does not place a definition of the variable into the AST.
     */
    public void declareNewTempAfter(SourceInfo si, IRStatement insertAfterThis) {
        Language lang = insertAfterThis.getLanguage();
        // Declare the new variable.
        final IRVarDecl decl = new IRVarDecl(si, nextVariableName(), new IRType(si, getTypeName(), lang));
        setCurrentVarDecl(decl);
        final IRDeclStatement declStmt = new IRDeclStatement(si, decl);

        // Insert the statements.
        IRUtil.addStatementsAfter(Converters.list(declStmt), insertAfterThis);
        setLastStatement(declStmt);
    }

    /**
     * Declares and defines a new temporary variable. Places the definition directly after
     * {@code insertAfterThis}
     */
    public void defineNewTempAfter(SourceInfo si, IRStatement insertAfterThis, IRExpression rhs) {

        
        // Temporaries take the language of the statement they are inserted after.
        Language currLanguage = insertAfterThis.getLanguage();
        final IRVarDecl decl = new IRVarDecl(si, nextVariableName(), new IRType(si, getTypeName(), currLanguage));
        setCurrentVarDecl(decl);
        final IRDeclStatement declStmt = new IRDeclStatement(si, decl);
        final IRVarAccess access = new IRVarAccess(declStmt.getDecl(), si);
        final IRAssignmentStmt definitionStmt = new IRAssignmentStmt(si, access, rhs);
        // The declaration precedes the assignment. Each call inserts directly after
        // insertAfterThis, so two calls with the same anchor leave the later temporary first.
        IRUtil.addStatementsAfter(Converters.list(declStmt, definitionStmt), insertAfterThis);
        setLastStatement(definitionStmt);
    }

    public IRVarAccess accessCurrentTempAt(SourceInfo si) {
        return new IRVarAccess(getCurrentVarDecl(), si);
    }

    /**
     * Like defineNewTempAfter, but takes source info from insertAfterThis and always uses ANYTYPE,
     * ignoring setTypeName.
     */
    public void newTemp(IRStatement insertAfterThis, IRExpression rhs) {
        final SourceInfo si = insertAfterThis.getSourceInfo();
        Language lang = insertAfterThis.getLanguage();
        final IRDeclStatement declaration =
                new IRDeclStatement(si, new IRVarDecl(si, nextVariableName(), new IRType(si, "ANYTYPE", lang)));
        setCurrentVarDecl(declaration.getDecl());
        final IRVarAccess lhs = new IRVarAccess(declaration.getDecl(), si);
        final IRAssignmentStmt definition = new IRAssignmentStmt(si, lhs, rhs);
        // Insert the statements.
        IRUtil.addStatementsAfter(Converters.list(declaration, definition), insertAfterThis);
        setLastStatement(definition);
    }

    /**
     * Ignores the type name and the statement's language; the type comes only from tm.
     */
    public void newThisReference(SourceInfo si, TypeMeta tm, IRStatement insertAfterThis) {
        // Declares a pointer to tm's type and assigns it a fresh allocation of that type.
        final IRDeclStatement declaration = new IRDeclStatement(
                si,
                new IRVarDecl(si, nextVariableName(), new IRType(si, new Type.PlainPointer(tm.getType()))));

        setCurrentVarDecl(declaration.getDecl());
        final IRVarAccess lhs = new IRVarAccess(declaration.getDecl(), si);
        final IRAllocation rhs = new IRAllocation(si, new IRType(si, tm.getType()));
        final IRAssignmentStmt definition = new IRAssignmentStmt(si, lhs, rhs);

        // Insert the statements.
        IRUtil.addStatementsAfter(Converters.list(declaration, definition), insertAfterThis);
        setLastStatement(definition);
    }

}
