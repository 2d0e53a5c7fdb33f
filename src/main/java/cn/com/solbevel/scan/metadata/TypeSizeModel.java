/*
 * Maps each primitive type to its byte size under three data models, and turns one model's sizes
 * into a list of option arguments. Each constant's getPrimitiveBytes switches over the type, and
 * the wide-character types read one static size that all models share. getCpfeArguments compares a
 * model's sizes against a table of defaults and emits an option/value pair only where they differ.
 * The static block fills the option-name and default-size tables, then lets loadTypeSizes replace
 * defaults from properties, so both tables are settled before any arguments are built.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.util.SystemUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This enum models the size of the primitive types within a given
 * platform.
 *
 */
public enum TypeSizeModel {

    /**
     * A 32-bit model where int, long and pointers are all 4 bytes; every entry in the default
     * table matches these sizes, so getCpfeArguments returns an empty list for it.
     */
    LP32 {
        @Override public int getPrimitiveBytes(final PrimitiveType p) {
            switch (p) {
                case PTR_TYPE:
                case SIZE_TYPE:
                case INT:
                case LONG:
                case FLOAT:
                case CHAR32:
                case UCHAR32:
                case UINT:
                case ULONG:
                case VOID:
                    return 4;
                case CHAR16:
                case UCHAR16:
                case HALF:
                case SHORT:
                case USHORT:
                    return 2;
                case BYTE:
                case CHAR:
                case BOOLEAN:
                case UCHAR:
                    return 1;
                case LONGDOUBLE:
                case INT128:
                case UINT128:
                case FLOAT128:
                    return 16;
                case DOUBLE:
                case LONGLONG:
                case ULONGLONG:
                    return 8;
                case WCHAR:
                case UWCHAR:
                    return TypeSizeModel.wcharBytes;
                // Types not listed above fall through here; the -1 is the negative "no size"
                // result from the method contract, not a byte count.
                default:
                    return -1;
            }

        }
    },
    /**
     * Long, pointer and size types widen to 8 bytes while int stays 4; against the defaults this
     * yields both the long and the pointer options, e.g. "--typesizes.c.long" with "8".
     */
    LP64 {
        @Override public int getPrimitiveBytes(final PrimitiveType p) {
            switch (p) {
                case INT:
                case CHAR32:
                case UCHAR32:
                case FLOAT:
                case UINT:
                case VOID:
                    return 4;
                case CHAR16:
                case UCHAR16:
                case HALF:
                case SHORT:
                case USHORT:
                    return 2;
                case PTR_TYPE:
                case SIZE_TYPE:
                case LONG:
                case DOUBLE:
                case LONGLONG:
                case ULONG:
                case ULONGLONG:
                    return 8;
                case BYTE:
                case CHAR:
                case BOOLEAN:
                case UCHAR:
                    return 1;
                case INT128:
                case FLOAT128:
                case UINT128:
                case LONGDOUBLE:
                    return 16;
                case WCHAR:
                case UWCHAR:
                    return TypeSizeModel.wcharBytes;
                default:
                    return -1;
            }

        }
    },
    /**
     * Long stays 4 bytes like int while pointers and size types take 8, so only the pointer option
     * differs from the defaults.
     */
    LLP64 {
        @Override public int getPrimitiveBytes(final PrimitiveType p) {
            switch (p) {
                case INT:
                case LONG:
                case CHAR32:
                case UCHAR32:
                case FLOAT:
                case UINT:
                case ULONG:
                case VOID:
                    return 4;
                case CHAR16:
                case UCHAR16:
                case HALF:
                case SHORT:
                case USHORT:
                    return 2;
                case BYTE:
                case CHAR:
                case BOOLEAN:
                case UCHAR:
                    return 1;
                case LONGDOUBLE:
                case INT128:
                case UINT128:
                case FLOAT128:
                    return 16;
                case DOUBLE:
                case LONGLONG:
                case ULONGLONG:
                case PTR_TYPE:
                case SIZE_TYPE:
                    return 8;
                case WCHAR:
                case UWCHAR:
                    return TypeSizeModel.wcharBytes;
                default:
                    return -1;
            }

        }
    };

    /**
     * Shared by all three constants and read on each call rather than fixed per constant, so
     * setWcharSize changes the wchar results of every model; it starts at 2 on Windows or AIX and
     * 4 elsewhere.
     */
    private static int wcharBytes =
            SystemUtil.isWindows() || SystemUtil.isAIX() ? 2 : 4;
    /**
     * Its key set decides which types getCpfeArguments can ever emit; each value is both the
     * option name and the property key read by loadTypeSizes.
     */
    private static final EnumMap<PrimitiveType, String> CPFE_OPTION_STRINGS;
    /**
     * Baseline sizes that a model's sizes are compared against; filled with fixed values in the
     * static block and then possibly overridden by loadTypeSizes.
     */
    private static final EnumMap<PrimitiveType, Integer> CPFE_DEFAULT_SIZES;

    /**
     * Get the size of a given primitive type in bytes.
     *
     * @param p a primitive type
     * @return the size of the given primitive type. A negative value indicates
     * that the given primitive type does not have an associated size.
     */
    public abstract int getPrimitiveBytes(final PrimitiveType p);

    /**
     * Resets the size of the wchar_t type for this platform.
     *
     * @param size the size in bytes of the wchar_t type
     */
    public static void setWcharSize(final int size) {
        // Takes effect for all models on the next getPrimitiveBytes call; sizes or argument lists
        // obtained earlier keep the old value.
        wcharBytes = size;
    }

    /**
     * Builds two list entries, option then size, for each type whose size in this model differs
     * from its default; an empty list means the model matches every default.
     */
    public List<String> getCpfeArguments() {
        final List<String> result = new ArrayList<>();

        // EnumMap iterates its keys in the enum's declaration order, so the output order is the
        // same on every call.
        for (final PrimitiveType t : TypeSizeModel.CPFE_OPTION_STRINGS
                .keySet()) {
            final int size = this.getPrimitiveBytes(t);
            // Each option key is given a default in the static block; a key without one would
            // unbox null here and throw.
            final int dfltSize = TypeSizeModel.CPFE_DEFAULT_SIZES.get(t);

            // Only add the options that differ from the default ones.
            if (size != dfltSize) {
                // The option name and the size go in as separate entries, e.g. LLP64 pointers give
                // "--typesizes.c.pointer" and then "8".
                result.add("--" + //$NON-NLS-1$
                        TypeSizeModel.CPFE_OPTION_STRINGS.get(t));
                result.add(Integer.toString(size));
            }
        }

        return result;
    }

    /**
     * Overwrites entries of the default table with integers found in properties keyed by the
     * option names; it is run once, from the static block.
     */
    private static void loadTypeSizes() {
        final Properties properties = new Properties();

        @SuppressWarnings("null")
        final Iterator<Map.Entry<PrimitiveType, String>> pIt =
                TypeSizeModel.CPFE_OPTION_STRINGS.entrySet().iterator();

        while (pIt.hasNext()) {
            final Map.Entry<PrimitiveType, String> entry = pIt.next();
            final PrimitiveType p = entry.getKey();
            final String property = entry.getValue();
            final String value = properties.getProperty(property);

            // A missing property leaves the hard-coded default in place.
            if (value != null) {
                try {
                    TypeSizeModel.CPFE_DEFAULT_SIZES.put(p,
                            Integer.parseInt(value));
                } catch (final NumberFormatException e) {
                    // A value that is not an integer is reported with warning 1428 naming the
                    // property, and the default is kept, so class initialization goes on.
                    MessageManager.warning(1428,
                            new Object[]{property});
                }
            }
        }
    }


    static {
        // Both maps must exist and be filled before loadTypeSizes runs, since it iterates one and
        // writes into the other.
        CPFE_OPTION_STRINGS = new EnumMap<>(PrimitiveType.class);
        CPFE_DEFAULT_SIZES = new EnumMap<>(PrimitiveType.class);

        TypeSizeModel.CPFE_OPTION_STRINGS.put(PrimitiveType.SHORT,
                "typesizes.c.short"); //$NON-NLS-1$
        TypeSizeModel.CPFE_OPTION_STRINGS.put(PrimitiveType.INT,
                "typesizes.c.int"); //$NON-NLS-1$
        TypeSizeModel.CPFE_OPTION_STRINGS.put(PrimitiveType.LONG,
                "typesizes.c.long"); //$NON-NLS-1$
        TypeSizeModel.CPFE_OPTION_STRINGS.put(PrimitiveType.PTR_TYPE,
                "typesizes.c.pointer"); //$NON-NLS-1$
        TypeSizeModel.CPFE_OPTION_STRINGS.put(PrimitiveType.FLOAT,
                "typesizes.c.float"); //$NON-NLS-1$
        TypeSizeModel.CPFE_OPTION_STRINGS.put(PrimitiveType.DOUBLE,
                "typesizes.c.double"); //$NON-NLS-1$
        TypeSizeModel.CPFE_OPTION_STRINGS.put(PrimitiveType.LONGDOUBLE,
                "typesizes.c.longdouble"); //$NON-NLS-1$
        TypeSizeModel.CPFE_OPTION_STRINGS.put(PrimitiveType.LONGLONG,
                "typesizes.c.longlong"); //$NON-NLS-1$

        TypeSizeModel.CPFE_DEFAULT_SIZES.put(PrimitiveType.SHORT, 2);
        TypeSizeModel.CPFE_DEFAULT_SIZES.put(PrimitiveType.INT, 4);
        TypeSizeModel.CPFE_DEFAULT_SIZES.put(PrimitiveType.LONG, 4);
        TypeSizeModel.CPFE_DEFAULT_SIZES.put(PrimitiveType.PTR_TYPE, 4);
        TypeSizeModel.CPFE_DEFAULT_SIZES.put(PrimitiveType.FLOAT, 4);
        TypeSizeModel.CPFE_DEFAULT_SIZES.put(PrimitiveType.DOUBLE, 8);
        TypeSizeModel.CPFE_DEFAULT_SIZES.put(PrimitiveType.LONGDOUBLE, 16);
        // SIZE_TYPE has a default but no option name, so the argument loop never reaches it and no
        // size-type option is produced.
        TypeSizeModel.CPFE_DEFAULT_SIZES.put(PrimitiveType.SIZE_TYPE, 4);
        TypeSizeModel.CPFE_DEFAULT_SIZES.put(PrimitiveType.LONGLONG, 8);

        // Called last so that loaded values replace the hard-coded defaults rather than being
        // overwritten by them.
        TypeSizeModel.loadTypeSizes();
    }

}
