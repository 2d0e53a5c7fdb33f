/*
 * Matches a rule `return` pattern against IR return statements, optionally with a nested
 * expression pattern for the returned value. `matchNode` rejects any node that is not an
 * `IRReturnStmt`. With no expression pattern it returns one shared constant match. Otherwise it
 * delegates to the expression pattern and wraps that result in a `ReturnMatch`, which writes a
 * constant prefix before the inner match text. Equality, hashing and ordering depend only on the
 * expression pattern; ordering first compares class names.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.util.HashCodeBuilder;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import org.jetbrains.annotations.NotNull;

public class RuleReturn extends RuleNormalNode {
	public RuleReturn(RuleNormalNode expr) {
		this.expr = expr;
	}
	
	@Override
	public RuleNodeType getType() {
		return RuleNodeType.RETURN;
	}

	public RuleNormalNode getExpr() {
		return expr;
	}

	@Override
	@NotNull
	public FSet<RuleVarMeta> getRuleVars() {
		// A bare `return` pattern contributes no rule variables, so it yields the empty set rather
		// than null.
		return expr != null ? expr.getRuleVars() : FHashSet.<RuleVarMeta>emptySet();
	}

	@Override
	protected NodeMatch matchNode(IRNode nst, RunningMatch bindings) {
		if(!(nst instanceof IRReturnStmt))
			return null;
		IRReturnStmt rs = (IRReturnStmt)nst;
		// Without an expression pattern, any return statement matches, including one that returns
		// a value.
		if(expr == null)
			 return MATCH_WITHOUT_EXPR;
		NodeMatch inner;
		// The inner pattern records its bindings in the same `bindings`, so a failed inner match
		// here makes the whole return fail.
		if((inner = expr.matchNode(rs.getExpression(), bindings)) != null)
			return new ReturnMatch(inner);
		return null;
	}

	@Override
	public String toRuleText() {
		String exprString = "";
		if(expr != null)
			exprString = new StringBuilder(" ").append(expr.toRuleText()).toString();
		return new StringBuilder("return").append(exprString).toString();
	}

	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
		if(!(o instanceof RuleReturn))
			return false;
		return Util.eq(expr, ((RuleReturn)o).expr);
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 27)
			.add(expr)
			.build();
	}

	@Override
	public int compareTo(RuleNode o) {
		int classComp = getClass().getName().compareTo(o.getClass().getName());
		if(classComp != 0)
			return classComp;
		// The cast holds because equal class names mean `o` is a `RuleReturn`.
		RuleReturn other = (RuleReturn)o;
		return Util.compare(expr, other.expr, -1);
	}
	
	private static final NodeMatch MATCH_WITHOUT_EXPR = 
			new ConstantTextMatch("返回");
	
	private final RuleNormalNode expr;
	
	private static class ReturnMatch extends WrappedMatch {
		private ReturnMatch(NodeMatch wrapped) {
			super(wrapped);
		}

		@Override
		public void writeMatchString(StringBuilder matchText,
				boolean inlineTemps) {
			// Writes the constant prefix and a space, then the inner match text.
			matchText.append("返回 ");
			wrapped.writeMatchString(matchText, inlineTemps);
		}
	}
}
