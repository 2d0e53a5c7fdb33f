/*
 * Read-only view of a finding's trace: its two end locations, the call at the primary location,
 * and the lowest virtual-call confidence, which comes with a has-check.
 */
package cn.com.solbevel.scan.analyzer.vuln;

import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.meta.Symbol;

/**
 * A finding reported along a trace that runs from a first node to a last one.
 */
public interface TraceIssue {

    SourceLocation getFirstTraceNodeLocation();

    SourceLocation getLastTraceNodeLocation();

    /**
     * The function called at the primary location, or null when it is no call.
     */
    Symbol getPrimaryCall();

    boolean hasMinVirtualCallConfidence();

    /**
     * The lowest virtual-call confidence met along the trace.
     */
    float getMinVirtualCallConfidence();
}
