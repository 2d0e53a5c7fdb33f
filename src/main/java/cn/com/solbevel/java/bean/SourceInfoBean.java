/*
 * A serializable value bean for a span in source, holding start and end line and column plus an
 * optional file, and bound from JSON through its setters.
 */
package cn.com.solbevel.java.bean;

import cn.com.solbevel.util.FilePath;

import java.io.Serializable;

/**
 * A node's source position. sourceFile stays null for a node of the unit's own source file.
 */
public class SourceInfoBean implements Serializable {

    /**
     * The ints default to 0 when the JSON omits them, and nothing here checks that the start
     * precedes the end.
     */
    private int lineStart;

    private int lineEnd;

    private int columnStart;

    private int columnEnd;

    /**
     * With a file set, the bean serializes only if FilePath is itself serializable.
     */
    private FilePath sourceFile;

    public int getLineStart() {
        return lineStart;
    }

    public void setLineStart(int lineStart) {
        this.lineStart = lineStart;
    }

    public int getLineEnd() {
        return lineEnd;
    }

    public void setLineEnd(int lineEnd) {
        this.lineEnd = lineEnd;
    }

    public int getColumnStart() {
        return columnStart;
    }

    public void setColumnStart(int columnStart) {
        this.columnStart = columnStart;
    }

    public int getColumnEnd() {
        return columnEnd;
    }

    public void setColumnEnd(int columnEnd) {
        this.columnEnd = columnEnd;
    }

    public FilePath getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(FilePath sourceFile) {
        this.sourceFile = sourceFile;
    }

    @Override
    public String toString() {
        // Renders the start and then the end as line:column, e.g. lineStart 3, columnStart 5,
        // lineEnd 4, columnEnd 1 gives "3:5-4:1"; the file is left out.
        return lineStart + ":" + columnStart + "-" + lineEnd + ":" + columnEnd;
    }
}
