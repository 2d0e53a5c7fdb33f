/*
 * Contract for filters: true means the named file or directory is excluded.
 */
package cn.com.solbevel.java.common.filter;

public interface FilenameFilter {
    boolean filter(String fileName, boolean isDir);
}
