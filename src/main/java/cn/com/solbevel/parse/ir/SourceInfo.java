/*
 * Holds a source range of start and end line, start and end column, a file path and a
 * macro-expansion flag in final fields, and builds adjusted copies instead of changing fields.
 * Many constructors chain to others, filling unknown lines and columns with -1. Equality and
 * hashing use the four positions and the file but ignore the macro flag. Ordering comes from the
 * parent's compareTo over the same getters, and text forms append a column only when it is
 * positive.
 */
package cn.com.solbevel.parse.ir;

import cn.com.solbevel.scan.util.serialization.BackEndSerializable;
import cn.com.solbevel.util.FilePath;
import cn.com.solbevel.util.SKYFile;
import cn.com.solbevel.util.Util;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class SourceInfo extends SourceLocation implements SourceInfoProducer, BackEndSerializable {
    static final long serialVersionUID = -3321302827443770918L;
    /**
     * A value of -1 marks a line or column as unknown; the shorter constructors use it for
     * whatever they are not given.
     */
    private final int lineStart;
    private final int lineEnd;
    private final int columnStart;
    private final int columnEnd;
    private final boolean isMacroExpansion;
    private final FilePath file;

    /**
     * An all-unknown location with a null file, so isReal is false for it and toString prints
     * "null:-1".
     */
    public SourceInfo() {
        this.lineStart = -1;
        this.lineEnd = -1;
        this.columnStart = -1;
        this.columnEnd = -1;
        this.isMacroExpansion = false;
        this.file = null;
    }

    /**
     * Note the argument order: the boolean comes before the FilePath here, the opposite of the
     * six-argument form lower down.
     */
    public SourceInfo(int lineStart, int lineEnd, int colStart, int colEnd, boolean isMacroExpansion,
            FilePath file) {
        this.lineStart = lineStart;
        this.lineEnd = lineEnd;
        this.columnStart = colStart;
        this.columnEnd = colEnd;
        this.isMacroExpansion = isMacroExpansion;
        this.file = file;
    }

    public SourceInfo(int lineStart, int lineEnd, int colStart, int colEnd, File file) {
        this.lineStart = lineStart;
        this.lineEnd = lineEnd;
        this.columnStart = colStart;
        this.columnEnd = colEnd;
        this.isMacroExpansion = false;
        FilePath fp;
        // Prefers the canonical path and falls back to the absolute path only when resolving it
        // throws an IOException; the macro flag is always false.
        try {
            fp = FilePath.mk(file.getCanonicalPath());
        } catch (IOException e) {
            fp = FilePath.mk(file.getAbsolutePath());
        }
        this.file = fp;
    }

    public SourceInfo(SourceInfoProducer sip) {
        // Copies all four positions, the file and the macro flag, but none of the auxiliary data
        // the producer exposes.
        this(sip.getLineStart(), sip.getLineEnd(), sip.getColumnStart(), sip.getColumnEnd(), sip.getFile(),
                sip.isMacroExpansion());
    }

    public SourceInfo(int line, SKYFile file) {
        // Only the line is set; end line and both columns stay -1, unlike the (int, String) and
        // (int, FilePath) forms, which copy the line into lineEnd.
        this(line, -1, -1, -1, file.getPath());
    }

    public SourceInfo(int lineStart, int lineEnd, int colStart, int colEnd, FilePath file) {
        this(lineStart, lineEnd, colStart, colEnd, file, false);
    }

    public SourceInfo(int lineStart, int lineEnd, int colStart, int colEnd, FilePath file,
            boolean isMacroExpansion) {
        this.lineStart = lineStart;
        this.lineEnd = lineEnd;
        this.columnStart = colStart;
        this.columnEnd = colEnd;
        this.file = file;
        this.isMacroExpansion = isMacroExpansion;
    }

    public SourceInfo(int lineStart, int lineEnd, int colStart, int colEnd, String file) {
        this(lineStart, lineEnd, colStart, colEnd, FilePath.mk(file));
    }

    public SourceInfo(int line, String file) {
        this(line, line, -1, -1, file);
    }

    public SourceInfo(int line, FilePath file) {
        this(line, line, -1, -1, file);
    }

    public SourceInfo(int lineStart, int lineEnd, String file) {
        this(lineStart, lineEnd, -1, -1, file);
    }

    public SourceInfo(int lineStart, int lineEnd, FilePath file) {
        this(lineStart, lineEnd, -1, -1, file);
    }

    public SourceInfo(int lineStart, int lineEnd, int column, FilePath file, boolean isMacroExpansion) {
        // The single column becomes columnStart, and columnEnd is -1.
        this(lineStart, lineEnd, column, -1, file, isMacroExpansion);
    }

    public SourceInfo(int lineStart, int lineEnd, FilePath file, boolean isMacroExpansion) {
        // Delegates to the one-column form with -1, so both columns end up unknown.
        this(lineStart, lineEnd, -1, file, isMacroExpansion);
    }

    public SourceInfo withLineStart(int newLineStart) {
        // Unlike withStart and withEnd, this and the next two copies always allocate, even when
        // the value is unchanged.
        return new SourceInfo(newLineStart, this.lineEnd, this.columnStart, this.columnEnd,
                this.file, this.isMacroExpansion);
    }

    public SourceInfo withLineEnd(int newLineEnd) {
        return new SourceInfo(this.lineStart, newLineEnd, this.columnStart, this.columnEnd,
                this.file, this.isMacroExpansion);
    }

    public SourceInfo withColumn(final int newColumn) {
        // Replaces only columnStart; columnEnd is kept.
        return new SourceInfo(lineStart, lineEnd, newColumn, columnEnd,
                file, isMacroExpansion);
    }

    public String toString() {
        FilePath fp = getFile();
        String filename = (fp != null) ? fp.getPlatformSpecificString() : "null";
        return filename + ":" + getLineStart() + ((getColumnStart() > 0) ? (":" + getColumnStart())
                : "");
    }

    public String toShortString() {
        String filename;
        // Uses only the last path component and "UNKNOWN" for a null file, and never shows a
        // column.
        if (this.file == null) {
            filename = "UNKNOWN";
        } else {
            filename = file.getLastComponent();
        }

        return filename + ":" + getLineStart();
    }

    public boolean equals(Object o) {
        // Dispatches to the typed overload below, so both routes compare the same fields.
        return this == o || ((o instanceof SourceInfo) && equals((SourceInfo) o));
    }

    public boolean equals(SourceInfo sourceInfo) {
        // The macro flag is not compared, so two ranges that differ only in that flag are equal,
        // matching hashCode.
        return (sourceInfo != null) && (this.lineStart == sourceInfo.lineStart)
                && (this.lineEnd == sourceInfo.lineEnd) && (this.columnStart == sourceInfo.columnStart)
                && (this.columnEnd == sourceInfo.columnEnd) && Util.eq(this.file, sourceInfo.file);
    }

    public int hashCode() {
        int result = this.lineStart;
        result = 29 * result + this.lineEnd;
        result = 29 * result + this.columnStart;
        result = 29 * result + this.columnEnd;
        result = 29 * result + ((this.file != null) ? this.file.hashCode() : 0);
        return result;
    }

    public String getStringRepresentation() {
        FilePath fp = getFile();
        String filename = (fp != null) ? fp.getPlatformNeutralString() : "null";
        return (filename + ":" + getLineStart() + ":" + getLineEnd() + ((getColumnStart() > 0) ? (":" + getColumnStart())
                : ""));
    }

    public int getLineStart() {
        return this.lineStart;
    }

    public int getLineEnd() {
        return this.lineEnd;
    }

    public int getColumnStart() {
        return this.columnStart;
    }

    public int getColumnEnd() {
        return this.columnEnd;
    }
    
    public @Nullable FilePath getFile() {
        return file;
    }

    public static boolean isReal(FilePath file) {
        // A null file and FilePath.UNKNOWN both count as not real.
        if (file == null || file.equals(FilePath.UNKNOWN)){
            return false;
        }else{
            return true;
        }
    }

    public boolean isReal() {
        return isReal(this.file);
    }

    public boolean isMacroExpansion() {
        return this.isMacroExpansion;
    }

    /**
     * No auxiliary location is kept, so this and getAuxLine always report FilePath.UNKNOWN and -1.
     */
    public FilePath getAuxFile() {
        return FilePath.UNKNOWN;
    }

    public int getAuxLine() {
        return -1;
    }

    public SourceInfo withIsMacro(boolean newIsMacro) {
        // Returns this when the flag already matches, so callers cannot rely on getting a new
        // object.
        if (this.isMacroExpansion == newIsMacro) {
            return this;
        }
        return new SourceInfo(lineStart, lineEnd, columnStart, columnEnd, newIsMacro, file);
    }

    public boolean columnIsExplicit() {
        // Both 0 and the -1 default count as no explicit column.
        if (columnStart > 0) {
            return true;
        } else {
            return false;
        }
    }

    public SourceInfo withStart(int newLineStart, int newColStart) {
        // Returns this when both values already match; otherwise keeps the end line, end column,
        // file and macro flag.
        if (this.lineStart == newLineStart && this.columnStart == newColStart) {
            return this;
        }
        return new SourceInfo(newLineStart, this.lineEnd, newColStart, this.columnEnd, this.isMacroExpansion,
                this.file);
    }

    public SourceInfo withEnd(int newLineEnd, int newColEnd) {
        // Same reuse rule as withStart, applied to the end line and end column.
        if (this.lineEnd == newLineEnd && this.columnEnd == newColEnd) {
            return this;
        }

        return new SourceInfo(this.lineStart, newLineEnd, this.columnStart, newColEnd, this.isMacroExpansion,
                this.file);
    }
}
