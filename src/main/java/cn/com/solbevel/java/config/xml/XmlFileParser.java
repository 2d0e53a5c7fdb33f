/*
 * Parses an XML source file once, in the constructor, keeping a map from DOM nodes to source line
 * numbers; parse() then wraps the root element, that map and the source file into an XmlFile for
 * XPath queries and line lookups.
 */
package cn.com.solbevel.java.config.xml;

import cn.com.solbevel.util.SourceFile;

import java.io.IOException;
import java.io.Reader;

import org.w3c.dom.Element;

/**
 * Parses an XML source file into an XmlFile with line number information
 */
public class XmlFileParser {
	/**
	 * @return the xmlDocument
	 */
	public XmlDocument getXmlDocument() {
		return xmlDocument;
	}

	private SourceFile file;

	private XmlDocument xmlDocument;

	public XmlFileParser(SourceFile sourceFile) throws IOException {
		this(sourceFile, false);
	}

	public XmlFileParser(SourceFile sourceFile, boolean needNS) throws IOException {
		// The one-argument constructor reaches here with needNS false.
		this(sourceFile, (Reader) sourceFile.getXmlStreamReader(), needNS);
	}

	public XmlFileParser(SourceFile sourceFile, Reader reader, boolean needNS) throws IOException {
		this.file = sourceFile;

		// Parsing happens here, so parse() does no further reading.
		this.xmlDocument = new XmlDocument(reader, sourceFile.getPath(), true, needNS);
	}

	public int getCodeLines() {
		return 0;
	}

	public XmlFile parse() throws IOException {
		Element elem = this.xmlDocument.getDocumentRoot();

		// Each call builds a new XmlFile over the same root element and the same line map object
		// filled during parsing.
		return new XmlFile(file, elem, this.xmlDocument.getLineMap());

	}

}
