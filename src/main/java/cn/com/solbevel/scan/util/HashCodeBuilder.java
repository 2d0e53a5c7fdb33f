/*
 * Builds a hash code step by step: each add multiplies the running value by the fixed multiplier,
 * then adds the new value's hash from SCAUtil.hashCodeOrZero. Every primitive overload turns its
 * value into an int and goes through add(Object). Arrays and collections go through the same path,
 * so values added in a different order give a different result. Call build() after the last add to
 * read the value.
 */
package cn.com.solbevel.scan.util;

import cn.com.solbevel.messaging.MessageManager;

import java.util.Arrays;
import java.util.Collection;

public class HashCodeBuilder {
    private int hashCode;
    private final int multiplier;


    public HashCodeBuilder(int initialHashCode, int primeMultiplier) {
        this.hashCode = initialHashCode;
        this.multiplier = primeMultiplier;
    }


    public HashCodeBuilder add(Object o) {
        // With start 17 and multiplier 31, adding a value whose hash is 5 gives 17*31+5 = 532; int
        // overflow wraps silently.
        hashCode *= multiplier;
        hashCode += SCAUtil.hashCodeOrZero(o);
        return this;
    }
    public HashCodeBuilder add(boolean b) {
        add(b ? 1 : 0);
        return this;
    }


    public HashCodeBuilder add(int i) {
        // The cast boxes the int so the call goes to add(Object) and does not recurse into
        // add(int).
        add((Integer) i);
        return this;
    }


    public HashCodeBuilder add(byte b) {
        add((int)b);
        return this;
    }


    public HashCodeBuilder add(char c) {
        add((int)c);
        return this;
    }


    public HashCodeBuilder add(short s) {
        add((int)s);
        return this;
    }


    public HashCodeBuilder add(long l) {
        // Folds the high 32 bits into the low 32 bits, which is the same value Long.hashCode
        // gives.
        add((int)(l ^ (l >>> 32)));
        return this;
    }


    public HashCodeBuilder add(float f) {
        add(Float.floatToIntBits(f));
        return this;
    }


    public HashCodeBuilder add(double d) {
        add(Double.doubleToLongBits(d));
        return this;
    }
    public <T> HashCodeBuilder add(T[] arr) {
        // The whole array adds one step, using Arrays.hashCode, which gives 0 for a null array.
        this.add(Arrays.hashCode(arr));
        return this;
    }
    public <T> HashCodeBuilder add(Collection<T> coll) {
        // A null collection leaves the hash unchanged; otherwise each element adds one step, in
        // iteration order.
        if (coll != null) {
            for (T elem : coll) {
                this.add(elem);
            }
            return this;
        } else {
            return this;
        }
    }

    public int build() {
        return hashCode;
    }

    @Override
    public int hashCode() {
        // The builder's own hash logs an internal warning and uses the identity hash; build()
        // returns the accumulated value.
        MessageManager.warnInternal(20641, new Object[0]);
        return super.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        HashCodeBuilder other = (HashCodeBuilder) obj;
        if (hashCode != other.hashCode) {
            return false;
        }
        if (multiplier != other.multiplier) {
            return false;
        }
        return true;
    }
}
