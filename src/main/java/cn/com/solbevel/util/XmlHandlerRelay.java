/*
 * Passes SAX parser callbacks through unchanged to a wrapped target handler, so a subclass can
 * override only the callbacks it needs to alter and inherit plain forwarding for the rest. One
 * relay serves the older DocumentHandler interface and one serves ContentHandler, and each keeps
 * its target in a protected final field set once in the constructor. Every callback makes exactly
 * one call on that target with the same arguments and lets any SAXException propagate, so the
 * callback order is the parser's own.
 */
package cn.com.solbevel.util;

import org.xml.sax.AttributeList;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Relays SAX callbacks to a "real" handler in a helpful way.
 */
public class XmlHandlerRelay {
	public static class DocumentHandler implements org.xml.sax.DocumentHandler {
		/**
		 * Protected so subclasses can call the target directly, skipping their own overrides of
		 * the same callback.
		 */
		protected final org.xml.sax.DocumentHandler real;

		public DocumentHandler(org.xml.sax.DocumentHandler real) {
			// Rejecting null here makes a bad setup fail at construction rather than on the first
			// parse event.
			if (real == null)
				throw new NullPointerException("real");
			this.real = real;
		}

		@Override
		public void endDocument() throws SAXException {
			real.endDocument();
		}

		@Override
		public void endElement(String name) throws SAXException {
			real.endElement(name);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			real.characters(ch, start, length);
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
			real.ignorableWhitespace(ch, start, length);
		}

		@Override
		public void setDocumentLocator(Locator locator) {
			real.setDocumentLocator(locator);
		}

		@Override
		public void startDocument() throws SAXException {
			real.startDocument();
		}

		@Override
		public void startElement(String name, AttributeList attrs) throws SAXException {
			real.startElement(name, attrs);
		}

		@Override
		public void processingInstruction(String target, String data) throws SAXException {
			real.processingInstruction(target, data);
		}
	}

	public static class ContentHandler implements org.xml.sax.ContentHandler {
		/**
		 * Subclasses use this to send altered arguments on to the target.
		 */
		protected final org.xml.sax.ContentHandler real;

		public ContentHandler(org.xml.sax.ContentHandler real) {
			// No null check here: a null target is accepted, and every callback then throws
			// NullPointerException.
			this.real = real;
		}

		@Override
		public void endDocument() throws SAXException {
			real.endDocument();
		}

		@Override
		public void startDocument() throws SAXException {
			real.startDocument();
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			real.characters(ch, start, length);
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
			real.ignorableWhitespace(ch, start, length);
		}

		@Override
		public void endPrefixMapping(String prefix) throws SAXException {
			real.endPrefixMapping(prefix);
		}

		@Override
		public void skippedEntity(String name) throws SAXException {
			real.skippedEntity(name);
		}

		@Override
		public void setDocumentLocator(Locator locator) {
			real.setDocumentLocator(locator);
		}

		@Override
		public void processingInstruction(String target, String data) throws SAXException {
			real.processingInstruction(target, data);
		}

		@Override
		public void startPrefixMapping(String prefix, String uri) throws SAXException {
			real.startPrefixMapping(prefix, uri);
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			real.endElement(namespaceURI, localName, qName);
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes attrs)
				throws SAXException {
			real.startElement(namespaceURI, localName, qName, attrs);
		}
	}
}
