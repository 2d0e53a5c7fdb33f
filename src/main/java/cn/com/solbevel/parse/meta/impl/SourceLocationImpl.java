/*
 * Describes a place in a source file by name, start and end line and one column, printed as
 * name:line, and serializes those fields by hand after a version number.
 */
package cn.com.solbevel.parse.meta.impl;

import cn.com.solbevel.parse.meta.SourceLocation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SourceLocationImpl implements SourceLocation {
	private String fileName;
	private int lineStart, lineEnd, column;
	private int version = MetaTableImpl.version;

	/**
	 * The single column is what getColStart reports.
	 */
	public SourceLocationImpl(String fileName, int lineStart, int lineEnd,
			int column) {
		this.fileName = fileName;
		this.lineStart = lineStart;
		this.lineEnd = lineEnd;
		this.column = column;
	}

	public int getLineStart() {
		return lineStart;
	}

	public int getLineEnd() {
		return lineEnd;
	}

	public int getColStart() {
		return column;
	}

	public int getColEnd() {
		return 0;
	}

	public String getFile() {
		return fileName;
	}

	/**
	 * A file a.c with lineStart 12 gives "a.c:12"; the end line and column are not included.
	 */
	public String toShortString() {
		return fileName + ":" + lineStart;
	}

	public int compareTo(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		return toShortString();
	}

	private static final long serialVersionUID = 1879765060923480601L;

	/**
	 * Reads version, file name, start line, end line and column, the same order writeObject uses.
	 */
	private void readObject(ObjectInputStream ostr) throws IOException,
			ClassNotFoundException {
		version = ostr.readInt();
		fileName = (String) ostr.readObject();
		lineStart = ostr.readInt();
		lineEnd = ostr.readInt();
		column = ostr.readInt();
		if (version == 1)
			return;
	}

	private void writeObject(ObjectOutputStream ostr) throws IOException {
		ostr.writeInt(version);
		ostr.writeObject(fileName);
		ostr.writeInt(lineStart);
		ostr.writeInt(lineEnd);
		ostr.writeInt(column);
		if (version == 1)
			return;
	}
}
