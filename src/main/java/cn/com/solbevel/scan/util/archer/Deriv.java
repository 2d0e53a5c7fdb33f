/*
 * Immutable pairing of a variable number with a linear function.
 */
package cn.com.solbevel.scan.util.archer;

/**
 * A linear function, func, of the variable numbered var.
 */
public final class Deriv extends Expr {
    public final int var;
    public final Linear func;

    public Deriv(int var, Linear func) {
        this.var = var;
        this.func = func;
    }

    public String toString() {
        // Variable 3 prints as func written over "v3".
        return func.toString("v" + var);
    }
}
