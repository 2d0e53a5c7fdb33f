package cn.com.solbevel.scan.util.archer;

/**
 * An expression, such as '2', 'x', etc.
 */
public abstract class Expr {
}
