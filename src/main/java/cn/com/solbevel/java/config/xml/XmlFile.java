package cn.com.solbevel.java.config.xml;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.util.SourceFile;

import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.saxon.xpath.XPathFactoryImpl;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlFile {
	/**
	 * Getter for elem
	 * 
	 * @return the elem
	 */
	public Element getElem() {
		return elem;
	}

	/**
	 * Getter for lineMap
	 * 
	 * @return the lineMap
	 */
	public HashMap<Node, Integer> getLineMap() {
		return lineMap;
	}

	private SourceFile sourceFile;

	private Element elem;

	private HashMap<Node, Integer> lineMap;

	/**
	 * Built on the first evalXPath2Expression call and reused, so prefixes are resolved against
	 * elem's namespace declarations.
	 */
	private XPath xp; // saved for later use

	public XmlFile(SourceFile sourceFile, Element elem,
			HashMap<Node, Integer> lines) {
		this.sourceFile = sourceFile;
		this.elem = elem;
		this.lineMap = lines;
	}

	public SourceFile getSourceFile() {
		return sourceFile;
	}

	/**
	 * Uses XPath 1.0 with elem as context. Any exception is logged and null is returned, so
	 * callers must handle null.
	 */
	public XObject evalXPathExpression(String xpathExpr) {
		try {
			return XPathAPI.eval(this.elem, xpathExpr);
		} catch (Exception e) { // don't want this to be an issue
			MessageManager.log("Exception evaluating XPath expression '"
					+ xpathExpr + "' in " + this.sourceFile.getPath() + " : "
					+ e.getMessage());
			return null;
		}
	}

	public Object evalXPath2Expression(String xpathExpr) {
		try {
			// one time initialization
			if (xp == null) {
				PrefixResolver toUse = new PrefixResolverDefault(
						(elem.getNodeType() == Node.DOCUMENT_NODE) ? ((Document) elem)
								.getDocumentElement() : elem);
				NamespaceContext ctx = new NamespaceContext() {
					@Override
					public String getNamespaceURI(String prefix) {
						return toUse.getNamespaceForPrefix(prefix);
					}

					// Dummy implementation - not used!
					@Override
					public Iterator<String> getPrefixes(String val) {
						return null;
					}

					// Dummy implementation - not used!
					@Override
					public String getPrefix(String uri) {
						return null;
					}

				};

				// Saxon's factory is created directly rather than through
				// XPathFactory.newInstance, so XPath 2.0 syntax is accepted whichever JAXP
				// provider is on the classpath.
				XPathFactory xpf = new XPathFactoryImpl();
				xp = xpf.newXPath();
				xp.setNamespaceContext(ctx);
			}

			// The expression is compiled again on every call.
			XPathExpression xpe = xp.compile(xpathExpr);
			Object result;

			// try evaluation returning a nodeset first, if that fails, evaluate
			// using boolean
			try {
				// An expression whose result is not a node sequence, such as "count(x) > 1", fails
				// as NODESET and is evaluated again as BOOLEAN, so callers get either a NodeList
				// or a Boolean.
				result = xpe.evaluate(elem, XPathConstants.NODESET);
			} catch (XPathExpressionException e) {
				result = xpe.evaluate(elem, XPathConstants.BOOLEAN);
			}
			return result;
		} catch (Exception e) { // don't want this to be an issue
			MessageManager.log("Exception evaluating XPath expression '"
					+ xpathExpr + "' in " + this.sourceFile.getPath() + " : "
					+ e.getMessage());
			return null;
		}
	}

	/**
	 * Get the line number for a particular xPathExpr by mapping the xPathExpr
	 * to nodes that are within our DOM. If we can find a node for this xPath
	 * expression, we then return the line number for that node. If we can't
	 * find it we return an approximate line number based on searching backwards
	 * until we find a node with line number information.
	 * 
	 * @param xPathExpr
	 *            - xPath expression we want a line number for
	 * @param reportingNode
	 *            - the node that is suppose to contain xPathExpr - typically
	 *            the parent or parent's parent, etc that contains xpath
	 * @param strBuilder
	 *            - StringBuilder to receive a copy of the node name we matched
	 *            on
	 * @return line number for the xPathExpr
	 */
	public int getLineNumberForXPathMatch(String xPathExpr, String reportingNode, StringBuilder strBuilder) {
		// In some cases it's perfectly ok for reportingNode to be null - so
		// look for either a reportingNode or xPathExpr.

		if (reportingNode == null) {
			return getApproxLineNumber(xPathExpr, strBuilder);
		}
		try {
			// Counts as an exact match only if the node has an entry in lineMap; otherwise the
			// approximate search is used.
			Node node = XPathAPI.selectSingleNode(this.elem, reportingNode.trim());
			if (node != null && this.lineMap.get(node) != null) {
				if (node.getNodeName() != null) {
					strBuilder.append(node.getNodeName());
				}
				return this.lineMap.get(node);
			}
		} catch (Exception e) {
			MessageManager.log(e.getMessage());
		}

		// we didn't find it so try to get an approx. line number based on the
		// reportingNode
		int lineNum = getApproxLineNumber(reportingNode, strBuilder);
		// 0 means the reportingNode path gave no line, so xPathExpr is tried next.
		if (lineNum != 0) {
			return lineNum;
		}

		// we still didn't get a line number so use the xPathExpr as a last
		// resort
		return getApproxLineNumber(xPathExpr, strBuilder);

	}

	/**
	 * Get an approximate line number based on searching 'up' the xpath
	 * expression to find the first match of a node that contains lineMap info
	 * 
	 * @param expr
	 *            - xpath expr to use to search
	 * @return an approximate line number based on the location of the last node
	 *         expression found that contains line map info.
	 */
	private int getApproxLineNumber(String expr, StringBuilder strBuilder) {
		try {
			// Everything before the first '/' is dropped. For "/a/b/c = 'x'" the scan stops at '='
			// and "/a/b/c" is queried. An expression with no '/' throws here and ends up returning
			// 0.
			int first = expr.indexOf('/');
			int last = expr.lastIndexOf('/');

			/*
			 * If there is a comparison as part of this last node then strip it
			 * off
			 */
			int i;
			// Scans only from the last '/', so predicates in earlier steps are kept. A space
			// followed by '-' counts as subtraction, while a bare '-' stays part of a name such as
			// "my-tag".
			loop: for (i = last; i < expr.length(); ++i) {
				switch (expr.charAt(i)) {
				case '!':
				case '<':
				case '>':
				case '+':
				case '*':
				case '=':
				case ')':
					break loop;
				case ' ':
					if (i + 1 < expr.length() && expr.charAt(i + 1) == '-')
						break loop;
				}
			}

			String pieceWereFinding = expr.substring(first, i);
			Node node = XPathAPI.selectSingleNode(this.elem, pieceWereFinding.trim());
			// Trailing steps are dropped until something matches: "/a/b/c", then "/a/b", then
			// "/a". Once a single step remains, elem itself becomes the starting node.
			while (node == null) {
				int whereILost = pieceWereFinding.lastIndexOf('/');
				if (whereILost <= 0) {
					// the xpath expression has no more tokens and we're not
					// finding anything at the node level so
					// search up the tree to find the first node with line
					// number info
					node = this.elem;
					break;
				}
				pieceWereFinding = pieceWereFinding.substring(0, whereILost).trim();
				node = XPathAPI.selectSingleNode(this.elem, pieceWereFinding);
			}

			// If we matched on an attribute node, move to the owner element
			// because attributes are not reachable via a parent chain
			if (node instanceof Attr) {
				// An attribute has no parent node, so without this step the climb below would end
				// at null.
				node = ((Attr) node).getOwnerElement();
			}

			// now search up the tree until we find a node in our lineNumber map
			while (node != null && this.lineMap.get(node) == null) {
				node = node.getParentNode();
			}

			// This method uses 0 for no line, unlike getLineNumberForNode, which uses -1.
			if (node == null) {
				// we never found a match in our line number map
				return 0;
			}

			if (node.getNodeName() != null) {
				strBuilder.append(node.getNodeName());
			}

			// return the line number mapped from that node
			return this.lineMap.get(node);
		} catch (Exception e) {
			// we don't want null pointer exceptions ruining our day!
			MessageManager.log(e.getMessage());
			return 0;
		}
	}

	/**
	 * Get the line number associated with this node, or -1 if - well - we
	 * couldn't get it.
	 * 
	 * @param node
	 * @return line number associated with node or -1 if we don't have mapping
	 *         data for this node.
	 */
	public int getLineNumberForNode(Node node) {
		Integer ret = this.lineMap.get(node);
		return ret == null ? -1 : ret;
	}

}
