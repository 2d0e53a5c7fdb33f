/*
 * A function that takes three parameters and returns one result.
 */
package cn.com.solbevel.scan.util;

public interface Func3<P0, P1, P2, R> {
    R apply(P0 parameter0, P1 parameter1, P2 parameter2);
}
