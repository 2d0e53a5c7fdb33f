/*
 * Read-only view of a taint step that passes through a rule, carrying a nested sub-path plus the
 * rule's flag changes, a confidence score and depth.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.scan.util.serialization.BackEndSerializable;

public interface PassthroughNode extends BackEndSerializable {
    TaintPath getSubPath();
    SKYRule getRule();
    TaintFlagTransformation getFlagOps();
    float getConfidence();
    int getDepth();
    boolean isAliasing();
}
