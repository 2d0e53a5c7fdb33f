/*
 * Holds an assignment as a target location (lhs) and a value expression (rhs), plus three boolean
 * flags for the increment and decrement forms. All three flags default to false and are set
 * independently. Going by their own comments, isPre and isIncr only carry meaning when isIncrDecr
 * is true, but nothing here enforces that.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRLocation;

/**
 * Assignment statement.
 */
public class IRAssignmentData extends IRNodeData {
    private IRLocation lhs;
    private IRExpression rhs;

    /**
     * Whether this assignment represents a number increment or decrement.
     */
    private boolean isIncrDecr;

    /**
     * Whether the increment or decrement is a prefix one.
     */
    private boolean isPre;

    /**
     * True for an increment and false for a decrement; like isPre, nothing resets it when
     * isIncrDecr is false.
     */
    private boolean isIncr;

    public IRLocation getLhs() {
        return lhs;
    }

    public void setLhs(IRLocation lhs) {
        this.lhs = lhs;
    }

    public IRExpression getRhs() {
        return rhs;
    }

    public void setRhs(IRExpression rhs) {
        this.rhs = rhs;
    }

    public boolean isIncrDecr() {
        return isIncrDecr;
    }

    public void setIncrDecr(boolean incrDecr) {
        isIncrDecr = incrDecr;
    }

    public boolean isPre() {
        return isPre;
    }

    public void setPre(boolean pre) {
        isPre = pre;
    }

    public boolean isIncr() {
        return isIncr;
    }

    public void setIncr(boolean incr) {
        isIncr = incr;
    }
}
