/*
 * Runs as one analyzer stage: the constructor fixes the rule list, the program model and the
 * custom checkers, and run() then hands every XML file and then every property file to parallel
 * tasks. For each XML file the code parses it, picks rules by kind and file-name pattern, and
 * sends each rule either to a registered checker or to the XPath evaluation, whose hits addVuln
 * turns into line-located findings. Property files are parsed once, and each applicable rule
 * reports either every matching entry or a single finding when no key matches. Fields are set in
 * the constructor and only read afterwards, so the tasks share them without changing them.
 */
package cn.com.solbevel.java.config;

import cn.com.solbevel.java.ast.ASTNodeVulnerability;
import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.java.config.checker.MissingFilterDefinitionChecker;
import cn.com.solbevel.java.config.checker.MissingServletMappingChecker;
import cn.com.solbevel.java.config.property.PropertiesParser;
import cn.com.solbevel.java.config.property.PropertiesResult;
import cn.com.solbevel.java.config.xml.XmlFile;
import cn.com.solbevel.java.config.xml.XmlFileParser;
import cn.com.solbevel.java.progress.ProgressUtil;
import cn.com.solbevel.java.rules.ConfigRule;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.StringMatcher;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.Analyzer;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.backend.data.Lifetime;
import cn.com.solbevel.scan.backend.data.ProgramModel;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.util.SKYFile;
import cn.com.solbevel.util.SourceFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.apache.xpath.objects.XObject;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Checks the project's XML files against the config rules that match XML (a registered checker or
 * the rule's XPath) and its property files against those that match properties (matching entries,
 * or a missing key), each file against the rules whose config file pattern matches its name. Each
 * file is a separate task, and each match is recorded as a vulnerability.
 */
public class ConfigFileAnalyzer extends Analyzer {

	/**
	 * Every config rule of the rule set, read once in the constructor; XML and property analysis
	 * each filter it by kind and file-name pattern.
	 */
	private final List<ConfigRule> rules;

	/**
	 * Used only to expire the config-analysis data when the stage asks for it.
	 */
	private final ProgramModel programModel;

	// map of ruleID to a configChecker instance, used instead of
	// the xpath check for that rule
	private Map<String, ConfigChecker> ruleIdAndConfigCheckerMap = new HashMap<>();

	/**
	 * Source of the XML and property file sets and of the relative paths used in missing-key
	 * findings.
	 */
	private SkyCSharpProject skyCSharpProject;

	public ConfigFileAnalyzer(SkyCSharpProject skyCSharpProject) {
		super();
		this.skyCSharpProject = skyCSharpProject;
		// Each checker is keyed by its own rule ID; if two returned the same ID, the later one
		// would replace the earlier in the map.
		List<ConfigChecker> configCheckers = new ArrayList<>();
		configCheckers.add(new MissingFilterDefinitionChecker());
		configCheckers.add(new MissingServletMappingChecker());
		for (ConfigChecker configChecker : configCheckers) {
			ruleIdAndConfigCheckerMap.put(configChecker.getRuleID(), configChecker);
		}
		// Rules are fetched at construction, so this analyzer works with the rule set as it stands
		// when it is built.
		this.rules = Rules.getRuleSet().getAllConfigRules();
		this.programModel = BackEnd.getInstance().getProgramModel();
	}

	@Override
	@NotNull
	public String getName() {
		return "ConfigFileAnalyzer";
	}

	@Override
	@NotNull
	public String getPoolSize() {
		// The pool size string is the analyzer name, passed to Parallelizer alongside each task
		// name.
		return "ConfigFileAnalyzer";
	}

	@Override
	@NotNull
	public String getDirective() {
		return "configuration";
	}

	@Override
	public void expireProgramModelData() {
		programModel.expire(Lifetime.CONFIG_ANALYSIS);
	}

	@Override
	public void run() {
		Set<SourceFile> xmlFiles = skyCSharpProject.getAllxmls();
		Set<SourceFile> propertyFiles = skyCSharpProject.getProperties();
		int size = xmlFiles.size() + propertyFiles.size();
		// Progress is sized to the XML and property files together, and each analyzeXmlFile and
		// analyzePropertyFile call clicks once. Errors from one file go to exceptionHandler.
		ProgressUtil.start(ProgressUtil.Proportion.CONFIG, size);
		// Task names get an Xml or Properties suffix to tell the two batches apart; XML files are
		// submitted before property files.
		Parallelizer.multithreadP1(getName()+"Xml", getPoolSize(), xmlFiles,
				this::analyzeXmlFile, this::exceptionHandler);
		Parallelizer.multithreadP1(getName()+"Properties", getPoolSize(), propertyFiles,
				this::analyzePropertyFile, this::exceptionHandler);
		ProgressUtil.end();
	}

	/**
	 * Progress clicks before parsing, so a file counts as done even when parsing throws or the
	 * root is missing. A null root element skips every rule. For each rule that targets XML and
	 * whose config-file pattern matches the bare file name, not its path, a registered checker for
	 * the rule ID takes precedence over the XPath test.
	 */
	private void analyzeXmlFile(SourceFile xmlFile) throws IOException, TransformerException {
		ProgressUtil.click();
		MessageManager.logVerbose("Starting config analysis on file "+xmlFile.getPath());
		XmlFileParser parser = new XmlFileParser(xmlFile);
		XmlFile parsedFile = parser.parse();
		Element rootElement = parsedFile.getElem();
		if (rootElement == null) {
			return;
		}

		for (ConfigRule r : rules) {
			if (!r.isMatchXML())
				continue;

			String fileName = xmlFile.getName();

			if (!r.getConfigFile().matches(fileName))
				continue;
			// try to get the configChecker, to perform complicated checks
			ConfigChecker configChecker = ruleIdAndConfigCheckerMap.get(r.getRuleID());
			if (configChecker != null) {
				configChecker.check(parsedFile, rootElement, r);
			} else {
				xpathCheck(xmlFile, parsedFile, r);
			}
		}
	}

	/**
	 * Does nothing when the rule has no XPath. A version of exactly 1 goes through the XPath 1
	 * evaluator, which returns an XObject; any other version, including 0, goes through the XPath
	 * 2 evaluator. In both, a true boolean gives one finding located by the expression and
	 * report-at path, while a node set gives one finding per node, ignores report-at and logs that
	 * it did so.
	 */
	private void xpathCheck(SourceFile xmlFile, XmlFile parsedFile, ConfigRule r) throws TransformerException {
		String xPathExpression = r.getxPathExpression();
		String xPathReportAt = r.getxPathReportAt();
		if (xPathExpression == null) {
			return;
		}

		if (r.getXpathVersion() == 1) {
			XObject o = parsedFile.evalXPathExpression(xPathExpression);
			if (o == null) {
				return;
			}
			if (o.getType() == XObject.CLASS_BOOLEAN && o.bool()) {
				addVuln(null, parsedFile, xPathExpression, xPathReportAt, r, xmlFile);
			} else if (o.getType() == XObject.CLASS_NODESET) {
				NodeIterator ns = o.nodeset();
				if (xPathReportAt != null) {
					MessageManager.log("Ignoring reporton for nodeset match in rule: " + r.getRuleID());
				}
				try {
					// An exception while walking the nodes is logged and ends the walk; findings
					// for nodes already visited stay recorded.
					for (Node n; (n = ns.nextNode()) != null;) {
						addVuln(n, parsedFile, xPathExpression, null, r, xmlFile);
					}
				} catch (Exception e) {
					MessageManager.log("e: " + e);
				}
			}
			else if (o.getType() == XObject.CLASS_NULL || o.getType() == XObject.CLASS_BOOLEAN) {
				return;
			}
			// should not happen
			else {
				MessageManager.log("Rule not matched: " + o.getType() + "; o: " + o);
			}
		} else { // xpath version 2+
			Object o = parsedFile.evalXPath2Expression(xPathExpression);
			// An empty node list, a false Boolean or any other result type adds nothing and logs
			// nothing.
			if (o instanceof net.sf.saxon.dom.DOMNodeList && ((net.sf.saxon.dom.DOMNodeList) o).getLength() > 0) {
				if (xPathReportAt != null) {
					MessageManager.log("Ignoring reporton for nodeset match in rule: " + r.getRuleID());
				}
				for (int i = 0; i < ((net.sf.saxon.dom.DOMNodeList) o).getLength(); i++) {
					addVuln(((net.sf.saxon.dom.DOMNodeList) o).item(i), parsedFile, xPathExpression, null, r, xmlFile);
				}
			} else if (o instanceof Boolean && ((Boolean) o)) {
				addVuln(null, parsedFile, xPathExpression, xPathReportAt, r, xmlFile);
			}
		}
	}

	/**
	 * A not-present rule reports when no key matches the name matcher; otherwise each entry
	 * matching both name and value is reported.
	 */
	private void matchProperties(SourceFile propFile,
								   PropertiesResult propertiesResult, ConfigRule r) {
		StringMatcher propertyName = r.getPropertyName();
		StringMatcher propertyValue = r.getPropertyValue();
		if (r.isNotPresent()) {
			doMissingKeyCheck(propertiesResult, propertyName, r);
		}
		else {
			doValueCheck(propertiesResult, propertyName, propertyValue, r);
		}
	}

	/**
	 * As with XML, progress clicks first, and a null parse result skips the file. Rules are picked
	 * by property kind and by a config-file pattern matched against the bare file name.
	 */
	private void analyzePropertyFile(SourceFile propFile) {
		ProgressUtil.click();
		MessageManager.logVerbose("Starting config analysis on file "+propFile.getPath());
		PropertiesResult propertiesResult = PropertiesParser.parse(propFile);
		if (propertiesResult == null) {
			return;
		}
		for (ConfigRule r : rules) {
			if (!r.isMatchProperty())
				continue;

			String fileName = propFile.getName();

			if (!r.getConfigFile().matches(fileName))
				continue;
			matchProperties(propFile, propertiesResult, r);
		}
	}

	/**
	 * Logs error 1010 with the name of the file whose task threw.
	 */
	private void exceptionHandler(Throwable e, SKYFile file) {
		MessageManager.error(1010, e, file.getName());
	}

	/**
	 * Reports each matching entry at its own line, column 0 to column 0, with the entry's value as
	 * both match and message text; the label and match-text arguments are null.
	 */
	private void doValueCheck(PropertiesResult file, StringMatcher nm, StringMatcher vm, ConfigRule rule) {
		SourceFile propFile = file.getSourceFile();
		List<PropertiesResult.PropertyEntry> tmpResults = hasMatch(file, nm, vm);
		if (tmpResults != null) {
			for (PropertiesResult.PropertyEntry val : tmpResults) {
				int[] lineAndColumn = { val.getLine(), 0, val.getLine(), 0 };
				String matchString = val.getValue();
				String messageString = val.getValue();
				ASTNodeVulnerability.add(lineAndColumn, rule, propFile, matchString, messageString, null, null);
			}
		}
	}

	/**
	 * Collects the entries of the Properties file whose key matches the name
	 * matcher and whose value matches the value matcher (or any value if no
	 * value matcher is supplied).
	 *
	 * @param file         The Properties file
	 * @param nameMatcher  the matcher for the key of the property
	 * @param valueMatcher the matcher for the value of the property, may be null
	 * @return the matching entries
	 */
	public static List<PropertiesResult.PropertyEntry> hasMatch(PropertiesResult file, StringMatcher nameMatcher, StringMatcher valueMatcher) {
		List<PropertiesResult.PropertyEntry> retVal = new ArrayList<>();
		for (PropertiesResult.PropertyEntry entry : file.getPropertyEntries()) {
			// Results keep the order given by getPropertyEntries, and a repeated key yields one
			// result per matching entry; nameMatcher must be non-null.
			if (nameMatcher.matches(entry.getKey())) {
				if (valueMatcher == null || valueMatcher.matches(entry.getValue()))
					retVal.add(entry);
			}
		}
		return retVal;
	}

	private void doMissingKeyCheck(PropertiesResult file, StringMatcher nameMatcher, ConfigRule rule) {
		for (PropertiesResult.PropertyEntry entry : file.getPropertyEntries()) {
			if (nameMatcher.matches(entry.getKey())) {
				return;
			}
		}
		StringBuilder iid = new StringBuilder();
		iid.append(skyCSharpProject.getRelativePath(file.getSourceFile().getFilePath()));
		iid.append(" ");
		iid.append(nameMatcher.toString());
		iid.append(" ");
		iid.append(rule.getRuleID());
		int[] lineAndColumn = { 1, 0, 1, 0 };
		String matchString = iid.toString();
		String messageString = matchString;
		ASTNodeVulnerability.add(lineAndColumn, rule, file.getSourceFile(), matchString, messageString);
	}

	  /**
	   * With a node, a text node is swapped for its parent so the line and name refer to the
	   * enclosing element. Without one, the line comes from the expression and report-at path, and
	   * any name found is written into the builder.
	   */
	  private void addVuln(Node n, XmlFile parsedFile, String xpath, String reportOn, ConfigRule r, SourceFile xmlFile) {
		    String nodeName = "";
		    String label = null;
		    String matchText = null;
		    int lineNumber;
		    if (n != null) {
		      if (n.getNodeType() == Node.TEXT_NODE) {
		        n = n.getParentNode();
		      }
		      lineNumber = parsedFile.getLineNumberForNode(n);
		      if (n.getNodeName() != null) {
		        nodeName = n.getNodeName();
		      }
		    } else {
		      StringBuilder strBuilder = new StringBuilder();
		      lineNumber = parsedFile.getLineNumberForXPathMatch(xpath, reportOn, strBuilder);
		      if (strBuilder.length() > 0) {
		        nodeName = strBuilder.toString();
		      }
		    }
		    if (lineNumber == -1) {
		      MessageManager.log("No line number for config vuln: " + xpath + " rule: " + r.getRuleID() + " in file: " + xmlFile);
		    }
		    lineNumber = lineNumber == 0 ? 1 : lineNumber;
		    int[] lineAndColumn = { lineNumber, 0, lineNumber, 0 };
		    // A blank node name falls back to the report-at path, and a null one of those to an
		    // empty string, so the match text is never null.
		    String matchString = StringUtils.isNotBlank(nodeName) ? nodeName : reportOn;
		    if (matchString == null) {
		      matchString = "";
		    }
		    if (label == null && matchText == null) {
		      ASTNodeVulnerability.add(lineAndColumn, r, xmlFile, matchString, matchString);
		    } else {
		      ASTNodeVulnerability.add(lineAndColumn, r, xmlFile, matchString, matchString, label, matchText);
		    }
		  }
}
