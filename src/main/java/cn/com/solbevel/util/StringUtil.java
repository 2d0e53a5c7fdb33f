package cn.com.solbevel.util;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class StringUtil {

    public static final String LINE_SEP = SystemUtil.LINE_SEP;

    private StringUtil() {
    }

    /** True for null and for the empty string. */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String join(Iterable<?> items, String separator) {
        return StringUtils.join(items, separator);
    }

    public static String join(Object[] items, String separator) {
        return StringUtils.join(items, separator);
    }

    /** Splits at every separator, keeping empty parts: "a..b" gives [a, , b]. */
    public static List<String> split(String s, char separator) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start)) {
            parts.add(s.substring(start, i));
            start = i + 1;
        }
        parts.add(s.substring(start));
        return parts;
    }

    public static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** The text before the first line break. */
    public static String firstline(String s) {
        int end = StringUtils.indexOfAny(s, '\n', '\r');
        return end < 0 ? s : s.substring(0, end);
    }

    /** Escapes quotes, backslashes and non-ASCII characters as a Java string literal does. */
    public static String toJavaAsciiLiteral(String s) {
        return StringEscapeUtils.escapeJava(s);
    }

    /**
     * Writes the escape sequences that Tools.unescape reads back, so the result can stand between
     * quotes in a rule literal.
     */
    public static String escapeSpecialChars(String s) {
        StringBuilder buf = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    buf.append("\\\"");
                    break;
                case '\'':
                    buf.append("\\'");
                    break;
                case '\\':
                    buf.append("\\\\");
                    break;
                case '\u0007':
                    buf.append("\\a");
                    break;
                case '\b':
                    buf.append("\\b");
                    break;
                case '\f':
                    buf.append("\\f");
                    break;
                case '\n':
                    buf.append("\\n");
                    break;
                case '\r':
                    buf.append("\\r");
                    break;
                case '\t':
                    buf.append("\\t");
                    break;
                case '\u000B':
                    buf.append("\\v");
                    break;
                default:
                    if (c < ' ' || c == '\u007F') {
                        buf.append(String.format("\\%03o", (int) c));
                    } else {
                        buf.append(c);
                    }
            }
        }
        return buf.toString();
    }
}
