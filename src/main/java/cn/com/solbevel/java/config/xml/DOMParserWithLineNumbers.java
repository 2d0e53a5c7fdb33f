/*
 * Parses XML with SAX but builds the DOM tree by hand, so the parser's locator can give a line for
 * each element as it is created. The constructor runs the whole parse. LineNumberHandler keeps a
 * stack of open nodes, appends each new element or text to the node on top, and records each
 * element's line in the caller's map. That map shares its keys with the document from getDocument,
 * which is null when parsing failed.
 */
package cn.com.solbevel.java.config.xml;

import cn.com.solbevel.messaging.MessageManager;

import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a DOM document from the reader and puts the line of each element's start tag (the line
 * where the tag ends) into the line map it is handed. The reader is closed once read; a file that
 * does not parse is logged and gives no document.
 */
public class DOMParserWithLineNumbers {

	/**
	 * Stays null unless the parse completes.
	 */
	private Document document;

	public DOMParserWithLineNumbers(Reader reader, String filename, HashMap<Node, Integer> lineMap, boolean needNs) {
		try (Reader in = reader) {
			// An empty document that serves both as the factory for new nodes and as the root the
			// SAX events fill.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(needNs);
			// namespace declarations stay attributes, so prefixes can be resolved on the DOM
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			// the DTD a file names (as web.xml files do) is not fetched: the tree needs nothing of it
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// External entities are not resolved, so their content never reaches the tree.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputSource source = new InputSource(in);
			// The system id lets the parser resolve relative references and name the file in its
			// error messages.
			source.setSystemId(filename);
			factory.newSAXParser().parse(source, new LineNumberHandler(doc, lineMap, needNs));
			// Set only after parse returns, so a half-built document is never exposed, though the
			// line map may already hold entries for its elements.
			this.document = doc;
		} catch (Exception e) {
			// Any failure ends here, including a parser that rejects one of the features above.
			// Only the message is logged and the constructor returns normally.
			MessageManager.log("Unable to parse XML file " + filename + ": " + e.getMessage());
		}
	}

	/**
	 * The same parse without namespace awareness; the lineMap and filename arguments come in a
	 * different order from the main constructor.
	 */
	public DOMParserWithLineNumbers(Reader reader, HashMap<Node, Integer> lineMap, String filename) {
		this(reader, filename, lineMap, false);
	}

	public Document getDocument() {
		return document;
	}

	private static class LineNumberHandler extends DefaultHandler {
		private final Document doc;
		private final HashMap<Node, Integer> lineMap;
		private final boolean needNs;
		/**
		 * The document sits at the bottom of this stack, so the root element is appended to it;
		 * the top is always the node that receives new children.
		 */
		private final Deque<Node> open = new ArrayDeque<>();
		private Locator locator;

		LineNumberHandler(Document doc, HashMap<Node, Integer> lineMap, boolean needNs) {
			this.doc = doc;
			this.lineMap = lineMap;
			this.needNs = needNs;
			open.push(doc);
		}

		@Override
		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// With namespaces on, the element keeps its qualified name and gets the namespace URI,
			// where an empty URI stands for no namespace. Without them, only the raw tag name is
			// used.
			Element element = needNs ? doc.createElementNS(emptyToNull(uri), qName) : doc.createElement(qName);
			for (int i = 0; i < attributes.getLength(); i++) {
				String name = attributes.getQName(i);
				if (!needNs) {
					element.setAttribute(name, attributes.getValue(i));
				} else if (name.equals(XMLConstants.XMLNS_ATTRIBUTE) || name.startsWith(XMLConstants.XMLNS_ATTRIBUTE + ":")) {
					// xmlns and xmlns:prefix attributes arrive because of the namespace-prefixes
					// feature, and DOM rejects them with NAMESPACE_ERR unless they are in the
					// XMLNS namespace.
					element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, name, attributes.getValue(i));
				} else {
					element.setAttributeNS(emptyToNull(attributes.getURI(i)), name, attributes.getValue(i));
				}
			}
			// Without a locator the element still joins the tree but gets no entry in the map.
			if (locator != null) {
				lineMap.put(element, locator.getLineNumber());
			}
			// The element is appended before it is pushed, so it becomes a child of its enclosing
			// element and then the parent of everything up to its end tag.
			open.peek().appendChild(element);
			open.push(element);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Well-formed input pairs every end tag with a start tag, so this never pops the
			// document off the bottom.
			open.pop();
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			Node parent = open.peek();
			// the parser may hand one text in several pieces: they make one text node
			Node last = parent.getLastChild();
			if (last instanceof Text) {
				((Text) last).appendData(new String(ch, start, length));
			} else {
				parent.appendChild(doc.createTextNode(new String(ch, start, length)));
			}
		}

		/**
		 * SAX reports no namespace as an empty string, while the DOM namespace methods expect
		 * null.
		 */
		private static String emptyToNull(String uri) {
			return uri == null || uri.isEmpty() ? null : uri;
		}
	}
}
