/*
 * A wildcard `...` pattern that matches any IR expression and binds no rule variables. Every match
 * returns the same shared constant match. Rule comparison and ordering depend only on the class,
 * so all instances are interchangeable.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import org.jetbrains.annotations.NotNull;

public class RuleTrailingEllipsis extends GeneratableRuleNode {
	@Override
	public RuleNodeType getType() {
		return RuleNodeType.UNKNOWN;
	}

	@Override
	@NotNull
	public FSet<RuleVarMeta> getRuleVars() {
		return FHashSet.emptySet();
	}
	
	@Override
	public NodeMatch matchNode(IRNode nst, RunningMatch bindings) {
		// Non-expression nodes such as statements are rejected.
		if(!(nst instanceof IRExpression))
			return null;
		return MATCH;
	}

	@Override
	public String toRuleText() {
		return "...";
	}

	@Override
	protected boolean ruleCompare(GeneratableRuleNode node) {
		return node instanceof RuleTrailingEllipsis;
	}

	@Override
	public int compareTo(RuleNode o) {
		// No state beyond the class, so two instances always compare as 0.
		return getClass().getName().compareTo(o.getClass().getName());
	}
	
	protected static final NodeMatch MATCH = 
			new ConstantTextMatch("...");
}
