/*
 * Describes the unit an analysed size is counted in: a fixed byte count, an unresolved character
 * kind (symbolicType), an optional SSA variable, or unknown. The constructors fold character kinds
 * into concrete byte sizes where the backend allows. Shared constants cover common units, and
 * multiply() scales a plain byte unit, falling back to UNKNOWN otherwise. Instances are immutable,
 * and equals/hashCode compare all four fields so units can serve as map keys.
 */
package cn.com.solbevel.scan.analyzer.util;

import cn.com.solbevel.scan.analyzer.preproc.SSAVar;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Type;

public class SizeUnit {
    public SizeUnit(Type.Primitive primitiveType) {
        // Non-primitive types give an unknown unit. Primitives use their bit width in whole bytes,
        // so a 16-bit type becomes 2.
        if (!primitiveType.isPrimitive()) {
            this.unknown = true;
            this.symbolicType = 0;
            this.bytes = 0;
            this.unitVar = null;
        }
        else {
            this.unknown = false;
            this.symbolicType = 0;
            this.bytes = primitiveType.getBitWidth() / 8;
            this.unitVar = null;
        }
    }

    public SizeUnit(int bytes, SSAVar unitVar) {
        this(false, 0, bytes, unitVar);
    }

    private SizeUnit(boolean unknown, int symbolicType, int bytes, SSAVar unitVar) {
        this.unknown = unknown;

        // The order of these checks matters. TCHAR falls through to WCHAR when the backend defines
        // no TCHAR type, and WCHAR and CHAR then become plain byte counts with symbolicType 0.
        // Only a TCHAR with a backend type keeps symbolicType 3, with bytes set to that type's
        // storage size.
        if (symbolicType == SYMBOLIC_TCHAR) {
            if (NameTable.getBACKEND().getTCHARType() == null) {
                symbolicType = SYMBOLIC_WCHAR;
            }
            else {
                bytes = NameTable.getBACKEND().getTCHARType().getStorageSize();
            }
        }

        if (symbolicType == SYMBOLIC_WCHAR) {
            symbolicType = 0;
            bytes = Type.WCHAR.getStorageSize();
        }
        if (symbolicType == SYMBOLIC_CHAR) {
            symbolicType = 0;
            bytes = Type.CHAR.getStorageSize();
        }
        this.symbolicType = symbolicType;
        this.bytes = bytes;
        this.unitVar = unitVar;
    }

    @Override
    public String toString() {
        if (unknown) {
            return "<unknown>";
        }
        else {
            return "{bytes = " + bytes + ", symbolic = " + symbolicType + "}";
        }
    }

    /**
     * Example: DEFAULT (1 byte) multiplied by 8 gives a new 8-byte unit. An n of 1 returns this
     * unchanged. Any unknown, still-symbolic or variable-based unit multiplied by any other n
     * becomes UNKNOWN.
     */
    public SizeUnit multiply(int n) {
        if (n == 1) {
            return this;
        }
        else if (!unknown && (symbolicType == 0) && (unitVar == null)) {
            return new SizeUnit(false, 0, bytes * n, null);
        }
        else {
            // We can handle unit var too -- just have to track it separately.
            // But skip for now.
            return UNKNOWN;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SizeUnit)) {
            return false;
        }

        SizeUnit sizeUnit = (SizeUnit) o;

        if (symbolicType != sizeUnit.symbolicType) {
            return false;
        }
        if (bytes != sizeUnit.bytes) {
            return false;
        }
        if (unknown != sizeUnit.unknown) {
            return false;
        }
        if (unitVar != null ? !unitVar.equals(sizeUnit.unitVar) : sizeUnit.unitVar != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = (unknown ? 1 : 0);
        result = 29 * result + symbolicType;
        result = 29 * result + bytes;
        result = 29 * result + (unitVar != null ? unitVar.hashCode() : 0);
        return result;
    }

    public static final SizeUnit UNKNOWN = new SizeUnit(true,
            0, 0, null);
    public static final SizeUnit DEFAULT = new SizeUnit(false,
            0, 1, null);
    public static final SizeUnit CHAR = new SizeUnit(false,
            1, 0, null);
    public static final SizeUnit WCHAR = new SizeUnit(false,
            2, 0, null);
    /**
     * This is built when the class loads, so the backend name table is consulted at that point to
     * size TCHAR.
     */
    public static final SizeUnit TCHAR = new SizeUnit(false,
            3, 0, null);
    public static final SizeUnit MBCHAR = new SizeUnit(false,
    		4, 0, null);
    public static final SizeUnit SHORT = new SizeUnit(Type.SHORT);
    public static final SizeUnit INT = new SizeUnit(Type.INT);
    public static final SizeUnit LONG_LONG = new SizeUnit(Type.LONGLONG);
    public static final SizeUnit FLOAT = new SizeUnit(Type.FLOAT);
    public static final SizeUnit DOUBLE = new SizeUnit(Type.DOUBLE);
    public static final SizeUnit LONG_DOUBLE = new SizeUnit(Type.LONGDOUBLE);
    /**
     * Pointer-sized units are the very same object as INT.
     */
    public static final SizeUnit PTR_T = INT;

    public final boolean unknown;
    public final int symbolicType;
    public final int bytes;
    public final SSAVar unitVar;

    //symbolic types:
    private static final int SYMBOLIC_CHAR = 1;                 // sizeof(CHAR) = 1 (for convenience we use bytes=0)
    private static final int SYMBOLIC_WCHAR = 2;                // sizeof(WCHAR) = sizeof TARGET wchar_t
    private static final int SYMBOLIC_TCHAR = 3;                // sizeof(TCHAR) = sizeof Windows tchar
}
