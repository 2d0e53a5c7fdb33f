/*
 * A Node that carries its rule and orders against other terminal nodes.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.java.rules.SKYRule;

public interface TerminalNode extends Node, Comparable<TerminalNode> {
    public SKYRule getRule();
}
