/*
 * A link whose end is a parameter location of a target function, typed by NodeType and carrying a
 * fixed depth; the model resolves the target node. Equality and hashing use the target, the
 * parameter location, the type and, when INCLUDE_COMPARISON_NODE is set, the path's last node for
 * sinks or its first node otherwise. While TaintModel reports issue calculation, path length is
 * compared as well, and a separate hash memo keeps the two modes apart.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.ParameterLocation;

public final class TargetedLink extends Link {
    private final FunMeta target;

    private final ParameterLocation parameterLocation;

    private final NodeType type;
    private final int depth;

    //lazily computed hash, outside of issue calculation
    private transient int hashMemo = 0;

    public TargetedLink(FunMeta target, ParameterLocation parameterLocation, NodeType type, TaintPath taintPath, int depth) {
        super(taintPath);
        if (target == null)
            throw new NullPointerException();
        if (parameterLocation == null)
            throw new NullPointerException();

        this.target = target;
        this.parameterLocation = parameterLocation;
        this.type = type;
        this.depth = depth;
    }

    public @Override
    int getDepth() {
        return depth;
    }

    public NodeType getTargetType() {
        return type;
    }

    public ParameterLocation getTargetParameterLocation() {
        return parameterLocation;
    }

    public FunMeta getTargetFunction() {
        return target;
    }

    @Override
    public Node getTarget(TaintModel model) {
        return model.getTargetNode(this);
    }

    private TaintPathNode getComparisonNode() {
        // Throws NoSuchElementException on an empty path, so a comparison node needs at least one
        // step.
        return type == NodeType.SINK ? taintPath.getLast() : taintPath.getFirst();
    }


    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        TargetedLink that = (TargetedLink) o;

        boolean equalsResult =
                target.equals(that.target) &&
                        parameterLocation.equals(that.parameterLocation) &&
                        type == that.type &&
                        (!INCLUDE_COMPARISON_NODE || getComparisonNode().equals(that.getComparisonNode()));

        // during issue calculation, paths of different length are also distinguished
        if (equalsResult && TaintModel.getInstance().inIssueCalc()) {
            // Paths of sizes 3 and 4 are equal outside issue calculation but distinct inside it.
            equalsResult = taintPath.size() == that.taintPath.size();
        }

        return equalsResult;
    }


    public int hashCode() {

        if (TaintModel.getInstance().inIssueCalc()) {
            // 0 marks the memo as empty, so a hash that really computes to 0 is recomputed on each
            // call.
            if (hashMemoCalc == 0) {
                hashMemoCalc = hashCode(true);
            }

            return hashMemoCalc;
        }

        if (hashMemo == 0) {
            hashMemo = hashCode(false);
        }

        return hashMemo;
    }

    private int hashCode(boolean inIssueCalc) {
        int initHashCode = 0;
        // Base formula: 31·super + 961·target + 31·parameter location + type hash, then optionally
        // folded with the comparison node and the path size.
        initHashCode = 31 * super.hashCode();
        initHashCode += 31 * 31 * target.hashCode();
        initHashCode += 31 * parameterLocation.hashCode();
        initHashCode += type.hashCode();

        if (INCLUDE_COMPARISON_NODE) {
            initHashCode = 31 * initHashCode + getComparisonNode().hashCode();
        }

        if (inIssueCalc) {
            initHashCode = 31 * initHashCode + taintPath.size();
        }

        return initHashCode;
    }

    //lazily computed hash used during issue calculation, which includes the path length
    private transient int hashMemoCalc = 0;
}
