/*
 * Terminal node that names its Sink and a partially evaluated taint-flag condition check.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.java.rules.Sink;
import cn.com.solbevel.java.rules.TaintConditionEvaluator;

public interface SinkTerminal extends TerminalNode {
    Sink getSink();
    TaintConditionEvaluator.PartialEvaluation getFlagCheck();
}
