/*
 * Static file helpers delegating to Apache Commons IO, with null checks on existence tests.
 */
package cn.com.solbevel.util;

import java.io.Closeable;
import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public final class FileUtil {

    private FileUtil() {
    }

    /** Closes the stream, if any, and ignores a failure to close. */
    public static void close(Closeable closeable) {
        IOUtils.closeQuietly(closeable);
    }

    /** The text after the last dot of the file name, without the dot; "" when there is none. */
    public static String getExtension(File file) {
        // "a.tar.gz" gives "gz"; only the name is used, never the parent directories.
        return FilenameUtils.getExtension(file.getName());
    }

    public static boolean isExistingFile(File file) {
        // False for null, for a missing path and for a directory.
        return file != null && file.isFile();
    }

    public static boolean isExistingDirectory(File dir) {
        // False for null, for a missing path and for a plain file.
        return dir != null && dir.isDirectory();
    }
}
