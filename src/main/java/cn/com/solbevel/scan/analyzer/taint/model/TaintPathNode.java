/*
 * Defines one step of a taint path: it stores the function context and source location, and
 * subclasses supply confidence, depth, visibility, flag operations and the rule reason. Steps can
 * nest through getSubPath, which defaults to the shared empty path, and hasRecursiveCycle walks
 * those nested paths. Steps order by source location first, then by concrete class name.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.TaintConditionEvaluator;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.util.Util;

import java.io.Serializable;

/**
 * Represents a particular step in a taint path.
 */
public abstract class TaintPathNode implements TaintFlagTransformer, Comparable<TaintPathNode>, Serializable {
    private static final long serialVersionUID = 8321134505880409256L;

    public TaintPathNode(FunMeta context, SourceLocation sourceLocation) {
        this.sourceLocation = sourceLocation;
        this.context = context;
    }

    /**
     * Returns the sub-path of this node. By default this is the empty path.
     *
     * @return the sub-path
     */
    public TaintPath getSubPath() {
        // Returns the shared empty instance, so callers must not add to it; add and set on it
        // throw UnsupportedOperationException.
        return TaintPath.getEMPTYPATH();
    }

    public TaintConditionEvaluator.PartialEvaluation getConditional() {
        return null;
    }

    public abstract TaintNode getTaintNode();

    public abstract float getConfidence();

    public abstract
    ConfidenceFactor getNodeConfidence();

    public abstract
    Reason<? extends SKYRule> getReason();

    //<editor-fold defaultstate="collapsed" desc="getters and setters">
    public FunMeta getContext() {
        return context;
    }

    public SourceLocation getSourceLocation() {
        return sourceLocation;
    }

    public abstract SourceLocation getSecondaryLocation();

    public abstract IRRef<? extends IRNode> getNSTRef();

    public abstract TaintFlagTransformation getFlagOps();

    //</editor-fold>

    public abstract boolean isVisible();

    public abstract int getDepth();

    public abstract ID getContextInsensitiveId();

    /**
     * Checks whether this PathNode, through its sub-path, has a cycle back to the given Function.
     *
     * @param owner the owner.
     * @return true if there's a cycle, false otherwise.
     */
    public boolean hasRecursiveCycle(FunMeta owner) {
        // With the default empty sub-path this returns false; a cycle is found only where some
        // node in the nesting overrides this method.
        for (TaintPathNode node : getSubPath()) {
            if (node.hasRecursiveCycle(owner))
                return true;
        }
        return false;
    }

    public boolean isAliasing() {
        return true;
    }

    public static interface ID extends Comparable<ID> {
        /**
         * Maps an identifier back to the step it identifies.
         */
        public TaintPathNode forTPN();
    }


    //<editor-fold defaultstate="collapsed" desc="comparisons">
    @Override
    public int compareTo(TaintPathNode other) {
        // Location decides first; only steps at the same location fall back to the class name, so
        // two steps of one class at one location compare as 0 even if their other data differ.
        int locDiff = Util.compare(getSourceLocation(), other.getSourceLocation(), 1);
        if (locDiff != 0)
            return locDiff;

        Class<? extends TaintPathNode> myClass = getClass();
        Class<? extends TaintPathNode> yourClass = other.getClass();
        return Util.compare(myClass.getName(), yourClass.getName(), 1);
    }

    //</editor-fold>

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    private SourceLocation sourceLocation;
    private FunMeta context;
}
