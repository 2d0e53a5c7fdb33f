/*
 * Static helpers that classify and size types after stripping outer typedefs. They give the
 * element size of pointer and array types and map integer and floating types to their primitive
 * definitions. The is* checks are built on the get* lookups, which compare against fixed type
 * tables that are also exposed to callers.
 */
package cn.com.solbevel.scan.analyzer.util;

import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.util.Util;

public class SizeUtil {

    public static int getElementSize(Type type) {
        if(type == null) {
            return 0;
        }
        // Typedefs are removed first, so a typedef of a pointer is sized like the pointer itself.
        type = type.unwrapOuterTypedefs();

        if (type instanceof Type.Pointer) {
            Type.Pointer pointer = (Type.Pointer)Util.cast(type);
            int size = pointer.getTarget().getStorageSize();
            // A negative storage size is reported as 0, the same value returned for null and for
            // types that are neither pointer nor array.
            return size < 0 ? 0 : size;
        }
        else if (type instanceof Type.Array) {
            Type.Array array = (Type.Array)Util.cast(type);
            int size = array.getElement().getStorageSize();
            return size < 0 ? 0 : size;
        }
        else {
            assert false : "type = " + type;
            return 0;
        }
    }

    private static final Type[] INTEGER_TYPES = new Type[] {
            Type.BYTE, Type.CHAR, Type.UCHAR,
            Type.SHORT, Type.USHORT,
            Type.INT, Type.UINT, Type.LONG, Type.ULONG,
            Type.LONGLONG, Type.ULONGLONG,
            Type.SIZET
    };

    public static PrimitiveType getIntegerType(Type type) {
        if(type == null) {
            return null;
        }

        type = type.unwrapOuterTypedefs();

        for (Type t : INTEGER_TYPES) {
            // Matching uses equals against each table entry, so an unwrapped typedef equal to an
            // entry returns its primitive definition; anything else yields null.
            if (t.equals(type)) {
                return ((Type.Primitive)type).getDef();
            }
        }
        return null;
    }

    private static final Type[] FLOAT_TYPES = new Type[] {
            Type.FLOAT, Type.DOUBLE, Type.LONGDOUBLE
    };

    public static PrimitiveType getFloatType(Type type) {
        if(type == null) {
            return null;
        }

        type = type.unwrapOuterTypedefs();

        for (Type t : FLOAT_TYPES) {
            if (t.equals(type)) {
                return ((Type.Primitive)type).getDef();
            }
        }
        return null;
    }

    public static boolean isIntegerType(Type type) {
        if (getIntegerType(type) != null)
            return true;
        else
            return false;
    }

    public static boolean isFloatType(Type type) {
        if (getFloatType(type) != null)
            return true;
        else
            return false;
    }

    public static Type[] getIntegerTypes() {
        return INTEGER_TYPES;
    }

    public static Type[] getFloatTypes() {
        return FLOAT_TYPES;
    }
}
