/*
 * IR node for a while loop whose predicate and body block live in an IRWhileData object created by
 * initNodeData. The setters attach each child to this node and mark it dirty, and the child
 * accessors expose the predicate as index 0 and the body as index 1. getTrueBlock links the body
 * to the control-flow graph through basic blocks.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRWhileData;

import java.util.List;

/**
 * Represents a While statement.
 */
public class IRWhileStmt extends IRConditional {
	/** IR While节点数据 */
	private IRWhileData nodeData;
	public IRWhileStmt()
    {
    }

	public void setNodeData(IRWhileData nodeData) {
		this.nodeData = nodeData;
	}

	public IRWhileStmt(SourceInfoProducer sip)
    {
        super(sip);
    }
	@Override
	protected void initNodeData() {
		nodeData=new IRWhileData();
		
	}

	@Override
	public IRWhileData getNodeData() {
		return nodeData;
	}

	@Override
    public IRWhileStmt clone()
    {
        // The predicate and body are cloned too, so the copy does not share child nodes with this
        // statement.
        IRWhileStmt retVal = new IRWhileStmt(this);
        retVal.setPredicate(getPredicate().clone());
        retVal.setBody(getBody().clone());
        cloneAnnotations(retVal);
        return retVal;
    }

	public IRBlock getBody() {
		return nodeData.getBody();
	}

	public void setBody(IRBlock body) {
		nodeData.setBody(body);
		// Body must not be null, because it is reparented here.
		body.setParent(this);
		dirty();
	}

	@Override
	public IRExpression getPredicate() {
		return nodeData.getPredicate();
	}

	public void setPredicate(IRExpression predicate) {
		nodeData.setPredicate(predicate);
		predicate.setParent(this);
		dirty();
	}

	@Override
	public BasicBlock getTrueBlock() {
        // The body's block counts as the true branch only while it is still a successor of this
        // statement's block; otherwise the result is null.
        BasicBlock trueBlock = getBody().getBasicBlock();
        if (trueBlock != null) {
            List<BasicBlock> succ = this.getBasicBlock().getSuccs();
            if(!succ.contains(trueBlock)) trueBlock = null;
        }

        return trueBlock;
    }

    /**
     * Determine whether this conditional statement implements short circuiting
     * conditional evaluation.
     * @return true when deemed short circuit, otherwise false.
     */
	@Override
    public boolean isConditionShortCircuit()
    {
        String label = getLabel();

        // A label beginning with "F~~" is the only case reported as short-circuit; a null label
        // gives false.
        if (label != null && label.startsWith("F~~")) {
            return true;
        } else {
            return false;
        }
    }

	@Override
	public IRNode getChild(int i) {
		switch (i) {
		case 0:
			return getPredicate();
		case 1:
			return getBody();
		default:
			throw new IndexOutOfBoundsException(i + "");
		}
	}

	@Override
	final public int getChildCount() {
		return 2;
	}

	@Override
	public int indexOf(IRNode child) {
		if (child == getPredicate())
			return 0;
		if (child == getBody())
			return 1;

		return -1;
	}

	@Override
	public void replaceChild(IRNode child, IRNode newOne) {
		// An unknown child throws before anything changes; otherwise the setter attaches newOne
		// and then the old child is detached.
		if(child == getPredicate())
			setPredicate((IRExpression)newOne);
		else if(child == getBody())
			setBody((IRBlock)newOne);
		else
			throw new IllegalArgumentException(child.toString());
		child.setParent(null);
	}

	@Override
    public <P, R> R accept(IRVisitor<P,R> visitor, P data)
    {
        return visitor.visit(this, data);
    }
}
