/*
 * Builds partial evaluations of taint conditions over sets of taint flags. A conditional is first
 * evaluated against a call into a PEOperand. For sink conditionals, addDefaultChecks then ANDs in
 * three guards: the taint must not consist of specific flags alone, and the comparison and
 * loop-bound flags must be absent. Each guard is skipped when the expression already handles it.
 * The shared guard operands and two ready-made evaluations are static constants.
 */
package cn.com.solbevel.java.rules;

import static cn.com.solbevel.java.rules.RuleConstants.COMPARISON_FLAG;
import static cn.com.solbevel.java.rules.RuleConstants.LOOP_BOUND_FLAG;

import cn.com.solbevel.java.rules.ConditionEvaluator.PEOperand;
import cn.com.solbevel.java.rules.Rules.FlagType;
import cn.com.solbevel.java.rules.flags.TaintFlag;
import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.util.TriState;

import java.util.Collection;

public class TaintConditionEvaluator {

    public static final class PEFlagCheck extends PEOperand<TaintFlagSet> {

        public PEFlagCheck(TaintFlag checkFlag) {
            super( new TaintFlagSet(checkFlag) );
            this.checkFlag = checkFlag;
        }

        @Override
        public boolean evaluate(TaintFlagSet flags) {
            return flags.contains( checkFlag );
        }

        @Override
        public TriState isSatisfiable(TaintFlagSet core, TaintFlagSet possible) {
            // Gives YES when the definite flags hold the flag, NO when a known possible set lacks
            // it, and MAYBE otherwise. A null possible set means the possible flags are unknown.
            return core.contains( checkFlag )
                ? TriState.YES
                : possible != null && !possible.contains( checkFlag )
                    ? TriState.NO
                    : TriState.MAYBE;
        }

        @Override
        public void collectCheckedValues(Collection<String> values) {
            values.add( checkFlag.getName() );
        }

        @Override
        public String toString() {
            return "check(" + checkFlag + ")";
        }

        public TaintFlag getCheckFlag(){
        	return this.checkFlag;
        }
        private TaintFlag checkFlag;
    }

    private static final class PESpecificOnlyCheck extends PEOperand<TaintFlagSet> {

        private PESpecificOnlyCheck() {
            super(TaintFlagSet.EMPTY_SET);
        }

        @Override
        protected boolean checksSpecificFlag() {
            return true;
        }

        @Override
        public TriState isSatisfiable(TaintFlagSet core, TaintFlagSet possible) {
            // Let S be a specific flag other than the comparison and loop-bound flags. Core {S}
            // with no possible set gives MAYBE, core {S} with possible {S} gives NO, and an empty
            // core gives YES.
            boolean specificOnly = false;
            if( !core.isEmpty() && possible != null ) {
                specificOnly = check(possible);
            }
            if( !specificOnly && check(core) ) {
                return TriState.MAYBE;
            }
            return specificOnly ? TriState.NO : TriState.YES;
        }

        @Override
        public boolean evaluate(TaintFlagSet flags) {
            // An empty flag set always passes; a non-empty one fails only when it is made of
            // specific flags alone.
            if( !flags.isEmpty() ) {
                if( check(flags) ) {
                    return false;
                }
            }
            return true;
        }

        private boolean check(TaintFlagSet flags) {
            boolean specificOnly = false;
            // True when a specific flag other than the comparison and loop-bound flags occurs and
            // no general flag does. A general flag ends the scan with false, and flags of other
            // types are ignored. For example, {S} gives true, while {S, G} gives false.
            for (TaintFlag tf: flags) {
                FlagType flagType = Rules.getFlagType(tf.getName());
                if( flagType == FlagType.GENERAL ) {
                    specificOnly = false;
                    break;
                }
                else if( flagType == FlagType.SPECIFIC &&
                         !tf.equals(COMPARISON_FLAG) &&
                         !tf.equals(LOOP_BOUND_FLAG))  {
                    specificOnly = true;
                }
            }
            return specificOnly;
        }

        @Override
        public String toString() {
            return "checkSpecific()";
        }
    }

    public static PEOperand<TaintFlagSet> addDefaultChecks(PEOperand<TaintFlagSet> exp) {
        if ( !exp.checksSpecificFlag() ) {
            exp = exp.and(PESPECIFIC_ONLY_CHECK);
        }
        if( !exp.getChecked().contains(COMPARISON_FLAG) ) {
            exp = exp.and(COMPARISON_FLAG_CHECK);
        }
        if( !exp.getChecked().contains(LOOP_BOUND_FLAG) ) {
            exp = exp.and(LOOP_BOUND_FLAG_CHECK);
        }
        return exp;
    }

    public static PartialEvaluation evaluateConditional(Conditional conditional,
                                                          IRFunCall call,
                                                          boolean isSinkConditional) {
        // isSinkConditional decides whether the default guards are added; all other conditionals
        // are used as written.
        PEOperand<TaintFlagSet> op = conditional.evaluate(call);

        if (isSinkConditional) {
            op = addDefaultChecks(op);
        }

        return new PartialEvaluation(op);
    }


    public static final class PartialEvaluation
    	extends ConditionEvaluator.PartialEvaluation<TaintFlagSet> {

        public PartialEvaluation(PEOperand<TaintFlagSet> partial) {
            super(partial);
        }
    }

    /**
     * These guards are declared above the two public evaluations that use them. Static fields
     * initialize in text order, so moving the guards below would build those evaluations on null.
     */
    private static final PEOperand<TaintFlagSet> PESPECIFIC_ONLY_CHECK = new PESpecificOnlyCheck();
    private static final PEOperand<TaintFlagSet> COMPARISON_FLAG_CHECK = new PEFlagCheck(COMPARISON_FLAG).not();
    private static final PEOperand<TaintFlagSet> LOOP_BOUND_FLAG_CHECK = new PEFlagCheck(LOOP_BOUND_FLAG).not();

    public static final PartialEvaluation BUILTIN_OVERFLOW_CONDITIONAL = new PartialEvaluation(PESPECIFIC_ONLY_CHECK);
    
    public static final PartialEvaluation DEFAULT_SINK_CONDITIONAL = new PartialEvaluation(PESPECIFIC_ONLY_CHECK
    		.and(COMPARISON_FLAG_CHECK).and(LOOP_BOUND_FLAG_CHECK));

}
