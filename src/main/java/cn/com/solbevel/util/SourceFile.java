/*
 * Adds size, modification time and a settable encoding to the base file record. It can also
 * present a FilePath that differs from the datasource's own, when built with an explicit origin
 * path. Static create methods wrap the constructors, and getXmlStreamReader opens the datasource
 * and returns an XML reader the caller must close.
 */
package cn.com.solbevel.util;

import cn.com.solbevel.parse.meta.FileType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.XmlStreamReader;

public class SourceFile extends SKYFile {

	private final long length;
	private final long lastModified;
	/**
	 * Null means no encoding was chosen; getXmlStreamReader() passes it on as the fallback
	 * encoding.
	 */
	private String encoding = null;
	private String originPath;
	/**
	 * Overrides the base path only for getName and getFilePath; equals, hashCode, compareTo and
	 * getPath still use the base path, so with an origin path the two can disagree.
	 */
	FilePath filePath;

	public SourceFile(File sourceFile, FileType type) {
		this(sourceFile, type, false);
	}

	protected SourceFile(File sourceFile, FileType type, boolean isCanonicalPath) {
		super(sourceFile, type, isCanonicalPath);
		// Size and time come from the File argument as given; File.length and lastModified return
		// 0 for a file that does not exist.
		length = sourceFile.length();
		lastModified = sourceFile.lastModified();
		this.filePath = super.getFilePath();
	}

	protected SourceFile(File sourceFile, FileType type, String path, boolean isCanonicalPath) {
		super(sourceFile, type, isCanonicalPath);
		length = sourceFile.length();
		lastModified = sourceFile.lastModified();
		this.originPath = path;
		// The origin path replaces the resolved path for getName and getFilePath.
		this.filePath = new FilePath(originPath);
	}

	/**
	 * Canonical resolution is skipped, and size and time are taken from the arguments without
	 * reading the disk.
	 */
	public SourceFile(String canonicalPath, long length, long lastModified, FileType type) {
		super(new File(canonicalPath), type, true);
		this.length = length;
		this.lastModified = lastModified;
		this.filePath = super.getFilePath();
	}
	
	@Override
	public String getName() {
		return filePath.getLastComponent();
	}
	
	@Override
	public FilePath getFilePath() {
		return filePath;
	}

	public SourceFile(FilePath filename, File datasource, FileType type, long length, long lastModified) {
		super(filename, datasource, type);
		filePath = filename;
		this.length = length;
		this.lastModified = lastModified;
	}

	public SourceFile(FilePath filename, FileType type) {
		// The datasource is null here, so getStream, exists and isReadable throw until
		// setDataSource supplies a file.
		this(filename, null, type, 0L, 0L);
	}


	public long getLength() {
		return length;
	}

	public long getLastModified() {
		return lastModified;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public static SourceFile create(String sourceFile, FileType type) {
		return create(createFile(sourceFile), type, false);
	}

	public static SourceFile create(File sourceFile, FileType type) {
		return create(sourceFile, type, false);
	}
	
	public static SourceFile create(File sourceFile, String path, FileType type) {
		return create(sourceFile, type, path, false);
	}

	public static SourceFile create(File sourceFile, FileType type, boolean isCanonicalPath) {
		return new SourceFile(sourceFile, type, isCanonicalPath);
	}
	
	public static SourceFile create(File sourceFile, FileType type, String path, boolean isCanonicalPath){
		return new SourceFile(sourceFile, type, path, isCanonicalPath);
		
	}

	public static SourceFile create(String canonicalPath, long length, long lastModified, FileType type) {
		return new SourceFile(canonicalPath, length, lastModified, type);
	}

	public static File createFile(String name) {
		return new File(name);
	}

	public XmlStreamReader getXmlStreamReader() throws IOException {
		return getXmlStreamReader(encoding);
	}

	public XmlStreamReader getXmlStreamReader(String encoding) throws IOException {
		XmlStreamReader xmlStreamReader = null;
		InputStream stream = null;
		try {
			stream = getStream();
			// Lenient mode falls back to the given encoding when the declared or detected one
			// cannot be settled, instead of failing.
			xmlStreamReader = new XmlStreamReader(stream, true, encoding);
			return xmlStreamReader;
		} catch (IOException e) {
			// The reader can only be null here, because its constructor threw; closing the stream
			// keeps the opened file from leaking before the exception is rethrown.
			if (xmlStreamReader != null) {
				xmlStreamReader.close();
			}
			if (stream != null) {
				stream.close();
			}
			throw e;
		}
	}

}
