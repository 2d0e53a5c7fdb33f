/*
 * Refers to a named function reached through either a source expression or a source type. The
 * source expression is kept in a field and also linked in as a child through the parent's
 * addChild, while the source type lives only in its field. Cloning runs cloneStart on both and
 * then cloneFinish on both, in that order.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.metadata.Type;

public class STFunctionReference extends STExpression
{
	private STExpression source;
	private STType sourceType;
	private String function;
	private Type.FunctionReference type;

	public STFunctionReference()
	{
	}

	public STFunctionReference(SourceInfoProducer sip)
	{
		super(sip);
	}

	protected STFunctionReference(STFunctionReference from)
	{
		super(from);
	}
	
	public void setType(Type.FunctionReference type)
	{
		this.type = type;
	}

	public Type.FunctionReference getType()
	{
		return type;
	}
	
	public void setSource(STExpression what)
	{
		source = what;
		// Goes straight to the parent's addChild because this class's own addChild always throws;
		// calling it again links another child while the field keeps only the latest expression.
		super.addChild(what);
	}

	public STExpression getSource()
	{
		return source;
	}
	public void setSourceType(STType type)
	{
		// Not linked as a child, so tree walks over children will not reach this type.
		sourceType = type;
	}

	public STType getSourceType()
	{
		return sourceType;
	}

	public void setFunction(String name)
	{
		function = name;
	}

	public String getFunction()
	{
		return function;
	}

	@Override
	public <P, R> R accept(STVisitor<P, R> visitor, P data)
	{
		return visitor.visit(this, data);
	}

	protected STNode cloneStart(STNode cloneRoot)
	{
		STFunctionReference result = new STFunctionReference(this);
		if (source != null)
		{
			result.setSource((cn.com.solbevel.parse.translator.nodes.STExpression) source.cloneStart(cloneRoot));
		}
		if (sourceType != null)
		{
			result.setSourceType((STType) sourceType.cloneStart(cloneRoot));
		}

		result.setFunction(function);
		// The function reference type is shared with the copy, not cloned.
		result.setType(type);	
		nodeCloneStart(cloneRoot, result);
		return result;
	}

	protected void cloneFinish(STNode cloneRoot)
	{
		// Finishes on the original source and type, matching the cloneStart calls made on them in
		// the same order.
		if (source != null)
		{
			source.cloneFinish(cloneRoot);
		}

		if (sourceType != null)
		{
			sourceType.cloneFinish(cloneRoot);
		}

		nodeCloneFinish(cloneRoot);
	}

	public void addChild(STNode child)
	{
		throw new UnsupportedOperationException("Cannot add children");
	}
}
