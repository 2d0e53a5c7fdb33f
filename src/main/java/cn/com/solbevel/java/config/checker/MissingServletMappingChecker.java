/*
 * Reports servlet elements whose servlet-name has no servlet-mapping with the same name under the
 * root. check groups both kinds of children by their servlet-name text and skips three fixed
 * names. It adds one finding per unmatched servlet element through ASTNodeVulnerability.add,
 * leaving out elements whose line is -1. The relative order of definitions and mappings is not
 * examined.
 */
package cn.com.solbevel.java.config.checker;

import cn.com.solbevel.java.ast.ASTNodeVulnerability;
import cn.com.solbevel.java.config.ConfigChecker;
import cn.com.solbevel.java.config.xml.XmlFile;
import cn.com.solbevel.java.rules.ConfigRule;
import cn.com.solbevel.util.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class MissingServletMappingChecker implements ConfigChecker {

	public String getRuleID() {
		return "3DF6C7FF-5C02-4942-8605-25EACE8D7BCD";
	}

	public void check(XmlFile parsedFile, Element rootElement, ConfigRule configRule) {
		List<Element> servletElementList = XMLUtils.getChildren(rootElement, "servlet");
		// With no servlets, nothing can lack a mapping.
		if (servletElementList.isEmpty()) {
			return;
		}
		// Grouped per name so that every duplicate definition of an unmapped name is reported.
		Map<String, List<Element>> servletNameAndElementMap = new HashMap<String, List<Element>>();
		for (Element servletElement : servletElementList) {
			String name = XMLUtils.getChildText(servletElement, "servlet-name");
			List<Element> elements = servletNameAndElementMap.get(name);
			if (elements == null) {
				elements = new ArrayList<Element>();
				servletNameAndElementMap.put(name, elements);
			}
			elements.add(servletElement);
		}
		List<Element> servletMappingElementList = XMLUtils.getChildren(rootElement, "servlet-mapping");
		Map<String, List<Element>> servletMappingNameAndElementMap = new HashMap<String, List<Element>>();
		for (Element servletMappingElement : servletMappingElementList) {
			String name = XMLUtils.getChildText(servletMappingElement, "servlet-name");
			List<Element> elements = servletMappingNameAndElementMap.get(name);
			if (elements == null) {
				elements = new ArrayList<Element>();
				servletMappingNameAndElementMap.put(name, elements);
			}
			elements.add(servletMappingElement);
		}
		for (Map.Entry<String, List<Element>> entry : servletNameAndElementMap.entrySet()) {
			String servletName = entry.getKey();
			// 将动态 Servlet 排除
			if ("atg.nucleus.servlet.NucleusServlet".equals(servletName)) {
				continue;
			} else if ("org.apache.tiles.web.startup.TilesServlet".equals(servletName)) {
				continue;
			} else if ("atg.nucleus.servlet.SessionNameContextServlet".equals(servletName)) {
				continue;
			}
			// The skipped names are matched against the servlet-name text only, so any other name
			// is still checked.
			List<Element> servletElements = entry.getValue();
			List<Element> servletMappingElements = servletMappingNameAndElementMap.get(servletName);
			// Findings come only when there is no same-named mapping at all; how many mappings
			// exist and where they sit do not matter.
			if (servletMappingElements == null) {
				for (Element servletElement : servletElements) {
					int lineNumberForNode = parsedFile.getLineNumberForNode(servletElement);
					// A line of -1 marks a node with no known position, and such servlets are
					// skipped.
					if (lineNumberForNode != -1) {
						int[] lineAndColumn = { lineNumberForNode, 0, lineNumberForNode, 0 };
						ASTNodeVulnerability.add(lineAndColumn, configRule, parsedFile.getSourceFile(),
								servletElement.getTagName(), servletElement.getTagName());
					}
				}
			}
		}
	}

}
