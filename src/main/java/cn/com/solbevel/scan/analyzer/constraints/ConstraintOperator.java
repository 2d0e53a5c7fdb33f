/*
 * Six comparison operators for constraints, each printing as its symbol. getInverse gives the
 * logical negation (LT becomes GTE, EQ becomes NEQ), while getOpposite gives the operator that
 * holds once the two operands are swapped (LT becomes GT, while EQ and NEQ stay the same).
 */
package cn.com.solbevel.scan.analyzer.constraints;

public enum ConstraintOperator {
    LT("<"),
    GT(">"),
    LTE("<="),
    GTE(">="),
    EQ("=="),
    NEQ("!=");

    private final String stringRep;
    private ConstraintOperator(String stringRep) {
        this.stringRep = stringRep;
    }

    @Override
    public String toString() {
        return stringRep;
    }

    public ConstraintOperator getInverse() {
        if (this == LT) {
            return GTE;
        }
        if (this == LTE) {
            return GT;
        }
        if (this == GT) {
            return LTE;
        }
        if (this == GTE) {
            return LT;
        }
        if (this == EQ) {
            return NEQ;
        }
        if (this == NEQ) {
            return EQ;
        }
        // Reached by none of the six constants; the null return only matters when assertions are
        // disabled.
        assert false;
        return null;
    }

    public ConstraintOperator getOpposite() {
        if (this == LT) {
            return GT;
        }
        if (this == LTE) {
            return GTE;
        }
        if (this == GT) {
            return LT;
        }
        if (this == GTE) {
            return LTE;
        }
        if (this == EQ) {
            return EQ;
        }
        if (this == NEQ) {
            return NEQ;
        }
        assert false;
        return null;
    }

    /**
     * True for the four ordering operators only; EQ and NEQ give false.
     */
    public boolean isInequality() {
        if (this == LT || this == GT || this == LTE || this == GTE) {
            return true;
        }
        return false;
    }
}
