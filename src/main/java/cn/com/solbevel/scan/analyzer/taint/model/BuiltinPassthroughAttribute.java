/*
 * Marks a builtin function as passing its arguments' taint into its return value, at a fixed
 * access path. The private constructor means PAIR and ARRAY_INIT are the only instances.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.scan.analyzer.metadata.FunAttribute;
import cn.com.solbevel.scan.model.AccessPath;

public final class BuiltinPassthroughAttribute implements FunAttribute {

    private BuiltinPassthroughAttribute(AccessPath outboundAccessPath) {

        this.outboundAccessPath = outboundAccessPath;
    }

    public static final BuiltinPassthroughAttribute PAIR = new BuiltinPassthroughAttribute(AccessPath.IDENTITY);

    /**
     * Taint lands in an unknown element of the array the return value points to, not on the return
     * value itself.
     */
    public static final BuiltinPassthroughAttribute ARRAY_INIT = new BuiltinPassthroughAttribute(
        AccessPath.compose(
            AccessPath.IDENTITY, AccessPath.DEREFERENCE, AccessPath.UNKNOWN_ARRAY_INDEX));

    /**
     * The accessPath on the return value that the arguments' taint flows to.
     */
    public final AccessPath outboundAccessPath;
}
