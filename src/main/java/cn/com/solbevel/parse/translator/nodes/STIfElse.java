package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

// if(_expression_) _Block_ (else _block_)?
public class STIfElse extends STConditional
{
	public STIfElse(int id)
	{
		this();
	}

	public STIfElse()
	{
	}

	public STIfElse(SourceInfoProducer sip)
	{
		super(sip);
	}

	private STIfElse(STIfElse from)
	{
		super(from);
	}

	/**
	 * @return the body for the if statement
	 */
	public STBlock getIfBody()
	{
		// may not be the right thing to do, should get error when trying to
		// create an incomplete if
		return (STBlock) (childHead == null ? new STBlock(getSourceInfo()) : childHead.next);
	}

	/**
	 * Appends without replacing; the child after the predicate is taken as the if body.
	 */
	public void setIfBody(STBlock ifbody)
	{
		super.addChild(ifbody);
	}

	/**
	 * @return the body for the else branch, or null if none
	 */
	public STBlock getElseBody()
	{
		// assumes that no one ever inserts a block after the else body
		// and that there is always a predicate
		return childHead == null || childHead.next == null ? null : (STBlock) childHead.next.next;
	}

	public void setElseBody(STBlock elsebody)
	{
		super.addChild(elsebody);
	}

	@Override
	public STExpression getPredicate()
	{
		// A missing predicate reads as literal true, never null.
		return (childHead == null) ? STLiteralExp.create(true) : (STExpression) childHead;
	}

	public void setPredicate(STExpression predicate)
	{
		// Appends, so the predicate must be added before any block.
		super.addChild(predicate);
	}

	@Override
	public void addChild(STNode child)
	{
		if (child instanceof STBlock)
		{
			addChild((STBlock) child);
		} else if (child instanceof STExpression)
		{
			addChild((STExpression) child);
		} else
		{
			throw new RuntimeException(
					"Invalid child node" + child.getClass().getName() + " at: " + child.getSourceInfo());
		}
	}

	public void addChild(STBlock child)
	{
		// Both branches append. Which slot a block ends up in depends only on child order, so
		// callers must add predicate, if body, then else body.
		if (getIfBody() == null)
		{
			setIfBody(child);
		} else
		{
			setElseBody(child);
		}
		doAssemble();
	}

	public void addChild(STExpression child)
	{
		setPredicate(child);
	}

	protected void doAssemble()
	{

	}

	@Override
	public int getChildCount()
	{
		// Reports 2 even when no children exist yet.
		return this.getElseBody() != null ? 3 : 2;
	}

	@Override
	protected STNode cloneStart(STNode cloneRoot)
	{
		STIfElse dest = new STIfElse(this);
		nodeCloneStart(cloneRoot, dest);
		return dest;
	}

	@Override
	protected void cloneFinish(STNode cloneRoot)
	{
		nodeCloneFinish(cloneRoot);
	}

	@Override
	public Object accept(STVisitor visitor, Object data)
	{
		return visitor.visit(this, data);
	}

	public boolean isConditionShortCircuit()
	{
		String label = getLabel();
		// An "F~~" label on the if itself marks a short-circuit condition.
		if (label != null && label.startsWith("F~~"))
		{
			return true;
		}
		return false;
	}
}
