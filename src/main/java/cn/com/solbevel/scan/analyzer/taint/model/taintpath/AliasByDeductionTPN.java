package cn.com.solbevel.scan.analyzer.taint.model.taintpath;

import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPath;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.LocationInfo;

/**
 * A TPN that models assignment aliases that are deduced from other aliases in the subpath.
 *
 */
public class AliasByDeductionTPN extends AliasTPN {
    /**
     * Holds the aliases this one was deduced from. Flags and confidence fold in from it through
     * AbstractTPN.
     */
    private final TaintPath subpath;

    /**
     * No reason and no secondary location; only the subpath distinguishes it from a plain
     * AliasTPN.
     */
    AliasByDeductionTPN(TPNFactory fact, FunMeta context, SourceLocation where, LocationInfo from, LocationInfo to, TaintPath subpath) {
        super(fact, context, where, from, to);
        this.subpath = subpath;
    }

    @Override
    public TaintPath getSubPath() {
        return subpath;
    }
}
