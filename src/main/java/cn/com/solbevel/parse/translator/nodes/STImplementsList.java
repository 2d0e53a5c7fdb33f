/*
 * Holds an ordered list of types in which every child must be an STType; getTypes hands them back
 * as an array in insertion order.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

public class STImplementsList extends STNode
{
	public STImplementsList(int id)
	{
		this();
	}

	public STImplementsList()
	{
	}

	public STImplementsList(SourceInfoProducer sip)
	{
		super(sip);
	}

	protected STImplementsList(STImplementsList from)
	{
		super(from);
	}

	public STType[] getTypes()
	{
		// Sized by getChildCount and filled by following next links from childHead; the cast holds
		// because addChild admits only STType children, so two added types give a length-2 array
		// in the order added.
		STType[] types = new STType[getChildCount()];
		int i = 0;
		for (STNode n = childHead; n != null; n = n.next)
		{
			types[i++] = (STType) n;
		}
		return types;
	}

	@Override
	public void addChild(STNode child)
	{
		if (child instanceof STType)
		{
			addChild((STType) child);
		} else
		{
			// Any other node kind is rejected, and a null child fails on getClass first.
			throw new RuntimeException("Invalid child node" + child.getClass().getName());
		}
	}

	public void addChild(STType child)
	{
		super.addChild(child);
	}

	@Override
	protected STNode cloneStart(STNode cloneRoot)
	{
		STImplementsList dest = new STImplementsList(this);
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
}
