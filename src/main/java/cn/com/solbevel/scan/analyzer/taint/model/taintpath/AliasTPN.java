/*
 * Alias node linking two locations, held as a Twin. Three constructors cover three cases: one
 * copies an assignment statement's ref and locations, one builds from explicit locations with no
 * reason, and one builds from explicit locations with a rule reason and confidence. getTaintNode
 * turns the node into an AliasNode, attaching the taint nodes of the visible sub path entries.
 * Equality adds the location pair to the base comparison.
 */
package cn.com.solbevel.scan.analyzer.taint.model.taintpath;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPath;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPathNode;
import cn.com.solbevel.scan.analyzer.taint.vector.AliasNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.LocationInfo;
import cn.com.solbevel.scan.util.Twin;

/**
 * A TPN node that models an alias between two locations.
 *
 */
public class AliasTPN extends AbstractTPN {
    private static final long serialVersionUID = -4288368273828790264L;
    /**
     * Set only by the IRAssignmentStmt constructor; the other constructors leave it null.
     */
    public final IRRef<? extends IRNode> nst;
    public final Twin<LocationInfo> locations;

    AliasTPN(TPNFactory fact, FunMeta context, IRAssignmentStmt n, Twin<LocationInfo> locations) {
        super(fact, null, context, n.getSourceInfo(), n.getAuxiliarySourceInfo());
        nst = n.getRef();
        this.locations = locations;
    }

    AliasTPN(TPNFactory fact, FunMeta context, SourceLocation where, LocationInfo from, LocationInfo to) {
        super(fact, null, context, where, null);
        this.nst = null;
        // The pair is built destination first: Twin(to, from).
        this.locations = new Twin<LocationInfo>(to, from);
    }

    AliasTPN(TPNFactory fact, Reason<? extends SKYRule> reason, FunMeta context, SourceLocation where, ConfidenceFactor conf, LocationInfo from, LocationInfo to) {
        super(fact, reason, context, where, null, null, true, conf);
        this.nst = null;
        this.locations = new Twin<LocationInfo>(to, from);
    }

    @Override
    public TaintNode getTaintNode() {
        AliasNode result = new AliasNode(getNSTRef(), getContext(), getSourceLocation(),
                getSecondaryLocation(), getFlagOps(), getReason(), locations);
        result.setConfidence(getNodeConfidence());
        TaintPath subpath = getSubPath();
        // A null sub path is tolerated; only visible sub nodes are converted and attached, and
        // hidden ones are skipped.
        if (subpath != null) {
            for (TaintPathNode tpn : subpath) {
                if (tpn.isVisible())
                    result.addSubNode(tpn.getTaintNode());
            }
            return result;
        } else {
            return result;
        }
    }

    @Override
    public IRRef<?> getNSTRef() {
        return nst;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        AliasTPN aliasTPN = (AliasTPN) o;

        // Checked after the base equality, so two aliases at the same location with the same
        // reason still differ when their location pairs differ.
        return locations.equals(aliasTPN.locations);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + locations.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Alias" + locations.toString();
    }
}
