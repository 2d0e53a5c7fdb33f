/*
 * Marks a SourceFile as secondary whatever its FileType is, and can record the SourceFile it was
 * derived from.
 */
package cn.com.solbevel.util;

import cn.com.solbevel.parse.meta.FileType;

import java.io.File;

public class SecondaryFile extends SourceFile {
    /**
     * Stays null unless setOriginalDataSource is called, because neither constructor sets it.
     */
    private SourceFile originalDataSource = null;

    /**
     * The real type is passed through, so getType reports it while isSecondary still answers true.
     */
    public SecondaryFile(FilePath path, File datasource, FileType realType, long length, long lastModified) {
        super(path, datasource, realType, length, lastModified);
    }

    public SecondaryFile(File sourceFile, FileType realType) {
        super(sourceFile, realType);
    }

    @Override
    public boolean isSecondary() {
        return true;
    }

    public SourceFile getOriginalDataSource() {
        return originalDataSource;
    }

    public void setOriginalDataSource(SourceFile originalDataSource) {
        this.originalDataSource = originalDataSource;
    }
}
