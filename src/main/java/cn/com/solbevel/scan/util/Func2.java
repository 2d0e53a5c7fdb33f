/*
 * A function that takes two parameters and returns one result.
 */
package cn.com.solbevel.scan.util;

public interface Func2<P1, P2, R> {
    R apply(P1 parameter1, P2 parameter2);
}
