/*
 * Alias node created from a rule reason with an explicit confidence. Its taint node is a
 * GlobalAliasNode, and unlike the AliasTPN version, no sub path nodes are attached to it.
 */
package cn.com.solbevel.scan.analyzer.taint.model.taintpath;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.vector.AliasNode;
import cn.com.solbevel.scan.analyzer.taint.vector.GlobalAliasNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.LocationInfo;

/**
 * A TPN node that models aliases based on rules.
 *
 */
public class AliasByRuleTPN extends AliasTPN {

    /**
     * The superclass stores the locations as Twin(to, from), leaves nst null and sets no secondary
     * location.
     */
    AliasByRuleTPN(TPNFactory fact, FunMeta context, SourceLocation where, LocationInfo from, LocationInfo to, Reason<? extends SKYRule> reason, ConfidenceFactor conf) {
        super(fact, reason, context, where, conf, from, to);
    }

    @Override
    public TaintNode getTaintNode() {
        AliasNode result = new GlobalAliasNode(getNSTRef(), getContext(), getSourceLocation(),
                getSecondaryLocation(), getFlagOps(), getReason(), locations);
        // Receives getNodeConfidence, so a hidden node hands on UNITY.
        result.setConfidence(getNodeConfidence());
        return result;
    }
}
