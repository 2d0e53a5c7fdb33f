/*
 * Three-valued logic on three singleton instances compared by identity: NO decides and, YES
 * decides or, MAYBE remains unless the other operand settles the result, and not swaps YES and NO.
 */
package cn.com.solbevel.util;

public final class TriState {

    public static final TriState YES = new TriState();
    public static final TriState NO = new TriState();
    public static final TriState MAYBE = new TriState();

    /**
     * The private constructor makes the three constants the only instances, which is what makes ==
     * comparisons correct.
     */
    private TriState() {}

    public static TriState fromBoolean(boolean b) {
        return b ? YES : NO;
    }

    public TriState and(TriState with) {
        if (this == NO) {
            return NO;
        } else if (this == MAYBE) {
            return (with == NO ? NO : MAYBE);
        } else {
            return with;
        }
    }

    public TriState or(TriState with) {
        if (this == YES) {
            return YES;
        } else if (this == MAYBE) {
            return (with == YES ? YES : MAYBE);
        } else {
            return with;
        }
    }

    public TriState not() {
        return (this == YES ? NO : (this == MAYBE ? MAYBE : YES));
    }

    @Override
    public String toString() {
        return this == YES ? "YES" : (this == MAYBE ? "MAYBE" : "NO");
    }

}
