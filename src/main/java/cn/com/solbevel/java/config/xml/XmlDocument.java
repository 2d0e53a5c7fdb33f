package cn.com.solbevel.java.config.xml;

import java.io.File;
import java.io.Reader;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDocument {
	Document document = null;

	File file = null;

	String filePath = null;

	HashMap<Node, Integer> lineMap = null;

	/**
	 * The map is passed into the parser, so it has to exist before the parser is built.
	 */
	public XmlDocument(Reader reader, String filename, boolean keepLineNumbers, boolean needNs) {
		this.lineMap = new HashMap<Node, Integer>();
		DOMParserWithLineNumbers parser = new DOMParserWithLineNumbers(reader, filename, this.lineMap, needNs);
		this.document = parser.getDocument();
	}

	public XmlDocument(Reader reader) {
		this.lineMap = new HashMap<Node, Integer>();
		DOMParserWithLineNumbers parser = new DOMParserWithLineNumbers(reader, this.lineMap, null);
		document = parser.getDocument();
	}

	/**
	 * Get a HashMap which maps Element nodes in the document to integer line
	 * numbers from the source file.
	 * 
	 * @return the line map
	 */
	public HashMap<Node, Integer> getLineMap() {
		return lineMap;
	}

	/**
	 * @return the document
	 */
	public Document getDocument() {
		return document;
	}

	/**
	 * Get the document root as an Element object
	 * 
	 * @return the root element
	 */
	public Element getDocumentRoot() {
		// Returns null when the parser produced no document.
		if (null != this.document) {
			return this.document.getDocumentElement();
		}
		return null;
	}

	/**
	 * Get the file
	 */
	public File getFile() {
		return this.file;
	}

	/**
	 * Get the value of the first occuring child element with the specified tag
	 * name. If the element does not exist, or exists but has no child node,
	 * null is returned.
	 * 
	 * @param element
	 *            the element to search within
	 * @param tagName
	 *            the tag name to search for
	 * @return String value of the first ocurrence of the specified tag name, or
	 *         null if that tag is not contained within that element
	 */
	public static String getFirstValueByTagName(Element element,
			String tagName) {
		// Searches all descendants, not only direct children, so "first" means first in document
		// order at any depth.
		NodeList childs = element.getElementsByTagName(tagName);
		if (childs.getLength() > 0) {
			// Only the first child's value is returned. For "<a>x<b/>y</a>" this gives "x", and if
			// the first child is an element its node value is null.
			Node child = childs.item(0).getFirstChild();
			return (child == null) ? null : child.getNodeValue();
		}
		return null;
	}

	/**
	 * Get the first occurring child element of the specified tag name. if that
	 * tag does not exist, null is returned.
	 * 
	 * @param element
	 *            the element to search within
	 * @param tagName
	 *            the tag name to search for
	 * @return the first occurrence of that tag, or null if that tag is not
	 *         contained within that element
	 */
	public static Element getFirstElementByTagName(Element element,
			String tagName) {
		NodeList childs = element.getElementsByTagName(tagName);
		if (childs.getLength() > 0) {
			// getElementsByTagName yields only Element nodes, so the cast holds.
			return (Element) childs.item(0);
		}
		return null;
	}
}
