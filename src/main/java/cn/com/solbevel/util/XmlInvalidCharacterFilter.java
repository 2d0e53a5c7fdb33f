package cn.com.solbevel.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A content handler relay that filters out characters which are invalid in XML 1.0.
 */
public class XmlInvalidCharacterFilter {

	/**
	 * An empty string counts as valid.
	 */
	private static boolean isValid(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
				i++;
				continue;
			}
			if (!isValid(c))
				return false;
		}
		return true;
	}

	private static String sanitizeString(String s) {
		final StringBuilder buf = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
				buf.append(c).append(s.charAt(i + 1));
				i++;
				continue;
			}
			if (isValid(c)) {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Tests single UTF-16 units. Surrogate units (0xD800-0xDFFF) match none of the ranges, so callers
	 * accept well-formed surrogate pairs before calling this, and a lone surrogate counts as invalid.
	 */
	private static boolean isValid(char c) {
		// If the Char production of XML is changed, this will need to
		// be updated to support that as well.
		if (c >= 0x20 && c <= 0xD7FF)
			return true;

		if (c == 0x9 || c == 0xA || c == 0xD)
			return true;

		if (c >= 0xE000 && c <= 0xFFFD)
			return true;

		return false;
	}

	/**
	 * Represents a part of an XML document path, such as an element name.
	 */
	public static final class PathPart {
		/**
		 * The name of the element.
		 */
		private String name = null;
		/**
		 * The index within its sibling domain.
		 */
		private int index = -1;

		public void set(String name, int index) {
			this.name = name;
			this.index = index;
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * Converts a path parts array into a full path string.
		 * 
		 * @return The full path appears empty if pathLength is zero or negative. 
		 */
		public static String fullPathToString(PathPart[] path, int pathLength) {
			final StringBuilder buf = new StringBuilder();
			for (int i = 0; i < pathLength; i++) {
				buf.append(path[i].toString());
				buf.append("/");
			}
			if (buf.length() == 0)
				return "";
			buf.setLength(buf.length() - 1);
			return buf.toString();
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}
	}

	/**
	 * A content handler which remembers the element path.
	 * 
	 * There is basically no way for a content handler to figure out the element path, so this class remembers all
	 * callbacks related to element paths, so when a callback is invoked the user knows what element it pertained to.
	 */
	public static final class ReportingContentHandler extends ContentHandler {
		/** An object which will be notified when invalid content appears. */
		public final Listener listener;
		/**
		 * The array of path parts. for the active element.
		 */
		private PathPart[] path;
		/** The length of the active path. */
		private int pathLength;

		/**
		 * Constructs the indicated reporting content handler.
		 * 
		 * @param listener The <em>non-null</em> object to notify when invalid content appears.
		 * @param handler The "real" handler for which invalid input will be filtered.
		 */
		public ReportingContentHandler(Listener listener, org.xml.sax.ContentHandler handler) {
			super(handler);
			if (listener == null)
				throw new NullPointerException("listener");

			this.listener = listener;

			// Starts with ten reusable slots. Slots are updated in place, so the array passed to
			// the listener changes as parsing continues.
			this.path = new PathPart[10];
			for (int i = 0; i < path.length; i++)
				path[i] = new PathPart();

			this.pathLength = 0;
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes attrs)
				throws SAXException {
			// Keeps at least one free slot past the new element after the increment, so endElement
			// can always reset path[pathLength]. Capacity doubles, and new slots start at index
			// -1.
			if (pathLength + 2 >= path.length) {
				PathPart[] newPath = new PathPart[path.length * 2];
				System.arraycopy(path, 0, newPath, 0, path.length);
				for (int i = path.length; i < newPath.length; i++)
					newPath[i] = new PathPart();
				path = newPath;
			}

			path[pathLength].setName(localName);
			// Counts siblings at this depth. A slot starts at -1, so the first child gets 0 and
			// the next sibling gets 1.
			path[pathLength].setIndex(path[pathLength].getIndex() + 1);

			pathLength++;

			super.startElement(namespaceURI, localName, qName, attrs);
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			// An end without a matching start leaves the path unchanged but is still forwarded.
			if (pathLength > 0) {
				// This slot counts the children of the element being closed, so resetting it lets
				// the next sibling's children number from 0 again.
				path[pathLength].setIndex(-1); // Lose learned child element knowledge
				pathLength--;
			}

			super.endElement(namespaceURI, localName, qName);
		}

		@Override
		protected final void observeInvalidContent(char[] ch, int start, int length) {
			// The listener gets the live path array. Only the first pathLength entries belong to
			// the current element.
			listener.observeInvalidContent(path, pathLength, ch, start, length);
		}

		@Override
		protected final void observeInvalidAttributeValue(String name, String value) {
			listener.observeInvalidAttributeValue(path, pathLength, name, value);
		}

	}

	/**
	 * An object which may be notified when invalid content has been filtered out from a document parse.
	 * 
	 * @see ReportingContentHandler
	 */
	public interface Listener {
		/**
		 * Invoked when invalid content appears in the body of an XML document.
		 * 
		 * @param path The array of path parts.
		 * @param pathLength The length of the active path.
		 * @param ch The content.
		 * @param start The first character.
		 * @param length The character count.
		 */
		void observeInvalidContent(PathPart[] path, int pathLength, char[] ch, int start, int length);

		/**
		 * Invoked when an attribute value contains invalid content.
		 * 
		 * @param path The array of path parts.
		 * @param pathLength The length of the active path.
		 * @param name The name of the attribute.
		 * @param value The value of the attribute.
		 */
		void observeInvalidAttributeValue(PathPart[] path, int pathLength, String name, String value);
	}

	/**
	 * Content handler which filters out invalid characters before passing data on to its eventual recipient.
	 */
	public static class ContentHandler extends XmlHandlerRelay.ContentHandler {
		public ContentHandler(org.xml.sax.ContentHandler handler) {
			super(handler);
		}

		/**
		 * Invoked when a sequence of characters appears which needs filtering.
		 * 
		 * @param ch The array containing the filtered characters.
		 * @param start The first filtered characters.
		 * @param length The number of filtered characters.
		 */
		protected void observeInvalidContent(char[] ch, int start, int length) {
		}

		/**
		 * Invoked whan an invalid attribute value is detected.
		 * 
		 * @param name The name of the attribute.
		 * @param value The attribute content being filtered.
		 */
		protected void observeInvalidAttributeValue(String name, String value) {
		}

		/**
		 * Hides invalid characters appearing in the content before passing it forward.
		 */
		@Override
		public final void characters(char[] ch, int start, int length) throws SAXException {
			int end = start + length;
			int validCharsStart = start;
			boolean sawInvalidCharacter = false;
			for (int i = start; i < end; i++) {
				char c = ch[i];
				if (Character.isHighSurrogate(c) && i + 1 < end && Character.isLowSurrogate(ch[i + 1])) {
					i++;
					continue;
				}
				if (!isValid(c)) {
					sawInvalidCharacter = true;
					final int validCharsCount = i - validCharsStart;
					if (validCharsCount > 0) {
						char[] copy = new char[validCharsCount];
						System.arraycopy(ch, validCharsStart, copy, 0, validCharsCount);
						this.real.characters(copy, 0, validCharsCount);
					}
					validCharsStart = i + 1;
				}
			}

			final int validCharsCount = end - validCharsStart;
			if (validCharsCount > 0) {
				// Equal to length only when no character was dropped, so the caller's array and
				// range pass through without copying.
				if (validCharsCount == length) {
					this.real.characters(ch, start, length);
				} else {
					char[] copy = new char[validCharsCount];
					System.arraycopy(ch, validCharsStart, copy, 0, validCharsCount);
					this.real.characters(copy, 0, validCharsCount);
				}
			}

			// Runs after all valid text has been forwarded, and receives the unfiltered range.
			if (sawInvalidCharacter) {
				observeInvalidContent(ch, start, length);
			}
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes attrs)
				throws SAXException {
			attrs = sanitizeAttrs(attrs);

			this.real.startElement(namespaceURI, localName, qName, attrs);
		}

		/**
		 * Inspects the attribute set for invalid characters. If none are found, it is returned verbatim. Otherwise, an
		 * <code>Attributes</code> with invalid characters removed is returned and
		 * {@link #observeInvalidAttributeValue(String, String)} is invoked for each invalid attribute.
		 */
		private Attributes sanitizeAttrs(Attributes attrs) {
			final int numAttrs = attrs.getLength();
			for (int i = 0; i < numAttrs; i++) {
				if (!isValid(attrs.getValue(i))) {
					return sanitizeAttrs(i, attrs);
				}
			}
			return attrs;
		}

		/**
		 * Fixes this invalid attribute, as well as anything after it.
		 */
		private Attributes sanitizeAttrs(int firstBad, Attributes attrs) {
			final MyAttributes.Entry[] entries = new MyAttributes.Entry[attrs.getLength()];
			for (int i = 0; i < firstBad; i++) {
				entries[i] = new MyAttributes.Entry(attrs, i);
			}

			String firstBadName = attrs.getLocalName(firstBad);
			String firstBadValue = attrs.getValue(firstBad);
			entries[firstBad] = new MyAttributes.Entry(attrs, firstBad, sanitizeString(firstBadValue));
			observeInvalidAttributeValue(firstBadName, firstBadValue);

			for (int i = firstBad + 1; i < entries.length; i++) {
				String lname = attrs.getLocalName(i);
				String value = attrs.getValue(i);
				if (!isValid(value)) {
					this.observeInvalidAttributeValue(lname, value);
					value = sanitizeString(value);
				}
				// Every attribute is kept, so each entry's index matches its position in the
				// array.
				entries[i] = new MyAttributes.Entry(attrs, i, value);
			}

			return new MyAttributes(entries);
		}

		/**
		 * Read-only Attributes over a fixed entry array. The name-lookup maps are built on first
		 * use only.
		 */
		private static final class MyAttributes implements Attributes {
			/** An array of entries. */
			private final Entry[] entryArray;
			/** A map from qualified name to entry. */
			private Map<String, Entry> qMap;
			/** A map from namespace URI and local name to entry. */
			private Map<Pair<String, String>, Entry> ulMap;

			public MyAttributes(Entry[] entries) {
				this.entryArray = entries;
				this.qMap = null;
			}

			private void ensureQMap() {
				if (qMap != null)
					return;

				qMap = new HashMap<String, Entry>();
				for (int i = 0; i < entryArray.length; i++) {
					Entry e = entryArray[i];
					// If two entries share a key, the later one wins the lookup.
					qMap.put(e.qname, e);
				}
			}

			private void ensureULMap() {
				if (ulMap != null)
					return;

				ulMap = new HashMap<Pair<String, String>, Entry>();
				for (int i = 0; i < entryArray.length; i++) {
					Entry e = entryArray[i];
					ulMap.put(Pair.of(e.uri, e.lname), e);
				}
			}

			@Override
			public int getLength() {
				return entryArray.length;
			}

			@Override
			public String getURI(int i) {
				if (i < 0 || i >= entryArray.length)
					return null;
				return entryArray[i].uri;
			}

			@Override
			public String getLocalName(int i) {
				if (i < 0 || i >= entryArray.length)
					return null;
				return entryArray[i].lname;
			}

			@Override
			public String getQName(int i) {
				if (i < 0 || i >= entryArray.length)
					return null;
				return entryArray[i].qname;
			}

			@Override
			public String getType(int i) {
				if (i < 0 || i >= entryArray.length)
					return null;
				return entryArray[i].type;
			}

			@Override
			public String getValue(int i) {
				if (i < 0 || i >= entryArray.length)
					return null;
				return entryArray[i].value;
			}

			@Override
			public String getType(String qname) {
				ensureQMap();
				Entry e = qMap.get(qname);
				if (e == null)
					return null;
				return e.type;
			}

			@Override
			public String getValue(String qname) {
				ensureQMap();
				Entry e = qMap.get(qname);
				if (e == null)
					return null;
				return e.value;
			}

			@Override
			public int getIndex(String qName) {
				ensureQMap();
				Entry e = qMap.get(qName);
				if (e == null)
					return -1;
				return e.index;
			}

			@Override
			public String getType(String uri, String localName) {
				ensureULMap();
				Entry e = ulMap.get(Pair.of(uri, localName));
				if (e == null)
					return null;
				return e.type;
			}

			@Override
			public String getValue(String uri, String localName) {
				ensureULMap();
				Entry e = ulMap.get(Pair.of(uri, localName));
				if (e == null)
					return null;
				return e.value;
			}

			@Override
			public int getIndex(String uri, String localName) {
				ensureULMap();
				Entry e = ulMap.get(Pair.of(uri, localName));
				if (e == null)
					return -1;
				return e.index;
			}

			public Entry[] getEntryArray() {
				return entryArray;
			}

			public Map<String, Entry> getqMap() {
				return qMap;
			}

			public void setqMap(Map<String, Entry> qMap) {
				this.qMap = qMap;
			}

			public Map<Pair<String, String>, Entry> getUlMap() {
				return ulMap;
			}

			public void setUlMap(Map<Pair<String, String>, Entry> ulMap) {
				this.ulMap = ulMap;
			}

			/**
			 * An attribute entry.
			 */
			public static final class Entry {
				/** The namespace URI. */
				public final String uri;
				/** The local name. */
				public final String lname;
				/** The qualified name. */
				public final String qname;
				/** The value. */
				public final String value;
				/** The type. */
				public final String type;
				/** The index. */
				public final int index;

				public Entry(Attributes attr, int index) {
					this(attr, index, attr.getValue(index));
				}

				public Entry(Attributes attr, int index, String value) {
					this.uri = attr.getURI(index);
					this.lname = attr.getLocalName(index);
					this.qname = attr.getQName(index);
					this.value = value;
					this.type = attr.getType(index);
					this.index = index;
				}
			}
		}
	}

}
