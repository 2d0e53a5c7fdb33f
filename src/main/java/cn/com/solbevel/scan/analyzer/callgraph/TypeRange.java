/*
 * Describes a value's possible run-time type as a Type plus a must flag, with ANY and UNKNOWN as
 * the shared top and bottom of the lattice. Equality, hashing and printing all use both parts, so
 * a must range and a may range over the same type are different values.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.io.Serializable;

/**
 * A run-time type a value can have. A MUST range is exactly its type (an allocation); otherwise
 * the value may have the type or any of its subtypes (a declared type).
 */
public final class TypeRange implements Serializable {

    /** Top of the reaching-type lattice: any type at all. */
    public static final TypeRange ANY = new TypeRange(Type.ANY, false);
    /** Bottom of the reaching-type lattice: no type is known. */
    public static final TypeRange UNKNOWN = new TypeRange(Type.UNKNOWN, false);

    private final Type type;
    private final boolean must;

    /**
     * Single-argument constructors always make a must range.
     */
    public TypeRange(Type type) {
        this(type, true);
    }

    public TypeRange(TypeMeta typeMeta) {
        this(Type.get(typeMeta), true);
    }

    public TypeRange(Type type, boolean must) {
        this.type = type;
        this.must = must;
    }

    public Type getType() {
        return type;
    }

    public TypeMeta getTypeMeta() {
        return type == null ? null : type.getTypeMeta();
    }

    public boolean isMust() {
        return must;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TypeRange)) {
            return false;
        }
        TypeRange other = (TypeRange) obj;
        return must == other.must && (type == null ? other.type == null : type.equals(other.type));
    }

    @Override
    public int hashCode() {
        // Doubling the type hash and adding the flag keeps the two ranges of one type apart: a
        // type hash of 7 gives 15 for must and 14 otherwise.
        return (type == null ? 0 : type.hashCode()) * 2 + (must ? 1 : 0);
    }

    @Override
    public String toString() {
        // Prints "<=" before the type of a may range and nothing before a must range.
        return (must ? "" : "<=") + type;
    }
}
