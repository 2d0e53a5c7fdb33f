package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.scan.util.Canonicalizer;

/**
 * Reason accrued via a rule which is otherwise not qualitatively differentiated in the taint data structures.
 */
public class RuleReason<R extends SKYRule> extends Reason<R> {

    /**
     * Instances are canonicalized, so equal reasons share one object.
     */
    public static <R extends SKYRule> RuleReason<R> mk(R rule) {
        return CANON.get(new RuleReason<R>(rule));
    }

    private RuleReason(R rule) {
        super(rule);
    }

    @Override
    public String toString() {
        return "Rule " + rule.getRuleID();
    }

    @SuppressWarnings("UnusedDeclaration") // called by Java serialization
    private Object readResolve() {
        // Maps a deserialized copy back onto the canonical instance, keeping the sharing across
        // serialization.
        return CANON.get(this);
    }

    private static final Canonicalizer<RuleReason<? extends SKYRule>> CANON = new Canonicalizer<>();
}
