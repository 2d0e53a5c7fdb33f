/*
 * Matches an IR function call against a rule's callee and argument patterns, binding rule
 * variables through each argument pattern's own matchNode. matchNode resolves the callee through
 * the call graph or the call's primary resolution, checks it with matchesFunction and the
 * identifier's conditional, then walks the IR arguments and rule patterns side by side, honoring
 * leading and trailing ellipses. Matched arguments are stored by index in a CallMatch, which
 * renders the matched call as text with skipped arguments collapsed. toRuleText renders the rule
 * itself in the same shape.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.java.rules.CallIdentifier;
import cn.com.solbevel.java.rules.TaintConditionEvaluator;
import cn.com.solbevel.scan.analyzer.AnalysisUtils;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.analyzer.vuln.StatefulVulnerability;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunctionPointerCall;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.UnknownFunMeta;
import cn.com.solbevel.scan.util.HashCodeBuilder;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** 
 * Matches a function call with specified name and argument list.
 */
public class RuleCall extends GeneratableRuleNode
{
    private final String name;
    protected final RuleNormalNode[] args;
    private final boolean qualified; //does this call have an implicit this argument?
    private final CallIdentifier identifier;
    /**
     * True when built without a name, as genericCall does; matchesFunction then accepts any callee
     * that passes its static check.
     */
    private boolean matchAnyFunction;

    /**
     * Call text that CallMatch uses when the call has no resolved function.
     */
    public static final String INDIRECT_CALL = "<indirect call>";

    public static RuleCall genericCall(RuleNormalNode[] args, boolean qualified)
    {
        return new RuleCall(null, args, qualified, null);
    }

    public RuleCall(String name, RuleNormalNode[] args, boolean qualified, CallIdentifier identifier)
    {
        this.name = name;
        matchAnyFunction = name == null;
        this.args = args;
        this.qualified = qualified;
        this.identifier = identifier;
    }

    public RuleNodeType getType()
    {
        return RuleNodeType.FUNCTION_CALL;
    }

    @NotNull public FSet<RuleVarMeta> getRuleVars()
    {
        FSet<RuleVarMeta> result = FHashSet.emptySet();
        for (RuleNormalNode arg : args)
            result = result.union(arg.getRuleVars());
        return result;
    }

    public NodeMatch matchNode(IRNode nst, RunningMatch bindings)
    {
        if (!(nst instanceof IRFunCall))
            return null;

        IRFunCall call = (IRFunCall) nst;
        FunMeta meta = null;

        // For these languages, every call-graph target is tried, and the first one accepted by
        // matchesFunction becomes the callee; if none is accepted, the call does not match.
        if (nst.getLanguage().hoaOnly())
        {
            for (CallTarget target : BackEnd.getInstance().getCallGraphBuilder().getAllTargetsForCall(call))
            {
                if (matchesFunction(target.getTarget()))
                {
                    meta = target.getTarget();
                    break;
                }
            }
            if (meta == null)
                return null;
        }
        else
        {
            meta = call.getPrimaryFunResolution();
            if (meta == null)
            {
                // fall back to the call graph when it yields exactly one target
                List<CallTarget> tgts = BackEnd.getInstance().getCallGraphBuilder().getAllTargetsForCall(call);
                if (tgts != null && tgts.size() == 1)
                    meta = tgts.iterator().next().getTarget();
            }
            // meta can still be null here; matchesFunction accepts null only for a wildcard rule,
            // and CallMatch then treats the call as indirect.
            if (!matchesFunction(meta))
                return null;
        }

        // A rule-level condition is evaluated against this call; a complete false result rejects
        // the call, while an incomplete result does not.
        if (identifier != null && identifier.getConditional() != null)
        {
            TaintConditionEvaluator.PartialEvaluation result = TaintConditionEvaluator.evaluateConditional(identifier.getConditional(), call, false); 
            assert result.isComplete();
            if (result.isComplete() && !result.result())
                return null;
        }

        int nstidx = 0, ruleidx = 0;
        // Unqualified rules have no pattern for the receiver, so for a non-static callee the first
        // IR argument is skipped. Qualified rules start at index 0 and match the receiver with
        // args[0].
        if (!qualified && meta != null && !meta.isStatic())
            nstidx++;

        List<IRLocation> nstargs = call.getArglist();
        CallMatch match = new CallMatch(call, meta, qualified);
        // Each pass consumes one IR argument, but ruleidx advances only on a match, so a pattern
        // with a leading ellipsis keeps trying later arguments.
        while (nstidx < nstargs.size())
        {
            // IR arguments remain but no pattern is left to match them, so the call does not
            // match.
            if (ruleidx >= args.length)
                return null;
            RuleNormalNode rule = args[ruleidx];
            if (rule instanceof RuleTrailingEllipsis)
            {
                // Records the first uncovered index so the rendered text shows an ellipsis there.
                match.addArg(nstidx, RuleTrailingEllipsis.MATCH);
                return match;
            }
            
            // fast-forward to the latest set of arguments
            if (rule instanceof RuleBinding && ((RuleBinding) rule).isUnbound(bindings) && rule.getLeadingEllipsis())
            {
                // Jumps ahead so the remaining patterns line up with the last IR arguments.
                // Example: 5 IR args, 3 patterns, ruleidx 1 gives aligned = 5 - 2 = 3. If the last
                // pattern is a trailing ellipsis, it consumes no argument, so aligned becomes 4.
                // Math.max never moves the index backwards.
                int aligned = nstargs.size() - (args.length - ruleidx);
                if (args[args.length - 1] instanceof RuleTrailingEllipsis)
                    aligned++;
                nstidx = Math.max(nstidx, aligned);
            }

            NodeMatch argMatch;
            if ((argMatch = rule.matchNode(nstargs.get(nstidx), bindings)) == null)
            {
                pr("Rule " + ruleidx + " does not match arg " + nstidx, bindings.getAnalyzer());
                // Without a leading ellipsis, the pattern must match this exact argument; with
                // one, the argument is skipped and the same pattern tries the next.
                if (!rule.getLeadingEllipsis())
                    return null;
            }
            else
            {
                match.addArg(nstidx, argMatch);
                ruleidx++;
            }

            nstidx++;
        }

        // After the last IR argument, the call matches if every pattern matched or the only
        // pattern left is a trailing ellipsis standing for zero arguments.
        if (ruleidx == args.length)
            return match;
        if (args[ruleidx] instanceof RuleTrailingEllipsis)
            return match;
        return null;
    }

    /**
     * A qualified rule never matches a static callee, even as a wildcard. Otherwise a wildcard
     * accepts anything, including null. A named rule needs a resolved, known function that the
     * identifier matches directly or through one of its aliases from AnalysisUtils.
     */
    protected boolean matchesFunction(FunMeta meta)
    {
        if (qualified && meta != null && meta.isStatic())
            return false;
        if (matchAnyFunction)
            return true;
        if (meta == null || meta instanceof UnknownFunMeta)
            return false;
        assert identifier != null;
        assert identifier.getIdentifier() != null;
        if (identifier != null && identifier.getIdentifier() != null)
        {
            Collection<FunMeta> checkList = AnalysisUtils.getAliasList(meta);
            for (FunMeta check : checkList)
            {
                if (identifier.getIdentifier().matches(check))
                    return true;
            }
        }
        return false;
    }

    public String toRuleText()
    {
        StringBuilder sb = new StringBuilder();
        String qual = null;
        // args[0] is printed as a receiver prefix unless it is a trailing ellipsis; in that case
        // every pattern goes inside the parentheses.
        boolean printQual = qualified && !(args[0] instanceof RuleTrailingEllipsis);
        if (printQual)
        {
            qual = args[0].toRuleText();
            // A receiver rendered as the temporary placeholder name is left out.
            if (!qual.equals(StatefulVulnerability.TEMP_NAME))
            {
                sb.append(qual).append(".");
            }
        }
        sb.append(name != null ? name : "#any_function");
        sb.append("(");
        for (int i = printQual ? 1 : 0; i < args.length; i++)
        {
            // A leading ellipsis is shown as an explicit marker before its pattern.
            if (args[i].getLeadingEllipsis())
                sb.append("..., ");
            sb.append(args[i].toRuleText());
            if (i < args.length - 1)
                sb.append(", ");
        }
        sb.append(")");

        return sb.toString();
    }

    /**
     * Holds matched IR arguments by index and renders the call. qualType decides how argument 0
     * appears: CALL as a receiver prefix, ASSIGN as the target of a constructor result, IGNORE
     * dropped, and NONE as an ordinary argument.
     */
    private static class CallMatch extends NodeMatch
    {
        private enum QualifyType { CALL, ASSIGN, NONE, IGNORE }

        private final String callString;
        private final QualifyType qualType;
        private final Map<Integer,NodeMatch> args = new HashMap<Integer, NodeMatch>();
        /**
         * Highest recorded index; while it is -1, rendering prints an empty argument list.
         */
        private int maxArg = -1;

        private CallMatch(IRFunCall call, FunMeta meta, boolean qualify)
        {
            if (qualify)
            {
                if (meta != null && meta.isConstructor())
                    qualType = QualifyType.ASSIGN;
                else
                    qualType = QualifyType.CALL;
            }
            else if (meta != null && meta.hasImplicitThisArg())
                qualType = QualifyType.IGNORE;
            else
                qualType = QualifyType.NONE;

            // A call with no resolved function is expected to be a function-pointer call and is
            // shown as INDIRECT_CALL.
            if (meta == null)
            {
                assert call instanceof IRFunctionPointerCall : call;
                callString = INDIRECT_CALL;
            }
            else if (meta instanceof UnknownFunMeta)
                callString = call.getName();
            else
                callString = Tools.externalizeFunctionName(meta, true, false);
        }
        
        private void addArg(int index, NodeMatch match)
        {
            this.args.put(index, match);
            this.maxArg = Math.max(maxArg, index);
        }

        public void writeMatchString(StringBuilder matchText, boolean inlineTemps)
        {
            // Index 0 holds the receiver for qualified rules and is read only in the CALL and
            // ASSIGN cases.
            NodeMatch target = args.get(0);

            int startArg = 0;
            switch (qualType)
            {
                case CALL:
                    target.writeMatchString(matchText, inlineTemps);
                    matchText.append(".");
                    startArg = 1;
                    break;
                case ASSIGN:
                    // print assignment only if it isn't a temporary
                    {
                        // Renders the target, then removes it again if it is just the temporary
                        // placeholder, so a constructor call into a temporary prints as a bare
                        // call.
                        int oldLength = matchText.length();
                        target.writeMatchString(matchText, false);
                        if (matchText.substring(oldLength).equals(StatefulVulnerability.TEMP_NAME))
                            matchText.setLength(oldLength);
                        else
                            matchText.append(" = ");
                    }
                    startArg = 1;
                    break;
                case NONE:
                    startArg = 0;
                    break;
                case IGNORE:
                    startArg = 1;
                    break;
                default:
                    assert false : "Unknown qual type " + qualType;
                    startArg = 0;
                    break;
            }

            matchText.append(callString).append("(");
            String prefix = "";

            boolean justPrintedDots = false;
            // Indices missing from the map were skipped by an ellipsis, and a run of them prints
            // one ellipsis. Example: entries at 0 and 3 with NONE give a, ellipsis, d, because
            // index 1 prints the ellipsis and index 2 prints nothing.
            for (int arg = startArg; arg <= maxArg; arg++)
            {
                NodeMatch match = args.get(arg);
                if (match != null)
                {
                    justPrintedDots = false;
                    matchText.append(prefix);
                    match.writeMatchString(matchText, inlineTemps);
                }
                else if (!justPrintedDots)
                {
                    justPrintedDots = true;
                    matchText.append(prefix);
                    RuleTrailingEllipsis.MATCH.writeMatchString(matchText, inlineTemps);
                }
                prefix = ", ";
            }
            matchText.append(")");
        }
    }

    protected boolean ruleCompare(GeneratableRuleNode o)
    {
        if (this == o) return true;
        if (!(o instanceof RuleCall)) return false;

        RuleCall other = (RuleCall) o;

        // Compares name, argument patterns element by element, the qualified flag and the
        // identifier; matchAnyFunction follows from name, so it needs no separate check.
        if (Util.eq(name, other.name) && Arrays.equals(args, other.args) && Util.eq(qualified, other.qualified) && Util.eq(identifier, other.identifier))
            return true;
        return false;
    }

    public int hashCode()
    {
        return new HashCodeBuilder(11, 29).add(name).add(args).add(qualified).add(identifier).build();
    }

    @Override
    public int compareTo(RuleNode o)
    {
        // Orders by class name, then callee name, then qualified before unqualified, then the
        // argument patterns as lists; the identifier takes no part.
        int classComp = getClass().getName().compareTo(o.getClass().getName());
        if (classComp != 0)
            return classComp;
        RuleCall other = (RuleCall) o;
        int fmComp = Util.compare(name, other.name, -1);
        if (fmComp != 0)
            return fmComp;
        if (qualified != other.qualified)
            return qualified ? -1 : 1;
        return Util.compare(Arrays.asList(args), Arrays.asList(other.args), 1, true);
    }
}
