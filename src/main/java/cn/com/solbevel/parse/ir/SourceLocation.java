/*
 * Defines the abstract location contract and a final ordering shared by all subclasses: by file,
 * then start line, end line, start column and end column.
 */
package cn.com.solbevel.parse.ir;

import cn.com.solbevel.util.FilePath;
import cn.com.solbevel.util.Util;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SourceLocation implements Comparable<SourceLocation>, Serializable {

	/**
	 * @return file of the location, or null if none
	 */
	@Nullable
	public abstract FilePath getFile();

	public abstract String toShortString();

	/*
	 * Whether the location refers to a known file.
	 */
	public abstract boolean isReal();

	public abstract String getStringRepresentation();

	@Override
	public final int compareTo(@NotNull SourceLocation other) {
		// The file comparison decides first; any position difference matters only within files
		// that compare as equal.
		final int cmpFile = Util.compare(getFile(), other.getFile(), 1);
		if (cmpFile != 0) {
			return cmpFile;
		}
		if (getLineStart() != other.getLineStart()) {
			return getLineStart() - other.getLineStart();
		}
		if (getLineEnd() != other.getLineEnd()) {
			return getLineEnd() - other.getLineEnd();
		}
		if (getColumnStart() != other.getColumnStart()) {
			return getColumnStart() - other.getColumnStart();
		}
		if (getColumnEnd() != other.getColumnEnd()) {
			return getColumnEnd() - other.getColumnEnd();
		}
		return 0;
	}

	public abstract int getLineStart();

	public abstract int getLineEnd();

	public abstract int getColumnStart();

	public abstract int getColumnEnd();
}
