package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.parse.ir.SourceLocation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import static cn.com.solbevel.util.Util.cast;
import static cn.com.solbevel.util.Util.compare;

/**
 * A rule which participated in propagating a taint.
 */
@SuppressWarnings("StaticMethodOnlyUsedInOneClass")
public abstract class Reason<R extends SKYRule> implements Serializable, Comparable<Reason<?>> {

    protected final R rule;

    /**
     * Every Reason must have a rule; null is rejected immediately.
     */
    protected Reason(R rule) {
        if (rule == null) {
            throw new NullPointerException("Reason with no rule");
        } else {
            this.rule = rule;
        }
    }

    @Override
    public abstract String toString();

    public R getRule() {
        return rule;
    }

    // object-level compare
    public int compareClassTo(Reason<R> o) {
        return compareClasses(this.getClass(), o.getClass());
    }

    // class-level compare
    private static int compareClasses(Class<? extends Reason> c1, Class<? extends Reason> c2) {
        int i1 = PREFERRED_CLASSES.indexOf(c1);
        int i2 = PREFERRED_CLASSES.indexOf(c2);

        if (i1 == -1) {
            throw new IllegalArgumentException("Unknown reason type " + c1);
        } else if (i2 == -1) {
            throw new IllegalArgumentException("Unknown reason type " + c2);
        } else if (i1 != i2) {
            return (i1 < i2) ? -1 : 1;
        } else {
            return 0;
        }
    }

    /**
     * Equality uses only class and rule, so subclasses holding more state must override it.
     */
    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Reason<R> reason = cast(o);

        if (!rule.equals(reason.rule)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return rule.hashCode();
    }

    /**
     * Extract SourceLocations to aid in path identification.
     * <p>
     * For implementing Reason classes: if your Reason is backed by a Rule with more detailed Reasons,
     * call collectSourceLocations(...) on all of those Rule's Reasons in your own collectSourceLocations(...).
     * Include your backing Rule first.
     *
     * @param destination Collection for gathered SourceLocations
     */
    public void collectSourceLocations(Collection<SourceLocation> destination) {
    }

    /**
     * Orders by class name, then by rule. This is independent of the PREFERRED_CLASSES order used
     * by compareClassTo.
     */
    @Override
    public int compareTo(@NotNull Reason<?> o) {
        if (this == o) return 0;

        int cmp;

        cmp = compare(this.getClass().getName(), o.getClass().getName(), 1);
        if (cmp != 0) return cmp;

        cmp = compare(this.rule, o.rule, 1);
        if (cmp != 0) return cmp;

        return 0;
    }

    /**
     * Earlier entries are preferred. Every Reason subclass compared through compareClassTo must be
     * listed here.
     */
    private static final List<Class<? extends Reason>> PREFERRED_CLASSES = Arrays.<Class<? extends Reason>>asList(
            LabelReason.class,
            RuleReason.class
    );
}
