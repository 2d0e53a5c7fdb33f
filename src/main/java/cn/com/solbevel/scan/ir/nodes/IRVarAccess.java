/*
 * Models a childless IR location that names a variable and, once resolved, points to its
 * IRVarDecl; the name and declaration are kept in an IRVarAccessData. Constructors that take a
 * declaration copy its name and resolve at once. Otherwise resolve must be called before
 * getResolvedDecl, getDecl, type queries or getDef, all of which throw on an unresolved access.
 * For temporaries declared Unknown or Any, the type is recovered from the right-hand side of the
 * SSA defining assignment, with a cast type as a fallback.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.analyzer.preproc.ConstantPropagation;
import cn.com.solbevel.scan.analyzer.preproc.SSAUtil;
import cn.com.solbevel.scan.analyzer.preproc.SSAVar;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRVarAccessData;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.util.collections.ThreadSafe;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a variable access.
 *
 */
public class IRVarAccess extends IRLocation {

    private IRVarAccessData nodeData;

    public IRVarAccess() {

    }

    public void setNodeData(IRVarAccessData nodeData) {
        this.nodeData = nodeData;
    }

    public IRVarAccess(final SourceInfoProducer sip) {
        super(sip);

    }

    public IRVarAccess(final IRVarDecl vd) {
        super(vd);
        this.setName(vd.getName());
        this.resolve(vd);
    }

    public IRVarAccess(final IRVarDecl vd, final SourceInfoProducer si) {
        this(si);
        this.setName(vd.getName());
        this.resolve(vd);
    }

    @Override
    protected void initNodeData() {
        nodeData = new IRVarAccessData();
    }

    @Override
    public IRVarAccessData getNodeData() {
        return nodeData;
    }

    @Override
    public IRVarAccess clone() {
        // The name and resolved declaration are copied, and both nodes reference the same
        // IRVarDecl; cloning an unresolved access throws because getResolvedDecl is called.
        final IRVarAccess retVal = new IRVarAccess(this);
        retVal.getNodeData().setName(this.getName());
        retVal.getNodeData().setResolvedDecl(this.getResolvedDecl());
        cloneAnnotations(retVal);
        return retVal;
    }

    @Override
    protected IRLocation getBaseLocation() {
        return this;
    }

    @ThreadSafe
    public String getName() {
        return nodeData.getName();
    }

    public void setName(final String name) {
        nodeData.setName(name);
        dirty();
    }

    public boolean isThis() {
        // Either spelling counts as the receiver, and the match is exact; a null name throws here.
        return getName().equals("this~") || getName().equals("__this");
    }

    public boolean isOuterThis() {
        return getName().equals("outer~this");
    }

    @NotNull
    @ThreadSafe
    public IRVarDecl getResolvedDecl() {
        // A null declaration means resolve was never called, or was called with null; callers that
        // may see such nodes should check isResolved first.
        if (nodeData.getResolvedDecl() == null)
            throw new IllegalStateException(
                    "Unresolved VarAccess: NST transformers must resolve all var accesses prior to adding the nodes into the containing FunDecl.");
        return nodeData.getResolvedDecl();
    }

    public boolean isResolved() {
        return nodeData.getResolvedDecl() != null;
    }

    public void resolve(final IRVarDecl decl) {
        nodeData.setResolvedDecl(decl);
        dirty();
    }

    @Nullable
    protected Pair<Symbol, AccessPath> getLocationComponents() {
        IRVarDecl vd = getResolvedDecl();
        // The declaration is first mapped to its canonical form. Temporaries yield null because
        // they have no symbol-based location; any other declaration yields its symbol paired with
        // the identity access path.
        vd = ConstantPropagation.getCanonicalTemporaryName(vd);
        if (vd.isTempVar())
            return null;
        return Pair.of(vd.getMetaData(), AccessPath.IDENTITY);
    }

    @NotNull
    public Type getTypeAsWritten(boolean ignoreCasts) {
        if (!ignoreCasts && hasTypeCast())
            return getTypeCast().getType();

        IRVarDecl decl = getResolvedDecl();
        Type ty = decl.getTypeAsWritten();
        // For example, a temporary declared Unknown whose defining assignment has a NOT expression
        // on its right takes BOOLEAN from that definition.
        if ((ty instanceof Type.Unknown || ty instanceof Type.Any) && isTempVar()) {
            // check def
            IRExpression def = getDef();
            if (def != null)
                ty = def.getTypeAsWritten(ignoreCasts);
            // The cast is used here even when ignoreCasts is true, but only if the definition gave
            // no concrete type.
            if ((ty instanceof Type.Unknown || ty instanceof Type.Any) && hasTypeCast())
                ty = getTypeCast().getType();
        }
        return ty;
    }

    // infers the type of an untyped temporary from its definition and stores it on the declaration
    public void getTypeAsWrittenFromAccess() {
        IRVarDecl decl = getResolvedDecl();
        Type ty = decl.getTypeAsWritten();
        if ((ty instanceof Type.Unknown || ty instanceof Type.Any) && isTempVar()) {
            // check def
            IRExpression def = getDef();
            // Casts within the definition are always ignored here, whereas getTypeAsWritten
            // forwards its ignoreCasts flag.
            if (def != null)
                ty = def.getTypeAsWritten(true);
            if ((ty instanceof Type.Unknown || ty instanceof Type.Any) && hasTypeCast())
                ty = getTypeCast().getType();
            if (decl != null) {
                // The declaration's type is overwritten even when no concrete type was found, so
                // Unknown or Any is stored again.
                decl.setType(ty);
            }
        }
    }

    @Nullable
    @ThreadSafe
    public IRExpression getDef() {
        // Walks from this use to its SSA definition. It returns null when there is no SSA
        // variable, no defining access, a definition outside an assignment statement, or an
        // assignment whose left side is not a plain access to the same declaration.
        SSAVar var = SSAUtil.getSSAVar(this);
        if (var == null)
            return null;
        IRVarAccess defVa = var.getDefinition();
        if (defVa == null)
            return null;
        IRStatement stmt = defVa.getEnclosingStatement();
        if (!(stmt instanceof IRAssignmentStmt))
            return null;
        IRAssignmentStmt ass = (IRAssignmentStmt) stmt;
        IRLocation lhs = ass.getLhs();
        if (!(lhs.isVarAccess()) || lhs.getVarAccess().getResolvedDecl() != this.getResolvedDecl())
            return null;
        return ass.getRhs();
    }

    @ThreadSafe
    public boolean isTempVar() {
        return Tools.isTempVarName(getName());
    }

    @Override
    public String toString() {
        return super.toString() + "(" + getName() + ")";
    }

    @Override
    public String getDetailString() {
        return Tools.getCanonicalVariableName(this.getVarAccess().getResolvedDecl());
    }

    @Override
    public Symbol getDecl() {
        IRVarDecl resolvedDecl = getResolvedDecl();
        return resolvedDecl.getMetaData();
    }


    @Override
    public IRNode getChild(int i) {
        // This is a leaf node, so every index is out of range.
        throw new IndexOutOfBoundsException(i + "");
    }

    @Override
    public final int getChildCount() {
        return 0;
    }

    @Override
    public int indexOf(IRNode child) {
        return -1;
    }

    @Override
    public void replaceChild(IRNode child, IRNode newOne) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
        return visitor.visit(this, data);
    }
}
