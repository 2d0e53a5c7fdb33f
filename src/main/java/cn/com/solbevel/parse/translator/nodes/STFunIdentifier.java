/*
 * Represents a function name as a leaf expression. It holds the name as a plain string, refuses
 * every child node, and copies only that name when the tree is cloned.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.metadata.FunMeta;

public class STFunIdentifier extends STExpression implements STReferenceNode
{
	private String name;
	/**
	 * Transient, so it is left out of the serialized form; isResolved reports true only while this
	 * array is non-null, even if it is empty.
	 */
	private transient FunMeta[] funResolution;

	public STFunIdentifier(int id)
	{
		this();
	}

	public STFunIdentifier()
	{
	}

	public STFunIdentifier(SourceInfoProducer sip)
	{
		super(sip);
	}

	protected STFunIdentifier(STFunIdentifier from)
	{
		super(from);
	}

	@Override
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isResolved()
	{
		return funResolution != null;
	}

	@Override
	public void addChild(STNode child)
	{
		// Throws for every child so the identifier stays a leaf; a null child fails on getClass
		// with a NullPointerException instead.
		throw new RuntimeException("Invalid child node" + child.getClass().getName());
	}

	@Override
	protected STNode cloneStart(STNode cloneRoot)
	{
		STFunIdentifier dest = new STFunIdentifier(this);
		// Only the name is carried over; the resolution array is not copied, so a clone starts
		// unresolved.
		dest.name = name;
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
