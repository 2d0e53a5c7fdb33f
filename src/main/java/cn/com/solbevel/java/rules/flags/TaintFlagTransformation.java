/*
 * Represents the net effect of a run of flag additions and removals as two disjoint sets, plus and
 * minus, and composes such effects. The mk factories fold flag sets and other transformations into
 * one, and create hands back the shared NOOP_SEQUENCE whenever both sets end up empty.
 * transformFlags applies the result in place to a caller's set, and getSequence lists it as PLUS
 * operations followed by MINUS ones.
 */
package cn.com.solbevel.java.rules.flags;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 一段路径上对污点标签的增减。任意一串增减操作对集合 S 的效果都是 (S - minus) + plus，
 * 所以这里只保存互不相交的 plus 与 minus 两个集合，操作序列为先加后减。
 */
public final class TaintFlagTransformation implements TaintFlagTransformer, Serializable {

    public enum Operator {
        PLUS, MINUS
    }

    /**
     * Only getSequence creates these, one for each flag.
     */
    public static final class Op implements Serializable {
        private final Operator operator;
        private final TaintFlag flag;

        private Op(Operator operator, TaintFlag flag) {
            this.operator = operator;
            this.flag = flag;
        }

        public Operator getOperator() {
            return operator;
        }

        public TaintFlag getFlag() {
            return flag;
        }
    }

    /**
     * Shared no-change value; every factory returns this same instance for an empty result.
     */
    public static final TaintFlagTransformation NOOP_SEQUENCE =
            new TaintFlagTransformation(TaintFlagSet.EMPTY_SET, TaintFlagSet.EMPTY_SET);

    private final TaintFlagSet plus;
    private final TaintFlagSet minus;

    /**
     * Private, so instances come only through create, and the factories keep plus and minus
     * disjoint whenever their inputs are.
     */
    private TaintFlagTransformation(TaintFlagSet plus, TaintFlagSet minus) {
        this.plus = ImmutableTaintFlagSet.getImmutableTaintFlagSet(plus);
        this.minus = ImmutableTaintFlagSet.getImmutableTaintFlagSet(minus);
    }

    /**
     * 先加入 plus 再去掉 minus
     */
    public static TaintFlagTransformation mk(TaintFlagSet plus, TaintFlagSet minus) {
        return mk(plus, NOOP_SEQUENCE, minus);
    }

    /**
     * 先加入 plus，再做 middle，最后去掉 minus
     */
    public static TaintFlagTransformation mk(TaintFlagSet plus, TaintFlagTransformation middle, TaintFlagSet minus) {
        TaintFlagSet p = new TaintFlagSet();
        TaintFlagSet m = new TaintFlagSet();
        if (plus != null) {
            p.addAll(plus);
        }
        // Flags that middle removes are dropped from plus before middle's own additions go in, and
        // middle.plus is taken out of m, so the later step always wins and p and m stay disjoint.
        p.removeAll(middle.minus);
        p.addAll(middle.plus);
        m.addAll(middle.minus);
        m.removeAll(middle.plus);
        if (minus != null) {
            // minus is applied last, so it overrides both plus and middle: a flag in both plus and
            // minus ends up only in m.
            p.removeAll(minus);
            m.addAll(minus);
        }
        return create(p, m);
    }

    /**
     * 先做 first 再做 second
     */
    public static TaintFlagTransformation mk(TaintFlagTransformation first, TaintFlagTransformation second) {
        if (first.isNoop()) {
            return second;
        }
        if (second.isNoop()) {
            return first;
        }
        // Example: first = +{a} -{b} and second = +{b} -{a,c} give p = {a}-{a,c}+{b} = {b} and m =
        // {b}-{b}+{a,c} = {a,c}; applied to {c}, both the two steps and the composite give {b}.
        TaintFlagSet p = new TaintFlagSet(first.plus);
        p.removeAll(second.minus);
        p.addAll(second.plus);
        TaintFlagSet m = new TaintFlagSet(first.minus);
        m.removeAll(second.plus);
        m.addAll(second.minus);
        return create(p, m);
    }

    private static TaintFlagTransformation create(TaintFlagSet p, TaintFlagSet m) {
        if (p.isEmpty() && m.isEmpty()) {
            return NOOP_SEQUENCE;
        }
        return new TaintFlagTransformation(p, m);
    }

    private boolean isNoop() {
        return plus.isEmpty() && minus.isEmpty();
    }

    /**
     * 按顺序排列的操作：先是所有加入，再是所有去掉
     */
    public List<Op> getSequence() {
        if (isNoop()) {
            return Collections.emptyList();
        }
        // Both sets iterate in sorted flag order, so equal transformations always give the same
        // list.
        List<Op> sequence = new ArrayList<>(plus.size() + minus.size());
        for (TaintFlag flag : plus) {
            sequence.add(new Op(Operator.PLUS, flag));
        }
        for (TaintFlag flag : minus) {
            sequence.add(new Op(Operator.MINUS, flag));
        }
        return sequence;
    }

    @Override
    public void transformFlags(TaintFlagSet flags) {
        // Adding before removing follows the stated order; because plus and minus are disjoint,
        // the order does not change the result.
        flags.addAll(plus);
        flags.removeAll(minus);
    }

    @Override
    public TaintFlagSet getPlusFlags() {
        return plus;
    }

    @Override
    public TaintFlagSet getMinusFlags() {
        return minus;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TaintFlagTransformation)) {
            return false;
        }
        TaintFlagTransformation other = (TaintFlagTransformation) obj;
        // Compared by set contents, so transformations built along different paths but with the
        // same net effect are equal.
        return plus.equals(other.plus) && minus.equals(other.minus);
    }

    @Override
    public int hashCode() {
        return 31 * plus.hashCode() + minus.hashCode();
    }

    @Override
    public String toString() {
        return "+" + plus + " -" + minus;
    }
}
