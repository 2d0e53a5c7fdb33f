/*
 * Matches any user-written statement that is either an assignment or a call, and returns a match
 * that wraps the statement itself. It rejects statements flagged as tool-generated. It also
 * rejects assignments whose target is a tool-generated field or a temporary variable. matchNode
 * and bindNSTNodeNode run the same checks in the same order, and neither one reads the bindings or
 * the call graph argument.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.scan.analyzer.callgraph.CallGraphBuilder;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of the '?' wildcard that matches any user-written
 * assignment or call statement.
 */
public class RuleAnyStmt extends GeneratableRuleNode {
    @Override
    public RuleNodeType getType() { return RuleNodeType.UNKNOWN; }

    @Override
    public NodeMatch matchNode(IRNode nst, RunningMatch bindings) {
        if (!(nst instanceof IRStatement))
            return null;
        IRStatement nstStmt = (IRStatement) nst;
        // This check runs before the statement kind is tested, so a tool-generated assignment or
        // call is rejected whatever its target.
        if (nstStmt.isToolGenerated())
            return null; // Don't match tool-generated statements
        // Only these two statement kinds can match. Every other IRStatement subtype yields null.
        if (!((nstStmt instanceof IRAssignmentStmt) || (nstStmt instanceof IRCallStmt))) {
            return null;
        }
        // If there are specific statements that we don't want '?' to match, specify them here
        if (nstStmt instanceof IRAssignmentStmt) {
            IRAssignmentStmt asgnStmt = (IRAssignmentStmt)nstStmt;
            // Only the left-hand side decides the exclusions. The right-hand side is never
            // inspected, so a user assignment matches whatever it assigns.
            IRLocation lhs = asgnStmt.getLhs();
            if (lhs instanceof IRFieldAccess) {
                IRFieldAccess fieldAccess = (IRFieldAccess) lhs;
                // The field resolution must be non-null here, because isToolGenerated is called on
                // it directly.
                FieldMeta fieldMeta = fieldAccess.getFieldResolution();
                if (fieldMeta.isToolGenerated()) return null; // Don't match internal assignments
            } else if (lhs instanceof IRVarAccess) {
                IRVarAccess varAccess = (IRVarAccess) lhs;
                if(varAccess.isTempVar())
                    return null;    //Do not match assignments to tempvars
            }
        }
        // Reached by every user call statement and by every user assignment whose target is not
        // excluded, including targets that are neither field nor variable accesses.
        return new SingleNSTNodeMatch(nst);
    }

    /**
     * Repeats the checks in matchNode line for line, so a change to either method has to be made
     * in both.
     */
    public NodeMatch bindNSTNodeNode(IRNode nst, RunningMatch bindings, CallGraphBuilder callGraphBuilder) {
        if (!(nst instanceof IRStatement))
            return null;
        IRStatement nstStmt = (IRStatement) nst;
        if (nstStmt.isToolGenerated())
            return null; // Don't match tool-generated statements
        if (!((nstStmt instanceof IRAssignmentStmt) || (nstStmt instanceof IRCallStmt)))
            return null;
        // If there are specific statements that we don't want '?' to match, specify them here
        if (nstStmt instanceof IRAssignmentStmt) {
            IRAssignmentStmt asgnStmt = (IRAssignmentStmt)nstStmt;
            IRLocation lhs = asgnStmt.getLhs();
            if (lhs instanceof IRFieldAccess) {
                IRFieldAccess fieldAccess = (IRFieldAccess) lhs;
                FieldMeta fieldMeta = fieldAccess.getFieldResolution();
                if (fieldMeta.isToolGenerated()) return null; // Don't match internal assignments
            } else if (lhs instanceof IRVarAccess) {
                IRVarAccess varAccess = (IRVarAccess) lhs;
                if(varAccess.isTempVar())
                    return null;    //Do not match assignments to tempvars
            }
        }
        return new SingleNSTNodeMatch(nst);
    }

    @Override
    public String toRuleText() {
        return "?";
    }

    @Override
    protected boolean ruleCompare(GeneratableRuleNode o) {
        return (o instanceof RuleAnyStmt);
    }

    @Override
    public int compareTo(RuleNode o) {
        // Compares class names only, so all instances order as equal to one another.
        return getClass().getName().compareTo(o.getClass().getName());
    }

    @NotNull
    @Override
    public FSet<RuleVarMeta> getRuleVars() {
        return FHashSet.emptySet();
    }
}
