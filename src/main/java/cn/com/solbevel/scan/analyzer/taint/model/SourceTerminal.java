/*
 * Terminal node for a taint source, redeclaring getRule with an SKYRule return type.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.java.rules.SKYRule;

public interface SourceTerminal extends TerminalNode {
    @Override
    SKYRule getRule();
}
