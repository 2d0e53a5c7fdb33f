/*
 * Matches one IR operand (a location, a literal, or a reference expression) against a rule
 * variable. It either records the operand as that variable's binding in the running match or
 * checks it against a binding made earlier. The constructor flags pick the mode: forceBind always
 * records, forceCheck always checks, and with neither set, the first occurrence binds and later
 * ones check. For a temporary, it also binds the expression that defines it, so later checks
 * accept either form.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.SingletonMethodRule;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Binds a rule variable to any expression; flags if the
 * rule variable was already bound to that expression; flags
 * if the rule variable was already bound to another expression
 */
public class RuleBinding extends GeneratableRuleNode
{
    private final RuleVarMeta varMeta;
    private final boolean forceBind;
    private final boolean forceCheck;
    /**
     * When true, check mode also skips operands that are assignment right-hand sides or arguments
     * to calls with an available definition.
     */
    private final boolean isTopLevel;
    /**
     * Turned on by reportUseOnSimpleAssignment; while false, a top-level check ignores an operand
     * used as the right-hand side of an assignment.
     */
    private boolean reportOnAssignment = false;
    private RuleSet ruleSet;

    public RuleBinding(RuleVarMeta name, boolean forceBind, boolean forceCheck, boolean isTopLevel)
    {
        ruleSet = Rules.getRuleSet();
        this.varMeta = name;
        this.forceBind = forceBind;
        this.forceCheck = forceCheck;
        this.isTopLevel = isTopLevel;

        // The two forced modes exclude each other; with both false, the mode depends on whether
        // the variable already has a binding.
        assert !forceBind || !forceCheck;
    }

    public RuleVarMeta getVarMeta()
    {
        return varMeta;
    }

    public RuleNodeType getType()
    {
        return RuleNodeType.ACCESS;
    }

    @NotNull public FSet<RuleVarMeta> getRuleVars()
    {
        return new FHashSet<RuleVarMeta>(varMeta);
    }

    public void reportUseOnSimpleAssignment()
    {
        reportOnAssignment = true;
    }

    public NodeMatch matchNode(IRNode nst, RunningMatch bindings)
    {
        // Only REF operations, locations and literals are candidates; calls and other operators
        // never match here.
        if (nst instanceof IROpExp)
        {
            if (((IROpExp) nst).getOperator() != IROperators.REF)
                return null;
        }
        else if (!(nst instanceof IRLocation) && !(nst instanceof IRLiteralExp))
            return null;

        assert bindings != null;

        // Check mode is taken when forced, or when the variable is already bound and binding is
        // not forced. Example: with both flags false, the first x in a rule binds, and the second
        // x lands here.
        if (forceCheck || (!forceBind && !isUnbound(bindings)))
        {
            if (isTopLevel && !reportOnAssignment)
            {
                IRNode parent = nst.getParent();
                if (parent instanceof IRAssignmentStmt)
                {
                    IRAssignmentStmt stmt = (IRAssignmentStmt) parent;
                    // Identity comparison, so only the exact node used as the assigned value is
                    // skipped.
                    if (stmt.getRhs() == nst)
                        return null;
                }
            }

            // Positional arguments of a call whose callee definition is available are also skipped
            // at top level.
            if (isTopLevel && isInKnownFunctionCall(nst))
                return null;

            // Succeeds only if this exact node is among the nodes recorded for the variable.
            if (bindings.contains(varMeta, nst))
                return new SingleNSTNodeMatch(nst);
            return null;
        }

        // Bind mode succeeds for any node that passed the type filter above.
        bindings.add(varMeta, nst);
        // A single-use temporary is also bound to its defining expression, so a later check
        // matches either the temporary or that expression.
        if (nst instanceof IRVarAccess && ((IRVarAccess) nst).isTempVar())
        {
            IRExpression tempDef = Tools.getSingleUseTempExpression((IRVarAccess) nst);
            if ((tempDef instanceof IROpExp) && ((IROpExp) tempDef).getOperator() == IROperators.REF)
                bindings.add(varMeta, tempDef);
            if (tempDef instanceof IRFunCall)
            {
                IRFunCall call = (IRFunCall) tempDef;
                // A call that defines the temporary is bound only when the rule set has a
                // SingletonMethodRule for it.
                List<SKYRule> rules = ruleSet.getRulesForFunCall(call, SingletonMethodRule.class);
                for (SKYRule rule : rules)
                {
                    if (rule instanceof SingletonMethodRule)
                    {
                        bindings.add(varMeta, call);
                        break;
                    }
                }
            }
        }

        return new SingleNSTNodeMatch(nst);
    }

    /**
     * True when nst is a positional argument (not the call's pointer) of a call whose primary
     * resolution has its definition available.
     */
    private boolean isInKnownFunctionCall(IRNode nst)
    {
        if (!(nst.getParent() instanceof IRFunCall))
            return false;
        IRFunCall call = (IRFunCall) nst.getParent();
        if (nst == call.getPointer())
            return false;
        assert nst instanceof IRLocation : nst;
        if (!(Parameter.forArgument((IRLocation) nst) instanceof Parameter.Positional))
            return false;

        FunMeta meta = call.getPrimaryFunResolution();
        if (meta != null && meta.definitionAvailable())
            return true;
        return false;
    }

    boolean isUnbound(RunningMatch bindings)
    {
        return !bindings.hasBindingFor(varMeta);
    }

    protected boolean ruleCompare(GeneratableRuleNode o)
    {
        RuleBinding other = (RuleBinding) o;
        if (forceBind == other.forceBind &&
            forceCheck == other.forceCheck &&
            isTopLevel == other.isTopLevel &&
            varMeta.equals(other.varMeta))
        {
            return true;
        }
        return false;
    }

    public String toRuleText()
    {
        return varMeta.getName(); //there's no way to differentiate a bind/hard bind/etc in the KS
    }

    @Override
    public int compareTo(RuleNode o)
    {
        // Sorts by class name first so mixed rule node types order consistently, then by variable
        // name, then by each flag with true first.
        int classComp = getClass().getName().compareTo(o.getClass().getName());
        if (classComp != 0)
            return classComp;
        RuleBinding other = (RuleBinding) o;
        int varComp = varMeta.getName().compareTo(other.varMeta.getName());
        if (varComp != 0)
            return varComp;
        if (reportOnAssignment != other.reportOnAssignment)
            return reportOnAssignment ? -1 : 1;
        if (forceBind != other.forceBind)
            return forceBind ? -1 : 1;
        if (forceCheck != other.forceCheck)
            return forceCheck ? -1 : 1;
        if (isTopLevel != other.isTopLevel)
            return isTopLevel ? -1 : 1;
        return 0;
    }
}
