package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.scan.util.ArgumentSpecifier;

/**
 * Dataflow Passthrough Rule
 * <pre>
    DataflowPassthroughRule ::= FunctionRule IO TaintsChange
    FunctionRule ::= MatchType MatchParam
 *  </pre>
 */
public interface DataflowPassthroughRule extends FunctionRule {

    /**
     * DataflowPassthroughRuleImpl returns null here, and from getOutArg, when its rule lacked Ins
     * or Outs.
     */
    ArgumentSpecifier getInArg();

    ArgumentSpecifier getOutArg();

    TaintFlagSet getPlusFlags();

    TaintFlagSet getMinusFlags();
}
