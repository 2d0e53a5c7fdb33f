/*
 * Descriptors of the shadow fields that constraints attach to a base name (size, offset, strlen,
 * isnull, value and others), each with a bit width and two sign flags. The mk factories pass every
 * new object through a shared Canonicalizer, and readResolve does the same after deserialization,
 * which is why equals and hashCode cover all four data fields. The Storage and Value subclasses
 * are built with new instead, and Value takes its width and sign from a Type and names itself by
 * the bare base.
 */
package cn.com.solbevel.scan.analyzer.constraints;

import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.util.Canonicalizer;
import cn.com.solbevel.scan.util.HashCodeBuilder;

import java.io.Serializable;

import org.apache.commons.lang3.tuple.Triple;

public class ShadowField implements Comparable<ShadowField>, Serializable {
    // Underlying data
    public final String name;
    public final int width;
    public final boolean signed;
    /**
     * Sign used when reporting, kept apart from signed: OFFSET, for example, is signed but reports
     * as unsigned.
     */
    public final boolean reportAsSigned;

    private static Canonicalizer<ShadowField> canonicalizer = new Canonicalizer<ShadowField>();
    /**
     * The three-argument form reports with the same sign it computes with.
     */
    private ShadowField(String name, int width, boolean signed) {
        this(name, width, signed, signed);
    }
    private ShadowField(String name, int width, boolean signed, boolean reportAsSigned) {
        this.name = name;
        this.width = width;
        this.signed = signed;
        this.reportAsSigned = reportAsSigned;
    }
    public static ShadowField mk(String name, int width, boolean signed) {
        return canonicalizer.get(new ShadowField(name, width, signed));
    }
    public static ShadowField mk(String name, int width, boolean signed, boolean reportAsSigned) {
        return canonicalizer.get(new ShadowField(name, width, signed, reportAsSigned));
    }

    /**
     * Builds exactly as the four-argument mk does; OFFSET is the only field here created through
     * it.
     */
    public static ShadowField mkoffset(String name, int width, boolean signed, boolean reportAsSigned) {
        return canonicalizer.get(new ShadowField(name, width, signed, reportAsSigned));
    }

    /**
     * Java serialization calls this on read, swapping the deserialized object for the
     * canonicalizer's result just as mk does for new objects.
     */
    private Object readResolve() {
        return canonicalizer.get(this);
    }
    /**
     * Both flags take the type's signedness, matching what Value(Type) would build, e.g. a signed
     * 32-bit primitive gives (32, true, true).
     */
    public static Triple<Integer,Boolean,Boolean> getTypeMatrix(Type type) {
        return Triple.of(Value.getBitLength(type), Value.isSigned(type), Value.isSigned(type));
    }
    public Triple<Integer,Boolean,Boolean> getTypeMatrix() {
        return Triple.of(width, signed, reportAsSigned);
    }
    // Name of this field qualified by the given base
    public String getName(String base) {
        // With base "p", SIZE gives "p.size"; Value overrides this to return the base alone.
        return base + "." + name;
    }
    @Override
    public String toString() {
        return name;
    }
    @Override
    public int compareTo(ShadowField other) {
        // Orders by name alone, so fields that differ only in width or sign compare as 0 here even
        // though equals tells them apart.
        return name.compareTo(other.name);
    }

    /**
     * Leaves out reportAsSigned and prints nothing for an unsigned field.
     */
    public String toDebugString() {
        StringBuilder buf = new StringBuilder();
        buf.append("{").append(name);
        buf.append(", width=").append(width);
        if (signed) {
            buf.append(", signed");
        }
        buf.append("}");
        return buf.toString();
    }

    // Overriding for the sake of canonicalizer:
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a Value never equals a plain ShadowField holding the
        // same data.
        if (o == null || getClass() != o.getClass()) return false;

        ShadowField that = (ShadowField) o;
        if (!name.equals(that.name)) return false;
        if (width != that.width) return false;
        if (signed != that.signed) return false;
        if (reportAsSigned != that.reportAsSigned) return false;
        return true;
    }
    @Override
    public int hashCode() {
        final HashCodeBuilder builder = new HashCodeBuilder(31, 23);
        builder.add(name);
        builder.add(width);
        builder.add(signed);
        builder.add(reportAsSigned);
        return builder.build();
    }

    // The field storing the size of a resource.
    public static final ShadowField SIZE = ShadowField.mk("size", 19, false, false);

    // The field storing a pointer's buffer offset.
    public static final ShadowField OFFSET = ShadowField.mkoffset("offset", 19, true, false);

    public static final ShadowField STRLEN = ShadowField.mk("strlen", 19, true, false);

    /**
     * One-bit flag field.
     */
    public static final ShadowField ISNULL = ShadowField.mk("isnull", 1, true, false);

    // The field storing the value of a variable. Uses a 32-bit field.
    public static final ShadowField VALUE = ShadowField.mk("value", 32, true, false);
    public static final ShadowField UNBOUNDED = ShadowField.mk("unbounded", 32, true, false);

    public static class Storage extends ShadowField {
        /**
         * The id goes into the name, so 3 gives "storage[3]", and is also kept in storageSize;
         * every Storage is 19 bits and unsigned.
         */
        public Storage(int idno) {
            super("storage[" + idno + "]", 19, false);
            this.storageSize = idno;
        }
        public final int storageSize;
    }
    public static class Value extends ShadowField {
        public Value(int width, boolean signed) {
            super("value", width, signed);
        }
        public Value(Type type) {
            super("value", getBitLength(type), isSigned(type));
        }
        @Override
        public String getName(String base) {
            return base;
        }
        /**
         * Null counts as unsigned; after outer typedefs are stripped, only a primitive whose
         * definition is signed counts as signed.
         */
        public static boolean isSigned(Type t) {
            if (t == null) {
                return false;
            }
            t = t.unwrapOuterTypedefs();
            if (t instanceof Type.Primitive && ((Type.Primitive)t).getDef().isSigned()) {
                return true;
            }
            return false;
        }
        public static int getBitLength(Type t) {
            t = t.unwrapOuterTypedefs();
            // Any non-primitive type takes the width of INT.
            if (!(t instanceof Type.Primitive)) {
                return Type.INT.getBitWidth();
            }
            PrimitiveType pt = ((Type.Primitive)t).getDef();
            int width = Type.getPrimitiveTypeWidth(pt);
            // A negative width from getPrimitiveTypeWidth is used by its magnitude, so -8 becomes
            // 8.
            if (width < 0) {
                width = -width;
            }
            assert (width > 0) : "Type: " + pt + ", Width = " + width;
            return width;
        }
    }
}
