/*
 * Reports filter-mapping elements under the root that have no filter with the same filter-name, or
 * whose same-named filters all appear on a later line. check groups both kinds of children by
 * their filter-name text, then walks the mapping groups, and precedingContains compares line
 * numbers from the parsed file for the ordering case. Each finding goes to
 * ASTNodeVulnerability.add, and elements whose line is -1 are not reported.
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

public class MissingFilterDefinitionChecker implements ConfigChecker {

	public String getRuleID() {
		return "74DA21F1-9078-44BC-BF9A-F2D1E456D210";
	}

	public void check(XmlFile parsedFile, Element rootElement, ConfigRule configRule) {
		List<Element> filterMappingElementList = XMLUtils.getChildren(rootElement, "filter-mapping");
		// With no mappings there is nothing to report, so the filter children are never collected.
		if (filterMappingElementList.isEmpty()) {
			return;
		}
		// A list per name keeps duplicates, so every mapping that shares a name is reported, not
		// just one.
		Map<String, List<Element>> filterMappingNameAndElementMap = new HashMap<String, List<Element>>();
		for (Element filterMappingElement : filterMappingElementList) {
			String name = XMLUtils.getChildText(filterMappingElement, "filter-name");
			List<Element> elements = filterMappingNameAndElementMap.get(name);
			if (elements == null) {
				elements = new ArrayList<Element>();
				filterMappingNameAndElementMap.put(name, elements);
			}
			elements.add(filterMappingElement);
		}
		List<Element> filterElementList = XMLUtils.getChildren(rootElement, "filter");
		Map<String, List<Element>> filterAndElementMap = new HashMap<String, List<Element>>();
		for (Element filterElement : filterElementList) {
			String name = XMLUtils.getChildText(filterElement, "filter-name");
			List<Element> elements = filterAndElementMap.get(name);
			if (elements == null) {
				elements = new ArrayList<Element>();
				filterAndElementMap.put(name, elements);
			}
			elements.add(filterElement);
		}
		for (Map.Entry<String, List<Element>> entry : filterMappingNameAndElementMap.entrySet()) {
			String filterMappingName = entry.getKey();
			List<Element> filterMappingElements = entry.getValue();
			List<Element> filterElements = filterAndElementMap.get(filterMappingName);
			// A null lookup means no filter element carries this name anywhere under the root.
			if (filterElements == null) {
				for (Element filterMappingElement : filterMappingElements) {
					int lineNumberForNode = parsedFile.getLineNumberForNode(filterMappingElement);
					// A line of -1 means no position is known for the node, so no finding is added
					// for it.
					if (lineNumberForNode != -1) {
						int[] lineAndColumn = { lineNumberForNode, 0, lineNumberForNode, 0 };
						ASTNodeVulnerability.add(lineAndColumn, configRule, parsedFile.getSourceFile(),
								filterMappingElement.getTagName(), filterMappingElement.getTagName());
					}
				}
			} else {
				// check preceding filter definition
				for (Element filterMappingElement : filterMappingElements) {
					int lineNumberForNode = parsedFile.getLineNumberForNode(filterMappingElement);
					// The mapping is reported only if none of the same-named filters sits on or
					// before its line. The -1 test comes first, so precedingContains is never
					// asked about a mapping with no line.
					if (lineNumberForNode != -1 && !precedingContains(parsedFile, filterMappingElement, filterElements)) {
						int[] lineAndColumn = { lineNumberForNode, 0, lineNumberForNode, 0 };
						ASTNodeVulnerability.add(lineAndColumn, configRule, parsedFile.getSourceFile(),
								filterMappingElement.getTagName(), filterMappingElement.getTagName());
					}
				}
			}
		}
	}

	private boolean precedingContains(XmlFile parsedFile, Element filterMappingElement,
			List<Element> filterElements) {
		boolean precedingContains = false;
		for (Element filterElement : filterElements) {
			int lineNumberForNode = parsedFile.getLineNumberForNode(filterElement);
			if (lineNumberForNode != -1 && lineNumberForNode <= parsedFile.getLineNumberForNode(filterMappingElement)) {
				precedingContains = true;
			}
		}
		return precedingContains;
	}

}
