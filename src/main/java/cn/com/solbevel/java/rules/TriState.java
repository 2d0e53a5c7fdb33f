/*
 * Implements three-valued logic with YES, NO and MAYBE, compared by reference. In and, NO
 * dominates; in or, YES dominates; otherwise MAYBE wins. This class is separate from the
 * cn.com.solbevel.util.TriState that the evaluator imports.
 */
package cn.com.solbevel.java.rules;

public class TriState {

    private static TriState YES = new TriState();
    private static TriState NO = new TriState();
    private static TriState MAYBE = new TriState();


    public static TriState fromBoolean(boolean b) {
        return b ? YES : NO;
    }

    public TriState and(TriState with) {
        if (this == NO) { return NO; }
        // For example, MAYBE and YES gives MAYBE, while MAYBE and NO gives NO.
        if (this == MAYBE) { return with == NO ? NO : MAYBE; }
        return with;
    }

    public TriState or(TriState with) {
        if (this == YES) { return YES; }
        if (this == MAYBE) { return with == YES ? YES : MAYBE; }
        return with;
    }

    public TriState not() {
       return this == MAYBE ? MAYBE : this == YES ? NO : YES;
    }

    @Override
    public String toString() {
        return this == MAYBE ? "MAYBE" : this == YES ? "YES" : "NO";
    }

    public static TriState getYES() {
        return YES;
    }

    /**
     * Values are compared with ==, so results obtained before a setter swaps an instance stop
     * matching the new one.
     */
    public static void setYES(TriState yes) {
        YES = yes;
    }

    public static TriState getNO() {
        return NO;
    }

    public static void setNO(TriState no) {
        NO = no;
    }

    public static TriState getMAYBE() {
        return MAYBE;
    }

    public static void setMAYBE(TriState maybe) {
        MAYBE = maybe;
    }
}
