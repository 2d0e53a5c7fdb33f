/*
 * Represents an if statement whose predicate and then-block are held in IRIfThenData. The else
 * branch is always absent here and is supplied by IRIfThenElse, which reuses the same data field.
 * The children are the predicate at position 0 and the body at position 1; replacing either one
 * reparents the new node and detaches the old. getTrueBlock links the node to control-flow
 * analysis. The class also recognises labels and predicates that mark short-circuit conditions and
 * the per-language throw patterns.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRIfThenData;
import cn.com.solbevel.scan.meta.Language;

import java.util.List;

public class IRIfThen extends IRConditional {

    /**
     * Protected so that IRIfThenElse can store its own data subtype here and cast it back in its
     * getNodeData.
     */
    protected IRIfThenData nodeData;

    public IRIfThen() {
    }
    
    public void setNodeData(IRIfThenData nodeData) {
		this.nodeData = nodeData;
	}

    public IRIfThen(SourceInfoProducer sip) {
        super(sip);
    }

    @Override
    protected void initNodeData() {
        this.nodeData = new IRIfThenData();
    }

    @Override
    public IRIfThenData getNodeData() {
        return this.nodeData;
    }

    public boolean isNative() {
        return this.nodeData.isNative();
    }

    public void setNative(boolean isNative) {
        this.nodeData.setNative(isNative);
    }

    @Override
    public IRIfThen clone() {
        IRIfThen retVal = new IRIfThen(this);
        // The predicate and body are deep copies, which the setters reparent to the copy.
        retVal.setPredicate(getPredicate().clone());
        retVal.setIfBody(getIfBody().clone());

        cloneAnnotations(retVal);
        retVal.setNative(this.nodeData.isNative());
        return retVal;
    }

    public IRBlock getIfBody() {
        return this.nodeData.getIfBody();
    }

    public void setIfBody(IRBlock ifBody) {
        this.nodeData.setIfBody(ifBody);
        ifBody.setParent(this);
        dirty();
    }

    public IRBlock getElseBody() {
        // The base form has no else branch; IRGoto treats this null as a fall-through to the
        // following statement.
        return null;
    }

    @Override
    public IRExpression getPredicate() {
        return this.nodeData.getPredicate();
    }

    public void setPredicate(IRExpression predicate) {
        this.nodeData.setPredicate(predicate);
        predicate.setParent(this);
        dirty();
    }

    @Override
    public BasicBlock getTrueBlock() {
        BasicBlock trueBlock = this.getIfBody().getBasicBlock();
        // The body's basic block counts as the true block only when it is a direct successor of
        // the block holding this if. Otherwise, or when the body has no block, null is returned.
        if (trueBlock != null) {
            List<BasicBlock> succ = this.getBasicBlock().getSuccs();
            if (!succ.contains(trueBlock)) trueBlock = null;
        }
        return trueBlock;
    }

    @Override
    public boolean isConditionShortCircuit() {
        String label = getLabel();
        // The "F~~" prefix is the same one IRGoto treats as marking the failure edge of a
        // short-circuit condition.
        if (label != null && label.startsWith("F~~")) return true;
        else return false;
    }

    @Override
    public IRNode getChild(int i) {
        switch (i) {
            case 0:
                return getPredicate();
            case 1:
                return getIfBody();
            default:
                throw new IndexOutOfBoundsException(i + "");
        }
    }

    @Override
    public int getChildCount() {
        return 2;
    }

    @Override
    public int indexOf(IRNode child) {
        if (child == getPredicate()) return 0;
        else if (child == getIfBody()) return 1;
        else return -1;
    }

    @Override
    public void replaceChild(IRNode child, IRNode newOne) {
         // An unknown child throws before anything is changed; otherwise the old child is detached
         // after the new one is installed.
         if (child == getPredicate()) this.setPredicate((IRExpression) newOne);
        else if (child == getIfBody()) this.setIfBody((IRBlock) newOne);
        else throw new IllegalArgumentException(child.toString());
        child.setParent(null);
    }

    public boolean isThrowIf() {
        // Each language is matched against its own predicate shape; any other language, or a C
        // predicate that is not an equality, gives false.
        if (this.getLanguage().isDotnet()) {
            // predicate is a literal long constant
            return getPredicate() instanceof IRLiteralExp.Long;
        } else if (this.getLanguage().isC()) {
            // predicate compares ~t~cplusplus~exception to a literal long constant
            if (getPredicate() instanceof IROpExp && ((IROpExp) getPredicate()).getOperator() == IROperators.EQUAL) {
                IRExpression lhs = ((IROpExp) getPredicate()).getLhs();
                IRExpression rhs = ((IROpExp) getPredicate()).getRhs();
                return rhs instanceof IRLiteralExp.Long &&
                        lhs instanceof IRVarAccess &&
                        ((IRVarAccess) lhs).getName().equals("~t~cplusplus~exception");
            }
        } else if (this.getLanguage() == Language.PLSQL) {
            // predicate is the ~ffy~hasexceptionoccurred flag
            return getPredicate() instanceof IRVarAccess &&
                    "~ffy~hasexceptionoccurred".equals(((IRVarAccess) getPredicate()).getName());
        }
        return false;
    }

    @Override
    public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
        return visitor.visit(this, data);
    }
}
