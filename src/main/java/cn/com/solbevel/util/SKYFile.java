/*
 * Base record for a source file that takes its identity from a normalized FilePath while reading
 * content from a separate File datasource, which setDataSource can later swap. equals, hashCode
 * and compareTo use only the path, so two records with the same path but different datasources are
 * equal and sort together. Streams opened by getStream and getBOMStream are handed to the caller,
 * who must close them.
 */
package cn.com.solbevel.util;

import cn.com.solbevel.parse.meta.FileType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

public abstract class SKYFile implements Serializable, Comparable<SKYFile> {

    /**
     * Set once per instance, either passed in directly or built from the resolved file's absolute
     * path; it alone decides identity and ordering.
     */
    private final FilePath filename;
    protected File datasource;
    private final FileType type;
    /**
     * Stays zero until a caller sets it; nothing here counts lines.
     */
    private int sourceLines = 0;

    protected SKYFile(FilePath filename, File datasource, FileType type) {
        this.filename = filename;
        this.datasource = datasource;
        this.type = type;
    }

    protected SKYFile(String file, FileType type, boolean isCanonicalPath) {
        this(new File(file), type, isCanonicalPath);
    }

    protected SKYFile(File file, FileType type, boolean isCanonicalPath) {
        // A null type throws before the path is resolved; the message itself calls file.getName(),
        // so a null file throws here as well.
        if (type == null) {
            throw new NullPointerException("No type provided for " + file.getName());
        } else {
            // Unless the caller vouches that the path is canonical, the file is resolved to
            // canonical form, falling back to the absolute form if that throws. This lets
            // "dir/../b.c" and "b.c" in the same directory share a FilePath.
            if (!isCanonicalPath) {
                try {
                    file = file.getCanonicalFile();
                } catch (IOException ex) {
                    file = file.getAbsoluteFile();
                }
            }
            filename = FilePath.mk(file.getAbsolutePath());
            datasource = file;
            this.type = type;
        }
    }

    public InputStream getStream() throws FileNotFoundException {
        return new FileInputStream(datasource);
    }

    public BOMInputStream getBOMStream() throws IOException {
        // The BOM stream detects a leading UTF-8, UTF-16 or UTF-32 mark and skips it, so readers
        // see only the content bytes.
        return new BOMInputStream(getStream(), ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE,
                ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE);
    }

    /**
     * This method determines whether a SCA File, and its associated datasource,
     * can be read. In practise this means that its data source must be a file
     * etc.
     * 
     * @return If sca file is readable now.
     */
    public boolean isReadable() {
        // Directories, unreadable files and paths that do not exist all give false.
        if (datasource.isFile() && datasource.canRead()) {
            return true;
        }
        return false;
    }

    public boolean dataSourceUnder(File parent) {
        // The search starts at the parent directory, so a datasource equal to parent does not
        // count. File.equals compares abstract paths without resolving them, so a relative parent
        // will not match the absolute ancestors.
        File test = datasource.getAbsoluteFile().getParentFile();
        while (test != null) {
            if (test.equals(parent)) {
                return true;
            }
            test = test.getParentFile();
        }
        return false;

    }

    public File getDataSource() {
        return datasource;
    }

    public void setDataSource(File datasource) {
        this.datasource = datasource;
    }

    /**
     * Returns the same object as getDataSource.
     */
    public File getJavaFile() {
        return datasource;
    }

    public FileType getType() {
        return type;
    }

    public boolean isSecondary() {
        // Subclasses may override this; SecondaryFile answers true whatever its type is.
        if (type == FileType.SECONDARY)
            return true;
        return false;
    }

    public String getName() {
        return filename.getLastComponent();
    }

    public String getPath() {
        return filename.getPlatformNeutralString();
    }

    public FilePath getFilePath() {
        return filename;
    }

    public int getSourceLines() {
        return sourceLines;
    }

    public void setSourceLines(int sourceLines) {
        this.sourceLines = sourceLines;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof SKYFile))
            return false;
        SKYFile scaFile = (SKYFile) o;
        return filename.equals(scaFile.filename);
    }

    @Override
    public int hashCode() {
        return filename.hashCode();
    }

    @Override
    public int compareTo(SKYFile other) {
        return filename.compareTo(other.filename);
    }

    public boolean exists() {
        return datasource.exists();
    }

}
