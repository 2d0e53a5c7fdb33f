/*
 * Creates the cache references used by the ref classes. The first call sets useWeakRef to true and
 * nothing here resets it, so every call returns a WeakReference, which lets the referent be
 * collected once no strong reference remains.
 */
package cn.com.solbevel.scan.ir.util.memory;

import cn.com.solbevel.scan.ir.nodes.IRNode;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public class ReferenceFactory {

    private static boolean initialized = false;
    private static boolean useWeakRef = false;

    public static <T> Reference<T> createReference(T obj) {
        if (!initialized) {
            useWeakRef = true;
            initialized = true;
        }
        if (useWeakRef) {
            return new WeakReference<T>(obj);
        } else {
            if (obj instanceof IRNode) {
                return new WeakReference<T>(obj);
            } else {
                return new SoftReference<T>(obj);
            }
        }
    }
}
