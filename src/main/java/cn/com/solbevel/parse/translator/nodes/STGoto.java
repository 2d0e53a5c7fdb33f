package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STCreationException;
import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

/**
 * Jump to a labelled statement, identified only by its target label.
 */
public class STGoto extends STStatement
{
	private static final String ANN_CLONE_TARGET = "CloneTarget";
	public static final String THROWING_CALL = "__throwingcall_";
	public static final String CAUGHT = "__caught";
	private String targetLabel = null;

	public STGoto(int id)
	{
		this();
	}

	public STGoto()
	{
	}

	public STGoto(SourceInfoProducer sip)
	{
		super(sip);
	}

	public STGoto(STGoto from)
	{
		super(from);
	}

	/**
	 * check to see if the expr starting each short-circuit test is ~tN where N
	 * is the number of the goto
	 */
	@Deprecated
	private boolean checkPredicate(STExpression expr)
	{
		if (expr instanceof STVarAccess)
		{
			// Drops the first 8 characters of the target label. The rest must equal the variable
			// name, with or without a "~t" prefix. For a 10-character label only the last 2 are
			// compared; a label shorter than 8 throws StringIndexOutOfBoundsException.
			String suffix = targetLabel.substring(8);
			String varName = ((STVarAccess) expr).getName();
			if (varName.equals("~t" + suffix))
			{
				return true;
			}
			if (varName.equals(suffix))
			{
				return true;
			}
		}
		return false;
	}

	@Deprecated
	public Boolean scJumpSide()
	{
		// TRUE for an "S~~" label, FALSE for "F~~", null for a plain jump. A goto with no target
		// label throws NullPointerException here.
		if (targetLabel.startsWith("S~~"))
		{
			return Boolean.TRUE;
		}
		if (targetLabel.startsWith("F~~"))
		{
			return Boolean.FALSE;
		}
		return null;
	}

	/**
	 * follows an inline short-circuit jump to the outside if it is a
	 * short-circuit jump
	 */
	@Deprecated
	public STStatement getSCSuccessTarget(STStatement target)
	{
		// When the target tests this goto's variable, success goes straight into the body.
		if (target instanceof STIfElse && checkPredicate(((STIfElse) target).getPredicate()))
		{
			return ((STIfElse) target).getIfBody();
		} else if (target instanceof STWhileStmt && checkPredicate(((STWhileStmt) target).getPredicate()))
		{
			return ((STWhileStmt) target).getBody();
		} else
		{
			return target;
		}

	}

	/**
	 * follows an inline short-circuit jump to the outside if it is a
	 * short-circuit jump
	 */
	@Deprecated
	public STStatement getSCFailTarget(STStatement target)
	{
		if (target instanceof STIfElse && checkPredicate(((STIfElse) target).getPredicate()))
		{
			STStatement elseBody = ((STIfElse) target).getElseBody();
			// Without an else branch, failure falls through to the statement after the if.
			if (elseBody == null)
			{
				return nextStatement(target);
			}
			return elseBody;
		} else if (target instanceof STWhileStmt && checkPredicate(((STWhileStmt) target).getPredicate()))
		{
			return nextStatement(target);
		}
		// sometimes a while's body goes to a no-op statement to complete the
		// short circuit
		else if (target instanceof STNoOpStmt && target.next == null
				&& target.getParent().getParent() instanceof STWhileStmt
				&& checkPredicate(((STWhileStmt) target.getParent().getParent()).getPredicate()))
		{
			// The no-op ends a short-circuit inside a while body, so failure leaves the enclosing
			// while.
			return nextStatement((STStatement) target.getParent().getParent());
		} else
		{
			return target;
		}
	}

	// get the next statement
	@Deprecated
	private STStatement nextStatement(STStatement s)
	{
		STNode parent = s.getParent();
		int i = parent.indexOf(s);
		// If s is its parent's last child, a no-op is appended so there is always a next
		// statement. This changes the tree.
		if ((i + 1) == parent.getChildCount())
		{
			parent.addChild(new STNoOpStmt());
		}
		return (STStatement) parent.getChild(i + 1);
	}

	public String getTargetLabel()
	{
		return targetLabel;
	}

	public void setTargetLabel(String label)
	{
		targetLabel = label;
	}

	public void setTarget(STStatement target)
	{
		// Stores only the target's label, which must already be set.
		targetLabel = target.getLabel();
	}

	// =========== STNode implementation ===========
	@Override
	public void addChild(STNode child)
	{
		throw new STCreationException(this, "Children not allowed in goto");
	}

	@Override
	protected STNode cloneStart(STNode cloneRoot)
	{
		STGoto g = new STGoto(this);
		g.targetLabel = this.targetLabel;
		nodeCloneStart(cloneRoot, g);
		return g;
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

	/**
	 * returns whether a goto was created by the system to implement complex high
	 * level constructs
	 */
	@Override
	public boolean isToolGenerated()
	{
		// Also true for short-circuit labels and "__L__" labels. The target label must be
		// non-null.
		return super.isToolGenerated() || scJumpSide() != null || targetLabel.startsWith("__L__");
	}

	public boolean isSwitchDefault()
	{
		// Checks this goto's own label, not its target.
		String label = getLabel();
		if (label != null && label.startsWith("__default__"))
		{
			return true;
		}
		return false;
	}
}
