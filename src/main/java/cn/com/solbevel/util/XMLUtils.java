/*
 * Helpers that read direct child elements of a DOM element by tag name.
 */
package cn.com.solbevel.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

public final class XMLUtils {

    private XMLUtils() {
    }

    /** The direct child elements with the given tag name, in document order. */
    public static List<Element> getChildren(Element parent, String tagName) {
        List<Element> children = new ArrayList<Element>();
        // Only direct children are looked at, unlike getElementsByTagName, which searches all
        // descendants.
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Text, comment and other non-element nodes are skipped, and the tag name must match
            // exactly, prefix included.
            if (child instanceof Element && tagName.equals(((Element) child).getTagName())) {
                children.add((Element) child);
            }
        }
        return children;
    }

    /** The trimmed text of the first direct child element with the given tag name, or null. */
    public static String getChildText(Element parent, String tagName) {
        List<Element> children = getChildren(parent, tagName);
        // getTextContent joins the text of all descendants; a missing child gives null, an empty
        // one "".
        return children.isEmpty() ? null : children.get(0).getTextContent().trim();
    }
}
