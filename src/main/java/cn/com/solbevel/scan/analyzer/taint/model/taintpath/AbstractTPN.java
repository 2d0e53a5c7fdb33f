/*
 * Shared base for taint path nodes that records a rule reason, a visibility flag, a per-node
 * confidence and a flag transformation, with both source locations canonicalized through the
 * factory. Flag handling works in one fixed order: add the node's own plus flags, run each sub
 * path node in turn, then remove the node's own minus flags. The same order is used when reporting
 * the combined transformation. Confidence is the node factor, or UNITY when hidden, multiplied by
 * the sub path's confidence. Identity has two levels: a context-insensitive ID keyed on reason and
 * source location, and full equality that also checks context, visibility, flags and confidence.
 */
package cn.com.solbevel.scan.analyzer.taint.model.taintpath;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.ConditionalNotMetException;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPath;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPathNode;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * A wrapper around TaintPathNode to reduce code duplication.
 *
 */
public abstract class AbstractTPN extends TaintPathNode
{

    private static final long serialVersionUID = -8363899926061471822L;

    protected AbstractTPN(TPNFactory fact, Reason<? extends SKYRule> reason, FunMeta context, SourceLocation sourceLocation,
                          SourceLocation secondaryLocation) {
        // The short form passes null flags, which become NOOP_SEQUENCE; it also makes the node
        // visible with UNITY confidence.
        this(fact, reason, context, sourceLocation, secondaryLocation, null, true,
                ConfidenceFactor.UNITY);
    }

    protected AbstractTPN(TPNFactory fact, Reason<? extends SKYRule> reason, FunMeta context, SourceLocation sourceLocation,
                          SourceLocation secondaryLocation, TaintFlagTransformation nodeFlags, boolean visible,
                          ConfidenceFactor nodeConfidence) {
        // Both locations pass through the factory's getCanonicalSourceInfo before being stored;
        // the primary one goes to the superclass.
        super(context, fact.getCanonicalSourceInfo(sourceLocation));
        this.reason = reason;
        this.secondaryLocation = fact.getCanonicalSourceInfo(secondaryLocation);
        // Null flags are replaced by NOOP_SEQUENCE, so getFlagOps, equals and hashCode can
        // dereference nodeFlags without a null check.
        this.nodeFlags = nodeFlags == null ? TaintFlagTransformation.NOOP_SEQUENCE : nodeFlags;
        this.visible = visible;
        // nodeConfidence is stored without a null check, yet equals and hashCode call methods on
        // it, so callers must pass a non-null factor.
        this.nodeConfidence = nodeConfidence;
    }

    protected Reason<? extends SKYRule> reason;
    protected SourceLocation secondaryLocation;
    private boolean visible;
    private TaintFlagTransformation nodeFlags;
    private ConfidenceFactor nodeConfidence;

    /**
     * Always 0 for this base class.
     */
    public int getDepth() {
        return 0;
    }

    public Reason<? extends SKYRule> getReason() {
        return reason;
    }

    public boolean isVisible() {
        return visible;
    }

    public SourceLocation getSecondaryLocation() {
        return secondaryLocation;
    }

    /**
     * The base node places no condition on the incoming flags, so this never throws.
     */
    public void checkConditional(TaintFlagSet taintFlags)
            throws ConditionalNotMetException {
    }

    /**
     * Example: a node factor of 0.8 over a sub path with confidence 0.5 gives 0.4.
     */
    public float getConfidence() {
        return (getNodeConfidence().getValue() * getSubPath().getConfidence());
    }

    public ConfidenceFactor getNodeConfidence() {
        // Hidden nodes report UNITY instead of their stored factor, and subclasses pass this value
        // on to the taint nodes they build.
        return isVisible() ? nodeConfidence : ConfidenceFactor.UNITY;
    }

    @Override
    public void transformFlags(TaintFlagSet flags) {
        // Plus flags are added before the sub nodes run and minus flags are removed after them, so
        // the sub nodes see what this node added, and this node's removals win at the end.
        flags.addAll(getPlusFlags());
        for (TaintPathNode spn : getSubPath())
            spn.transformFlags(flags);
        flags.removeAll(getMinusFlags());
    }

    @Override
    public TaintFlagTransformation getFlagOps() {
        TaintPath sp = getSubPath();
        // With an empty sub path the node's own transformation is returned as is; otherwise mk
        // wraps the sub path's operations between this node's plus and minus flags.
        if (sp.isEmpty())
            return nodeFlags;
        else
            return TaintFlagTransformation.mk(nodeFlags.getPlusFlags(),
                    sp.getFlagOps(), nodeFlags.getMinusFlags());
    }

    @Override
    public TaintFlagSet getPlusFlags() {
        // Derived from getFlagOps, so it reflects the sub path as well as this node's own flags.
        return getFlagOps().getPlusFlags();
    }

    @Override
    public TaintFlagSet getMinusFlags() {
        return getFlagOps().getMinusFlags();
    }

    @Override
    public TaintPathNode.ID getContextInsensitiveId() {
        // A fresh ID is built on each call; IDs compare by reason and source location only,
        // ignoring context, flags, visibility and confidence.
        return new IDImpl();
    }

    /**
     * An inner class, so it reads the reason and location of the node that created it.
     */
    private class IDImpl implements TaintPathNode.ID {
        public AbstractTPN forTPN() {
            return AbstractTPN.this;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof IDImpl))
                return false;
            IDImpl that = Util.cast(obj);
            // The same node matches at once; otherwise reasons are compared null-safely, and only
            // then the source locations.
            if (that.forTPN() == AbstractTPN.this)
                return true;
            if (reason != null) {
                if (reason.equals(that.forTPN().reason)) {
                    return getSourceLocation().equals(
                            that.forTPN().getSourceLocation());
                }

            } else if (that.forTPN().reason == null) {
                return getSourceLocation().equals(
                        that.forTPN().getSourceLocation());
            }
            return false;
        }

        public int hashCode() {
            // Hashes exactly the two values that equals compares, which keeps the two methods
            // consistent.
            int result = (reason != null ? reason.hashCode() : 0);
            result = 31 * result + getSourceLocation().hashCode();
            return result;
        }

        public int compareTo(@NotNull TaintPathNode.ID o) {
            if (this == o)
                return 0;
            int cmp;
            // IDs of different classes are ordered by class name first; the cast below is reached
            // only when the names match.
            if ((cmp = Util.compare(getClass().getName(), o.getClass()
                    .getName(), 1)) != 0)
                return cmp;

            IDImpl io = (IDImpl) o;
            if (AbstractTPN.this == io.forTPN())
                return 0;

            // Same order as equals: reason first, then source location.
            if ((cmp = Util.compare(reason, io.forTPN().reason, 1)) != 0)
                return cmp;

            if ((cmp = Util.compare(getSourceLocation(), io.forTPN()
                    .getSourceLocation(), 1)) != 0)
                return cmp;

            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // Requires an exact class match, so nodes of two different subclasses are never equal even
        // when their fields match.
        if (o == null || getClass() != o.getClass())
            return false;

        AbstractTPN that = (AbstractTPN) o;

        if (!nodeConfidence.equals(that.nodeConfidence))
            return false;

        if (visible != that.visible)
            return false;

        if (!getContext().equals(that.getContext()))
            return false;

        if (!nodeFlags.equals(that.nodeFlags))
            return false;

        // The reason is compared null-safely before the location; the secondary location and the
        // sub path play no part.
        if (reason != null) {
            if (reason.equals(that.reason))
                return getSourceLocation().equals(that.getSourceLocation());

        } else if (that.reason == null) {
            return getSourceLocation().equals(that.getSourceLocation());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines every value that equals compares, in the same spirit as the ID hash but with
        // context, visibility, flags and confidence added.
        int result = (reason != null ? reason.hashCode() : 0);
        result = 31 * result + getContext().hashCode();
        result = 31 * result + getSourceLocation().hashCode();
        result = 31 * result + (visible ? 1 : 0);
        result = 31 * result + nodeFlags.hashCode();
        result = 31 * result + nodeConfidence.hashCode();
        return result;
    }


}
