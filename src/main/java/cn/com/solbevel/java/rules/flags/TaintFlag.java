/*
 * A value type for a taint flag: equality, hashing, ordering and the printed form all come from
 * the name alone.
 */
package cn.com.solbevel.java.rules.flags;

import java.io.Serializable;

/**
 * 污点标签，以名称区分
 */
public class TaintFlag implements Serializable, Comparable<TaintFlag> {

    private final String name;

    public TaintFlag(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(TaintFlag o) {
        // Orders alphabetically by name; a null name throws here, and also in equals and hashCode.
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TaintFlag && name.equals(((TaintFlag) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
