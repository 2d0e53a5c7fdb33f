/*
 * Platform facts read once, when the class is loaded.
 */
package cn.com.solbevel.util;

import java.util.Locale;

/**
 * Facts about the platform the engine runs on.
 */
public final class SystemUtil {

    public static final String LINE_SEP = System.lineSeparator();

    /**
     * A missing property gives "", so every OS check is false. Lowercasing in Locale.ROOT lets a
     * name like "Windows ..." match "windows" whatever the default locale is.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private SystemUtil() {
    }

    public static boolean isWindows() {
        // A prefix test, so any name starting with "windows" counts.
        return OS_NAME.startsWith("windows");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }

    public static boolean isAIX() {
        return OS_NAME.startsWith("aix");
    }
}
