/*
 * Models an IR expression that applies a one-operand operator to a single operand, which is stored
 * as the left-hand side. The operator-taking constructor asserts that the operator is unary, and
 * addChild fills the operand slot only once. getTypeAsWritten returns a cast type when one
 * applies; otherwise it derives the result type from the operator and, for some operators, from
 * the operand's type.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRUnaryOpData;
import cn.com.solbevel.scan.metadata.Type;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a Unary operation
 *
 */
public class IRUnaryOpExp extends IROpExp {

    private IRUnaryOpData nodeData;

    public IRUnaryOpExp() {
    }

    public void setNodeData(IRUnaryOpData nodeData)
    {
     this.nodeData = nodeData;
    }

    public IRUnaryOpExp(SourceInfoProducer sip, IROperators op) {
        super(sip, op);
        assert(op.isUnary());
    }
    @Override
    protected void initNodeData() {
        nodeData = new IRUnaryOpData();
    }



    @Override
    public IRUnaryOpData getNodeData() {
        return nodeData;
    }

    @Override
    public IRUnaryOpExp clone() {
        IRUnaryOpExp retVal = new IRUnaryOpExp(this, getOperator());
        // The operand is cloned, not shared, so the copy gets its own operand node.
        retVal.setLhs(getLhs().clone());
        cloneAnnotations(retVal);
        return retVal;
    }

    @Override
    public boolean isUnary() {
        return true;
    }

    @Override
    public int getChildCount() {
        return 1;
    }

    @Override
    public void addChild(IRNode child) {
        // Only one operand is allowed: calling addChild while an operand is already set throws,
        // and the message names the rejected child.
        if (getLhs() != null)
            throw new IllegalArgumentException(child.toString());
        setLhs((IRExpression) child);
    }

    @Override
    public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
        return visitor.visit(this, data);
    }

    @Override
    @NotNull
    public Type getTypeAsWritten(boolean ignoreCasts) {
        if (!ignoreCasts && hasTypeCast())
            return getTypeCast().getType();

        switch (getOperator()) {
            case BWCOMPLEMENT:
                // target type has to be integral type
                return getLhs().getTypeAsWritten(ignoreCasts);
            case REF:
                Type subTy = getLhs().getTypeAsWritten(ignoreCasts);
                // Referencing an array-typed operand yields the array type itself. For example, an
                // array operand keeps its array type, while an INT operand yields INT's pointer
                // type.
                if (subTy instanceof Type.Array)
                    return subTy;
                return subTy.getPointer();
            case ARRAYLEN:
                return Type.INT;
            case NOT:
                return Type.BOOLEAN;
            default:
                // Any operator other than the four handled lands here; with assertions disabled it
                // yields UNKNOWN.
                assert (false) : getOperator().name();
                return Type.UNKNOWN;
        }
    }
}
