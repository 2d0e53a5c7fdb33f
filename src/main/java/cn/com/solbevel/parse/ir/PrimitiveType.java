/*
 * Lists the primitive types of the IR: C-style integer, character and floating-point types, plus
 * further constants such as VARCHAR2, BLOB, ROWID and CURSOR. Each constant carries a display
 * name, and four switch-based predicates sort constants by signedness, floating point, numeric
 * kind and character kind. A static table maps exact source spellings back to constants, so
 * getBySourceCodeName can turn a parsed type name into a constant.
 */
package cn.com.solbevel.parse.ir;

import java.util.HashMap;
import java.util.Map;

public enum PrimitiveType {
    EMPTY,

    INT, SHORT, LONG, INT128("__int128"), BYTE, CHAR, CHAR16("char16_t"),CHAR32("char32_t"),WCHAR("wchar_t"),
    BOOLEAN, DOUBLE, FLOAT, FLOAT128("__float128"),HALF,VOID, NULL,VARCHAR,VARCHAR2,NUMBER,NATURAL,REAL,DATE,BINARY_INTEGER,

    LONGLONG("long long"),
    UCHAR("unsigned char"),
    UCHAR16("unsigned char16_t"),
    UCHAR32("unsigned char32_t"),
    UWCHAR("unsigned wchar_t"),
    USHORT("unsigned short"),
    UINT("unsigned int"),
    ULONG("unsigned long"),
    ULONGLONG("unsigned long long"),
    UINT128("__uint128_t"),

    LONGDOUBLE("long double"),

    PTR_TYPE("ptr_t"),
    SIZE_TYPE("size_t"),
    RAW,LONG_RAW,DECIMAL,BLOB,CLOB,NCLOB,BFILE,LONG_CHAR,NCHAR,NVARCHAR2,TIMESTAMP,INTERVAL_YEAR,INTERVAL_DAY,ROWID,UROWID,CURSOR
    ;

    /**
     * Spelling used when the type is shown, fixed once per constant by the constructor; for
     * example, ULONGLONG gives "unsigned long long" and BINARY_INTEGER gives "binary_integer".
     */
    private final String displayName;
    // Without an explicit display name the lower-cased constant name is used
    private PrimitiveType(String displayName) {
        this.displayName = displayName != null ? displayName : name().toLowerCase();
    }

    private PrimitiveType() {
        this(null);
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Only the nine unsigned integer and character constants, plus PTR_TYPE and SIZE_TYPE, answer
     * false. Every other constant falls to the default and answers true, including VOID, BOOLEAN
     * and VARCHAR.
     */
    public boolean isSigned() {
        switch(this) {
            case UCHAR:
            case UCHAR16:
            case UCHAR32:
            case UWCHAR:
            case USHORT:
            case UINT:
            case ULONG:
            case ULONGLONG:
            case UINT128:
            case PTR_TYPE:
            case SIZE_TYPE:
                return false;
            default:
                return true;
        }
    }

    /**
     * True for exactly five constants, and isNumericType also accepts each of them, so a
     * floating-point type is always numeric as well.
     */
    public boolean isFloatingPoint() {
        switch(this) {
            case DOUBLE:
            case FLOAT:
            case FLOAT128:
            case HALF:
            case LONGDOUBLE:
                return true;
            default:
                return false;
        }
    }

    /**
     * BOOLEAN and SIZE_TYPE count as numeric here, while PTR_TYPE and every constant accepted by
     * isCharacterType answer false.
     */
    public boolean isNumericType() {
        switch(this) {
            case INT:
            case SHORT:
            case LONG:
            case INT128:
            case BYTE:
            case BOOLEAN:
            case DOUBLE:
            case FLOAT:
            case FLOAT128:
            case HALF:
            case LONGLONG:
            case USHORT:
            case UINT:
            case ULONG:
            case ULONGLONG:
            case UINT128:
            case LONGDOUBLE:
            case SIZE_TYPE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Covers the signed and unsigned char variants alike, so it never overlaps isNumericType. The
     * four unsigned variants also answer false in isSigned.
     */
    public boolean isCharacterType() {
        switch(this) {
            case CHAR:
            case CHAR16:
            case CHAR32:
            case WCHAR:
            case UCHAR:
            case UCHAR16:
            case UCHAR32:
            case UWCHAR:
                return true;
            default:
                return false;
        }
    }




    /**
     * Keys are exact source spellings, and several of them alias one constant: "bool" and
     * "boolean" both give BOOLEAN, "__int128" and "__int128_t" give INT128, and three spellings
     * give UINT128. The table is filled once during class initialisation, after all constants
     * exist.
     */
    private static final Map<String, PrimitiveType> SOURCE_CODE_NAMES = new HashMap<>();
    static {
        SOURCE_CODE_NAMES.put("null", NULL);
        SOURCE_CODE_NAMES.put("byte", BYTE);
        SOURCE_CODE_NAMES.put("boolean", BOOLEAN);
        SOURCE_CODE_NAMES.put("bool", BOOLEAN);
        SOURCE_CODE_NAMES.put("void", VOID);
        SOURCE_CODE_NAMES.put("char", CHAR);
        SOURCE_CODE_NAMES.put("char16_t", CHAR16);
        SOURCE_CODE_NAMES.put("char32_t", CHAR32);
        SOURCE_CODE_NAMES.put("wchar_t", WCHAR);
        SOURCE_CODE_NAMES.put("short", SHORT);
        SOURCE_CODE_NAMES.put("int", INT);
        SOURCE_CODE_NAMES.put("long", LONG);
        SOURCE_CODE_NAMES.put("long long", LONGLONG);
        SOURCE_CODE_NAMES.put("__int128",INT128);
        SOURCE_CODE_NAMES.put("__int128_t",INT128);
        SOURCE_CODE_NAMES.put("__uint128_t",UINT128);
        SOURCE_CODE_NAMES.put("unsigned __int128",UINT128);
        SOURCE_CODE_NAMES.put("unsigned __int128_t",UINT128);
        SOURCE_CODE_NAMES.put("unsigned char", UCHAR);
        SOURCE_CODE_NAMES.put("unsigned char16_t", UCHAR16);
        SOURCE_CODE_NAMES.put("unsigned char32_t", UCHAR32);
        SOURCE_CODE_NAMES.put("unsigned wchar_t", UWCHAR);
        SOURCE_CODE_NAMES.put("unsigned short", USHORT);
        SOURCE_CODE_NAMES.put("unsigned int", UINT);
        SOURCE_CODE_NAMES.put("unsigned long", ULONG);
        SOURCE_CODE_NAMES.put("unsigned long long", ULONGLONG);
        SOURCE_CODE_NAMES.put("half",HALF);
        SOURCE_CODE_NAMES.put("float", FLOAT);
        SOURCE_CODE_NAMES.put("__float128",FLOAT128);
        SOURCE_CODE_NAMES.put("double", DOUBLE);
        SOURCE_CODE_NAMES.put("long double", LONGDOUBLE);
        SOURCE_CODE_NAMES.put("ptr_t", PTR_TYPE);
        SOURCE_CODE_NAMES.put("size_t", SIZE_TYPE);
    }

    /**
     * Exact, case-sensitive lookup: "unsigned int" yields UINT, while "Unsigned int", "short int"
     * or an unmapped name such as "varchar" yields null. A null argument also yields null.
     */
    public static PrimitiveType getBySourceCodeName(final String sourceCodeName) {
        return SOURCE_CODE_NAMES.get(sourceCodeName);
    }

}
