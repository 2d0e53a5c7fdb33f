/*
 * Lists the rule kinds and maps the Mode text to them without regard to case.
 */
package cn.com.solbevel.java.rules;

import java.util.Locale;

/**
 * The kind of a semantic rule, read from its "Mode" element.
 */
public enum TypeType {
    DEFAULT,
    MEMORY,
    BUFFEROVERFLOW,
    FORMATSTRINGSCAN,
    FORMATSTRINGPRINT,
    PROCESSCONTROL,
    UNCHECKEDRETURNVALUE;

    /** The constant whose name is the given text, ignoring case. */
    public static TypeType fromValue(String value) {
        // Locale.ROOT keeps the upper-casing independent of the locale. Unknown text throws
        // IllegalArgumentException, and null throws NullPointerException.
        return valueOf(value.toUpperCase(Locale.ROOT));
    }
}
