/*
 * Matches an IR assignment statement by matching its right side and then its left side against two
 * sub-rules, using one shared set of running bindings. The rule's variables are the union of the
 * variables on both sides. A successful match pairs the two sub-matches so they can be rendered as
 * one line of text.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.analyzer.vuln.StatefulVulnerability;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.util.fset.FSet;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of the '=' RHS or LHS vulnerability rule node.
 */
public class RuleAssignment extends GeneratableRuleNode {
    public RuleAssignment(RuleNormalNode lhs, RuleNormalNode rhs) {
        this.lhs = lhs;
        this.rhs = rhs;
    }

    @Override
    public RuleNodeType getType() { return RuleNodeType.ASSIGNMENT; }

    public RuleNormalNode getRhs() { return rhs; }

    @NotNull
    @Override
    public FSet<RuleVarMeta> getRuleVars() {
        return lhs.getRuleVars().union(rhs.getRuleVars());
    }

    @Override
    public NodeMatch matchNode(IRNode _assign, RunningMatch bindings) {
        if (!(_assign instanceof IRAssignmentStmt))
            return null;
        IRAssignmentStmt assign=(IRAssignmentStmt)_assign;
        NodeMatch rhsMatch, lhsMatch;
        // The right side is matched before the left, against the same bindings object. A failure
        // on either side returns null immediately, so the left side is never tried when the right
        // side fails.
        if ((rhsMatch = rhs.matchNode(assign.getRhs(), bindings)) == null) {
            pr("rhs mismatch", bindings.getAnalyzer());
            return null;
        }
        if ((lhsMatch = lhs.matchNode(assign.getLhs(), bindings)) == null) {
            pr("lhs mismatch", bindings.getAnalyzer());
            return null;
        }
        return new AssignMatch(lhsMatch, rhsMatch);
    }

    protected boolean ruleCompare(GeneratableRuleNode other) {
        // Callers must pass a RuleAssignment; any other type throws ClassCastException here.
        RuleAssignment oa = (RuleAssignment)other;
        return lhs.equals(oa.lhs)
            && rhs.equals(oa.rhs);
    }

    @Override
    public String toRuleText() {
        return lhs.toRuleText() + " = " + rhs.toRuleText();
    }

    @Override
    public int compareTo(RuleNode o) {
        // Orders by class name first, then by left side, then by right side.
        int classComp = getClass().getName().compareTo(o.getClass().getName());
        if (classComp != 0) return classComp;
        final RuleAssignment other=(RuleAssignment) o;
        int lhsComp = lhs.compareTo(other.lhs);
        if (lhsComp != 0) return lhsComp;
        return rhs.compareTo(other.rhs);
    }

    private static class AssignMatch extends NodeMatch {
        public final NodeMatch lhs, rhs;

        public AssignMatch(NodeMatch lhsMatch, NodeMatch rhsMatch) {
            lhs = lhsMatch;
            rhs = rhsMatch;
        }

	@Override
	public void writeMatchString(StringBuilder matchText, boolean inlineTemps) {
	    // Remembers where the left side's text starts so that text can be examined and cut back.
	    int oldSize = matchText.length();
	    // The left side is always written with temps not inlined; inlineTemps applies only to the
	    // right side.
	    lhs.writeMatchString(matchText, false);
	    // If the left side renders as exactly the temp placeholder name, its text is removed and
	    // no " = " is written, so only the right side appears. Otherwise the output reads "lhs =
	    // rhs".
	    if (matchText.substring(oldSize).equals(StatefulVulnerability.TEMP_NAME))
		matchText.setLength(oldSize); // Elide it
	    else
		matchText.append(" = ");
	    rhs.writeMatchString(matchText, inlineTemps);
	}
    }

    private RuleNormalNode lhs, rhs;
}
