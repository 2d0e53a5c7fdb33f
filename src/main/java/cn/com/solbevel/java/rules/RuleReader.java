/*
 * Loads XML rule, configuration, check-model and safe-function files into the shared RuleSet, the
 * flag-type map and EngineConfig's static tag collections. Every file goes through getDocument,
 * which configures a DocumentBuilder and, for .cf rule files, passes the stream through
 * Sky_CoderXL.decryptData before parsing; any failure yields null, and the caller then reads
 * nothing from that file. readRule walks the Rules section, builds one rule object per recognised
 * element name and registers it through addRule, which also recurses into map, list and sink
 * sub-rules. It then reads flag declarations, bug info entries and rule set groups. The static
 * helpers turn method-definition elements into Identifier matchers and look up direct children
 * only, treating a repeated single child as absent.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.common.EngineConfig;
import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.java.results.BugInfo;
import cn.com.solbevel.java.rules.bean.MatchType;
import cn.com.solbevel.java.rules.bean.RulePattern;
import cn.com.solbevel.java.rules.bean.RuleValue;
import cn.com.solbevel.java.rules.flags.TaintFlag;
import cn.com.solbevel.java.rules.structural.CleanseFunctionRule;
import cn.com.solbevel.java.rules.structural.CleanseStructuralRule;
import cn.com.solbevel.java.rules.structural.EntrypointStructuralRule;
import cn.com.solbevel.java.rules.structural.LambdaCallStructuralRule;
import cn.com.solbevel.java.rules.structural.SinkFunctionStructuralRule;
import cn.com.solbevel.java.rules.structural.SinkStructuralRule;
import cn.com.solbevel.java.rules.structural.SourceFunctionStructuralRule;
import cn.com.solbevel.java.rules.structural.SourceStructuralRule;
import cn.com.solbevel.java.rules.structural.TransferFunctionStructuralRule;
import cn.com.solbevel.java.rules.structural.TransferStructuralRule;
import cn.com.solbevel.java.rules.structural.WriteStructuralRule;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.java.util.ProjectUtil;
import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class RuleReader {
	private static final Logger LOG = Logger.getLogger(RuleReader.class);
	/**
	 * Receives everything this reader builds: rules by id, plain data lists and maps, bug infos,
	 * rule set groups, safe-function identifiers and check-model category ids. It is supplied by
	 * the caller and filled in place.
	 */
	private RuleSet ruleSet;
	/**
	 * Filled by readRule from Sign and UserSign declarations, mapping each flag name to its type;
	 * it is held by reference, so the caller sees every entry added here.
	 */
	private Map<String, Rules.FlagType> declaredFlags;

	public RuleReader(RuleSet ruleSet, Map<String, Rules.FlagType> declaredFlags) {
		this.ruleSet = ruleSet;
		this.declaredFlags = declaredFlags;
	}

	/**
	 * Registers a rule under its id in the rule set's id map. A blank id drops the rule silently,
	 * together with any sub-rules it carries. For a first-seen id the method recurses into the
	 * sub-rules of MapRule (store, retrieve, passthrough), ListRule (init, get, remove, add, read)
	 * and DataflowSinkRule (its source rules), so each nested rule is reachable by its own id; a
	 * sub-rule whose id is already stored goes through the same duplicate handling.
	 */
	public void addRule(SKYRule rule) {
		String ruleID = rule.getRuleID();
		if (StringUtils.isBlank(ruleID))
			return;
		Map<String, SKYRule> idAndrRuleMap = ruleSet.getIdAndrRuleMap();
		SKYRule beforeRule = idAndrRuleMap.get(ruleID);
		// On a duplicate ID the incoming rule replaces the stored one only when versionCompare
		// ranks the stored one lower; the error is logged either way. Sub-rules are registered
		// only on the first-seen branch below, not when a rule is replaced.
		if (beforeRule != null) {
			int compareValue = Rules.versionCompare(beforeRule, rule);
			if (compareValue < 0) {
				idAndrRuleMap.put(ruleID, rule);
			}
			LoggerUtil.getLogger()
					.error(new StringBuilder("id:").append(ruleID)
							.append("对应的规则已经存在").toString());
		} else {
			// 初始化map下的规则
			idAndrRuleMap.put(ruleID, rule);
			// These checks are separate ifs, not an else chain, so a rule matching several types
			// has each matching group of sub-rules registered, in the order below.
			if (rule instanceof MapRule) {
				MapRule mapRule = (MapRule) rule;
				// 设置保存规则
				for (MapRule.MapOpSubRule storeSubRule : mapRule
						.getStoreSubRules()) {
					addRule(storeSubRule);
				}
				// 放置获取规则
				for (MapRule.MapOpSubRule retrieveSubRule : mapRule
						.getRetrieveSubRules()) {
					addRule(retrieveSubRule);
				}
				// 设置透传规则
				for (MapRule.PassthroughSubRule passthroughSubRule : mapRule
						.getPassthroughSubRules()) {
					addRule(passthroughSubRule);
				}
			}
			// 初始化List下的规则
			if (rule instanceof ListRule) {
				ListRule listRule = (ListRule) rule;
				// 设置初始化规则
				for (ListRule.InitOpSubRule initOpSubRule : listRule
						.getInitSubRules()) {
					addRule(initOpSubRule);
				}
				// 设置Get规则
				for (ListRule.GetSubRule getSubRule : listRule.getGetSubRules()) {
					addRule(getSubRule);
				}
				// 设置Remove规则
				for (ListRule.RemoveSubRule removeSubRule : listRule
						.getRemoveSubRules()) {
					addRule(removeSubRule);
				}
				// 设置Add规则
				for (ListRule.AddSubRule addSubRule : listRule.getAddSubRules()) {
					addRule(addSubRule);
				}
				// 设置Read规则
				for (ListRule.ReadSubRule readSubRule : listRule
						.getReadSubRules()) {
					addRule(readSubRule);
				}
			}
			// 注册sink规则下的source规则
			if (rule instanceof DataflowSinkRule) {
				DataflowSinkRule dataflowSinkRule = ((DataflowSinkRule) rule);
				for (SourceRule sourceRule : dataflowSinkRule.getSourceRules()) {
					addRule(sourceRule);
				}
			}
		}
	}

	/**
	 * Reads the check-model file named by the current project. The checkModel flag becomes true
	 * only after readCheckModel returns; a blank path or an unparseable file returns with the flag
	 * untouched, and any exception, including one from ProjectUtil.getProject, sets it to false
	 * and is logged rather than thrown.
	 */
	public void loadCheckModel() {
		try {
			SkyCSharpProject skyCSharpProject = ProjectUtil.getProject();
			// 获取模板文件路径
			String checkModelPath = skyCSharpProject.getCheckModelPath();
			// 如果是空，则不进行读取
			if (!StringUtils.isNotBlank(checkModelPath)) {
				return;
			}
			Document doc = getDocument(checkModelPath, false);
			if (doc != null) {
				readCheckModel(doc);
				ruleSet.setCheckModel(true);
			} else {
				return;
			}
		} catch (Exception e) {
			ruleSet.setCheckModel(false);
			LOG.error("解析模板文件异常：", e);
		}
		return;
	}

	/**
	 * 解析指定的模板文件
	 * 
	 * @param doc
	 */
	private void readCheckModel(Document doc) {
		// 获取根节点的Categories节点
		Element categoriesElement = getChildElementByTagName(
				doc.getDocumentElement(), "Categories");
		// Categories must appear exactly once under the root: getChildElementByTagName gives null
		// both when it is missing and when it is repeated, so either case logs this error.
		if (categoriesElement == null) {
			LoggerUtil.getLogger().error("配置模板中:Categories节点不存在");
			return;
		}
		// 获取所有的Category子节点
		List<Element> categoryElements = getChildElementsByTagName(
				categoriesElement, "Category");
		// Ids are appended to the rule set's existing list with no de-duplication, so a repeated
		// Category id or a second load of the file leaves repeats in the list.
		List<String> checkCategoryIds = ruleSet.getCheckCategoryIds();
		for (Element categoryElement : categoryElements) {
			// 获取类目id
			String checkCategoryId = categoryElement.getAttribute("id");
			checkCategoryIds.add(checkCategoryId);
		}
	}

	/**
	 * Reads the engine config file at the given path into EngineConfig's disable-tag collections
	 * via readConfig. A blank path or an unparseable file does nothing, and XPath or other
	 * exceptions are logged and swallowed, so the caller cannot tell whether anything was loaded.
	 */
	public void loadConfig(String configFilePath) {
		try {
			// 如果是空，则不进行读取
			if (!StringUtils.isNotBlank(configFilePath)) {
				return;
			}
			Document doc = getDocument(configFilePath, false);
			if (doc != null) {
				readConfig(doc);
			} else {
				return;
			}
		} catch (Exception e) {
			LOG.error("解析引擎配置文件异常：", e);
		}
		return;
	}

	/**
	 * Loads disableTagsInfo.xml from the classpath and adds the tag attribute of each
	 * /DisableTags/DisableTag element to EngineConfig's filter tag set, skipping blank tags. The
	 * stream is closed when the try block ends, after getDocument has already parsed it; a read
	 * failure leaves doc null and the method returns, while XPath errors propagate to the caller.
	 */
	public void readDisableTags() throws XPathExpressionException {
		Document doc = null;
		String tagsFile = "disableTagsInfo.xml";
		try (InputStream inputStream = RuleReader.class.getClassLoader()
				.getResourceAsStream(tagsFile)) {
			doc = getDocument(tagsFile, inputStream, false);
		} catch (IOException e) {
			LoggerUtil.getLogger().error("读取可信数据源文件异常");
		}
		if (doc == null) {
			return;
		}

		XPathFactory factory = XPathFactory.newInstance();
		XPath xPath = factory.newXPath();
		String expr = "/DisableTags/DisableTag";
		NodeList nodes = (NodeList) xPath.evaluate(expr,
				doc.getDocumentElement(), XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element disableTagElement = (Element) nodes.item(i);
			String disableTag = disableTagElement.getAttribute("tag");
			if (StringUtils.isNoneBlank(disableTag)) {
				EngineConfig.getFilterTagSet().add(new TaintFlag(disableTag));
			}
		}
	}

	// 读取所有禁用的标签
	private void readConfig(Document doc) throws XPathExpressionException {
		// Looks up the DisableTags node under /Configs/SourceTagConfig and walks its direct
		// children, acting only on those named DisableTag; other children and text nodes are
		// passed over.
		XPathFactory factory = XPathFactory.newInstance();
		XPath xPath = factory.newXPath();
		String expr = "/Configs/SourceTagConfig/DisableTags";
		NodeList disableTags = (NodeList) xPath.evaluate(expr,
				doc.getDocumentElement(), XPathConstants.NODE);

		for (int i = 0; i < disableTags.getLength(); i++) {
			// 遍历所有禁用的节点
			Node item = disableTags.item(i);
			String nodeName = item.getNodeName();
			if ("DisableTag".equals(nodeName)) {
				// 获取DisableTag标签
				Element element = (Element) item;
				// 获取标签是否需要在所有的规则里都禁用
				String isDisableAll = element.getAttribute("disableAll");
				// 获取标签的值
				String disableTag = element.getAttribute("tag");
				// Boolean.parseBoolean accepts only a case-insensitive "true", so any other
				// disableAll value restricts the tag to the listed categories. Example:
				// <DisableTag tag="X"
				// disableAll="false"><CategoryId>c1</CategoryId><CategoryId>c2</CategoryId></DisableTag>
				// maps flag X to [c1, c2], while disableAll="TRUE" adds X to the global disable
				// set instead.
				if (!Boolean.parseBoolean(isDisableAll)) {
					// getElementsByTagName searches all descendants, not just direct children, so
					// CategoryId elements nested at any depth below the DisableTag are collected.
					NodeList ruleElements = element
							.getElementsByTagName("CategoryId");
					List<String> categories = new ArrayList<>();
					// 只针对对应的规则进行标签禁用，获取规则id
					for (int j = 0; j < ruleElements.getLength(); j++) {
						categories.add(getTextContentFromElement((Element) ruleElements
								.item(j)));
					}
					// Map.put semantics: a later DisableTag whose flag equals an earlier key
					// replaces that key's category list rather than merging with it.
					EngineConfig.getDisableTagWithCategoryId().put(
							new TaintFlag(disableTag), categories);
				} else {
					EngineConfig.getDisableTagSet().add(
							new TaintFlag(disableTag));
				}
			}
		}
	}

	/**
	 * 加载安全函数
	 */
	public void loadSafeFunction() {
		// Follows the same pattern as loadConfig: the project's safe-function path is read only
		// when it is non-blank, and any exception is logged, leaving the rule set with whatever
		// identifiers were added before the failure.
		try {
			SkyCSharpProject skyCSharpProject = ProjectUtil.getProject();
			// 获取安全函数文件路径
			String safePath = skyCSharpProject.getSafePath();
			// 如果是空，则不进行读取
			if (!StringUtils.isNotBlank(safePath)) {
				return;
			}
			Document doc = getDocument(safePath, false);
			if (doc != null) {
				readSafeFunction(doc);
			} else {
				return;
			}
		} catch (Exception e) {
			LOG.error("解析安全函数文件异常：", e);
		}
		return;
	}

	/**
	 * 最外层包含多个SafeFunction
	 * 
	 * @param doc
	 */
	private void readSafeFunction(Document doc) {
		// 获取根节点的SafeFunction节点
		List<Element> safeFunctionElements = getChildElementsByTagName(
				doc.getDocumentElement(), "SafeFunction");
		Document tempDoc = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();
			tempDoc = builder.newDocument();
		} catch (ParserConfigurationException e) {
			LOG.error(new StringBuilder("Parse DOM builder error:").append(e)
					.toString());
		}
		if (tempDoc == null) {
			return;
		}
		// Each SafeFunction needs exactly one CategoryId child with non-blank text, otherwise it
		// is skipped. The remaining children are optional, and any that is absent or repeated
		// leaves that part of the identifier unset.
		for (Element safeFunctionElement : safeFunctionElements) {
			Element categoryIdElement = getChildElementByTagName(
					safeFunctionElement, "CategoryId");
			if (categoryIdElement == null) {
				continue;
			}
			String categoryId = getTextContentFromElement(categoryIdElement);
			if (StringUtils.isBlank(categoryId)) {
				continue;
			}
			IdentifierSafeFunctionImpl identifier = new IdentifierSafeFunctionImpl();

			Element namespaceNameElement = getChildElementByTagName(
					safeFunctionElement, "NamespaceName");
			// Namespace and function names go through createStringMatcher, while class, return and
			// argument types use createClassStringMatcher, all with false as the second argument.
			// Unlike ReturnValue and Arguments, these three are set even when their text is blank.
			if (namespaceNameElement != null) {
				identifier
						.setPkg(RuleUtils.createStringMatcher(
								getTextContentFromElement(namespaceNameElement),
								false));
			}
			Element classNameElement = getChildElementByTagName(
					safeFunctionElement, "ClassName");
			if (classNameElement != null) {
				identifier.setCls(RuleUtils
						.createClassStringMatcher(
								getTextContentFromElement(classNameElement),
								false));
			}
			Element functionNameElement = getChildElementByTagName(
					safeFunctionElement, "FunctionName");
			if (functionNameElement != null) {
				identifier
						.setName(RuleUtils.createStringMatcher(
								getTextContentFromElement(functionNameElement),
								false));
			}
			Element returnTypeElement = getChildElementByTagName(
					safeFunctionElement, "ReturnValue");
			if (returnTypeElement != null) {
				String returnTypeText = getTextContentFromElement(returnTypeElement);
				if (StringUtils.isNotBlank(returnTypeText)) {
					identifier.setReturnType(RuleUtils
							.createClassStringMatcher(returnTypeText, false));
				}
			}

			Element argumentsElement = getChildElementByTagName(
					safeFunctionElement, "Arguments");
			if (argumentsElement != null) {
				String argumentsText = getTextContentFromElement(argumentsElement);
				if (StringUtils.isNotBlank(argumentsText)) {
					// Split on commas without trimming, so spaces around a type reach the matcher
					// unchanged. String.split drops trailing empty pieces: "int,,String," gives
					// three slots, and the blank middle one stays null in params.
					String[] argumentTexts = argumentsText.split(",");
					StringMatcher[] params = new StringMatcher[argumentTexts.length];
					for (int i = 0; i < argumentTexts.length; i++) {
						String paramTypeText = argumentTexts[i];
						if (StringUtils.isNotBlank(paramTypeText)) {
							params[i] = RuleUtils.createClassStringMatcher(
									paramTypeText, false);
						}
					}
					identifier.setSignature(params);
				}

			}
			ruleSet.addSafeFunctionIdentifier(categoryId, identifier);
		}
	}

	/**
	 * Only names ending in .cf, case-sensitively, are decrypted before parsing: rules.cf takes the
	 * decrypting path, rules.xml and RULES.CF do not. A file that cannot be opened or parsed is
	 * logged inside getDocument and contributes nothing.
	 */
	public void readRule(String file) {
		Document doc = null;
		if (file.endsWith(".cf")) {
			doc = getDocument(file, true);
		} else {
			doc = getDocument(file, false);
		}
		if (doc != null) {
			readRule(doc);
		}
	}

	/**
	 * Builds action name to value list from the Entry children. Each Keys element must hold at
	 * least one Key, and only the first is used. An entry without a Values child is skipped, and a
	 * later entry with the same action name replaces the earlier list.
	 */
	private void readIntentActions(Element ruleElement,
			Map<String, List<String>> intentActions) {
		List<Element> entryElements = getChildElementsByTagName(ruleElement,
				"Entry");
		for (Element entryElement : entryElements) {
			Element keysElement = getChildElementByTagName(entryElement, "Keys");
			if (keysElement != null) {
				List<Element> keyElements = getChildElementsByTagName(
						keysElement, "Key");
				String actionName = getTextContentFromElement(keyElements
						.get(0));
				Element valuesElement = getChildElementByTagName(entryElement,
						"Values");
				if (valuesElement != null) {
					List<String> values = new ArrayList<>();
					List<Element> valueElements = getChildElementsByTagName(
							valuesElement, "Value");
					if (valueElements != null) {
						for (Element valueElement : valueElements) {
							values.add(getTextContentFromElement(valueElement));
						}
					}
					intentActions.put(actionName, values);
				}
			}
		}
	}

	/**
	 * Works like readIntentActions, except that the first Key is compiled as a regular expression
	 * for the map key, and an entry without Values is still stored with an empty list. An invalid
	 * expression makes Pattern.compile throw, which ends the read; Pattern does not override
	 * equals, so repeated keys become separate entries.
	 */
	private void readContentProviders(Element ruleElement,
			Map<Pattern, List<String>> contentProviders) {
		List<Element> entryElements = getChildElementsByTagName(ruleElement,
				"Entry");
		for (Element entryElement : entryElements) {
			Element keysElement = getChildElementByTagName(entryElement, "Keys");
			if (keysElement != null) {
				List<Element> keyElements = getChildElementsByTagName(
						keysElement, "Key");
				String contentValue = getTextContentFromElement(keyElements
						.get(0));
				List<String> values = new ArrayList<>();
				Element valuesElement = getChildElementByTagName(entryElement,
						"Values");
				if (valuesElement != null) {
					List<Element> valueElements = getChildElementsByTagName(
							valuesElement, "Value");
					for (Element valueElement : valueElements) {
						values.add(getTextContentFromElement(valueElement));
					}
				}
				contentProviders.put(Pattern.compile(contentValue), values);
			}
		}
	}

	/**
	 * The Keys hold a class name and then a field name, so each entry needs at least two Key
	 * children; that pair is the map key. Entries without Values are skipped.
	 */
	private void readContentUris(Element ruleElement,
			Map<Pair<String, String>, List<String>> contentUris) {
		List<Element> entryElements = getChildElementsByTagName(ruleElement,
				"Entry");
		for (Element entryElement : entryElements) {
			Element keysElement = getChildElementByTagName(entryElement, "Keys");
			if (keysElement != null) {
				List<Element> keyElements = getChildElementsByTagName(
						keysElement, "Key");
				String className = getTextContentFromElement(keyElements.get(0));
				String fieldName = getTextContentFromElement(keyElements.get(1));
				Element valuesElement = getChildElementByTagName(entryElement,
						"Values");
				if (valuesElement != null) {
					List<String> values = new ArrayList<>();
					List<Element> valueElements = getChildElementsByTagName(
							valuesElement, "Value");
					if (valueElements != null) {
						for (Element valueElement : valueElements) {
							values.add(getTextContentFromElement(valueElement));
						}
					}
					contentUris
							.put(Pair.of(className, fieldName), values);
				}
			}
		}
	}

	/**
	 * Maps one string to one string, using the first Key and the first Value of each entry; extra
	 * Keys or Values are ignored. Values must hold at least one Value child for the entry to be
	 * read.
	 */
	private void readSimpleMap(Element ruleElement, Map<String, String> simpleMap) {
		List<Element> entryElements = getChildElementsByTagName(ruleElement,
				"Entry");
		for (Element entryElement : entryElements) {
			Element keysElement = getChildElementByTagName(entryElement, "Keys");
			if (keysElement != null) {
				List<Element> keyElements = getChildElementsByTagName(
						keysElement, "Key");
				String key = getTextContentFromElement(keyElements.get(0));
				Element valuesElement = getChildElementByTagName(entryElement,
						"Values");
				if (valuesElement != null) {
					List<Element> valueElements = getChildElementsByTagName(
							valuesElement, "Value");
					String value = getTextContentFromElement(valueElements
							.get(0));
					simpleMap.put(key, value);
				}
			}
		}
	}

	/**
	 * Takes the trimmed text of each direct Value child in document order; any elements nested
	 * inside a Value contribute their text to it.
	 */
	private void readSimpleList(Element ruleElement, List<String> simpleList) {
		List<Element> valueElements = getChildElementsByTagName(ruleElement,
				"Value");
		for (Element valueElement : valueElements) {
			simpleList.add(getTextContentFromElement(valueElement));
		}
	}

	/**
	 * Stores whatever readListOrMap builds under the rule id, including null when the element is
	 * neither List nor Map; data already stored under the same id is replaced.
	 */
	private void readData(String ruleID, Element ruleElement,
			Map<String, Object> dataMap) {
		Object data = readListOrMap(ruleElement);
		dataMap.put(ruleID, data);
	}

	/**
	 * Dispatches on the element's own name, which lets readCollectionOrString recurse through
	 * nested List and Map blocks of any depth.
	 */
	private Object readListOrMap(Element ruleElement) {
		String nodeName = ruleElement.getNodeName();
		if ("List".equals(nodeName)) {
			return readList(ruleElement);
		} else if ("Map".equals(nodeName)) {
			return readMap(ruleElement);
		} else {
			LOG.error("Map List 数据节点错误");
			return null;
		}
	}

	/**
	 * Returns an untyped list with one item per direct Value child: a string, a nested list or
	 * map, or null when readCollectionOrString rejects the Value.
	 */
	private List readList(Element ruleElement) {
		List list = new ArrayList<>();
		List<Element> valueElements = getChildElementsByTagName(ruleElement,
				"Value");
		for (Element valueElement : valueElements) {
			list.add(readCollectionOrString(valueElement));
		}
		return list;
	}

	/**
	 * Each Entry needs exactly one Key and one Value child, otherwise it is logged and skipped.
	 * Keys and values may themselves be nested collections, and a repeated key overwrites the
	 * earlier value in the HashMap.
	 */
	private Map readMap(Element ruleElement) {
		Map map = new HashMap<>();
		List<Element> entryElements = getChildElementsByTagName(ruleElement,
				"Entry");
		for (Element entryElement : entryElements) {
			Element keyElement = getChildElementByTagName(entryElement, "Key");
			Element valueElement = getChildElementByTagName(entryElement,
					"Value");
			if ((keyElement != null) && (valueElement != null)) {
				Object keyObject = readCollectionOrString(keyElement);
				Object valueObject = readCollectionOrString(valueElement);
				map.put(keyObject, valueObject);
			} else {
				LOG.error("Map List 数据节点错误");
			}
		}
		return map;
	}

	/**
	 * Decides the content of a Key or Value by its number of child elements: none gives the
	 * trimmed text, exactly one gives a nested List or Map, and more than one is logged and gives
	 * null. Example: <Value><List><Value>a</Value><Value>b</Value></List></Value> yields the list
	 * [a, b], while <Value> a </Value> yields "a".
	 */
	private Object readCollectionOrString(Element ruleElement) {
		List<Element> childElements = getChildElements(ruleElement);
		int childCount = childElements.size();
		if (childCount == 1) {
			Element childElement = childElements.get(0);
			return readListOrMap(childElement);
		} else if (childCount == 0) {
			return getTextContentFromElement(ruleElement);
		} else {
			LOG.error("Map List 数据节点错误");
			return null;
		}
	}

	/**
	 * Reads four optional top-level sections in a fixed order: Rules, SignDefinitions, BugInfos
	 * and RuleSets. Each section is found with getChildElementByTagName, so one that is missing or
	 * appears more than once is skipped without any message.
	 */
	public void readRule(Document doc) {
		Element documentElement = doc.getDocumentElement();
		// 读取所有的规则
		Element rulesElement = getChildElementByTagName(documentElement, "Rules");
		if (rulesElement != null) {
			NodeList rulesNodeList = rulesElement.getChildNodes();
			for (int i = 0; i < rulesNodeList.getLength(); i++) {
				Node rulesNode = rulesNodeList.item(i);
				// Only element children count here; whitespace text and comments between rules are
				// passed over.
				if (rulesNode.getNodeType() == Element.ELEMENT_NODE) {
					Element ruleElement = (Element) rulesNode;
					List<Element> scriptElements = getChildElementsByTagName(
							ruleElement, "Script");
					// A rule element with any direct Script child is skipped entirely: no rule is
					// built and nothing is logged.
					if (scriptElements.isEmpty()) {
						String nodeName = ruleElement.getNodeName();
						// Map and List at this level are plain data, not rules. They go to the
						// data map under their id only when their version compares below 1.2, and
						// are otherwise ignored.
						if (("Map".equals(nodeName)) || ("List".equals(nodeName))) {
							String ruleID = ruleElement.getAttribute("id");
							String version = ruleElement.getAttribute("version");
							if (Rules.versionCompare(version, "1.2") < 0) {
								boolean isMap = false;
								if ("Map".equals(nodeName)) {
									isMap = true;
								}
								if (isMap)
									readData(ruleID, ruleElement, ruleSet.getDataMap());
								else
									readData(ruleID, ruleElement, ruleSet.getDataMap());
							}
						} else if ("Source".equals(nodeName)) {
							// Each recognised element name maps to one rule class, whose
							// constructor reads the element. The object is then registered through
							// addRule, which applies the blank-id and duplicate handling.
							DataflowSourceRule dataflowSourceRule = new DataflowSourceRule(
									ruleElement);
							addRule(dataflowSourceRule);
						} else if ("Passthrough".equals(nodeName)) {
							DataflowPassthroughRule dataflowPassthroughRule = new DataflowPassthroughRuleImpl(
									ruleElement);
							addRule(dataflowPassthroughRule);
						} else if ("Cleanse".equals(nodeName)) {
							DataflowCleanseRule dataflowCleanseRule = new DataflowCleanseRule(
									ruleElement);
							addRule(dataflowCleanseRule);
						} else if ("EntryPoint".equals(nodeName)) {
							DataflowEntryPointRule dataflowEntryPointRule = new DataflowEntryPointRule(
									ruleElement);
							addRule(dataflowEntryPointRule);
						} else if ("MapMethods".equals(nodeName)) {
							MapRule mapRule = new MapRule(ruleElement);
							addRule(mapRule);
						} else if ("Sink".equals(nodeName)) {
							DataflowSinkRule dataflowSinkRule = new DataflowSinkRule(
									ruleElement);
							addRule(dataflowSinkRule);
						}
						// 增加全局类和全局变量处理
						else if ("ClassRule".equals(nodeName)) {
							GlobalClassRule globalClassRule = new GlobalClassRule(
									ruleElement);
							addRule(globalClassRule);
						} else if ("FieldRule".equals(nodeName)) {
							GlobalFieldRule globalFieldRule = new GlobalFieldRule(
									ruleElement);
							addRule(globalFieldRule);
						} else if ("Semantic".equals(nodeName)) {
							SemanticRule semanticRule = new SemanticRule(
									ruleElement);
							addRule(semanticRule);
						} else if ("SingletonMethod".equals(nodeName)) {
							SingletonMethodRule singletonMethodRule = new SingletonMethodRule(
									ruleElement);
							addRule(singletonMethodRule);
						} else if ("AliasMethod".equals(nodeName)) {
							AliasMethodRule aliasMethodRule = new AliasMethodRule(
									ruleElement);
							addRule(aliasMethodRule);
						} else if ("AliasReturnMethod".equals(nodeName)) {
							AliasReturnMethodRule aliasReturnMethodRule = new AliasReturnMethodRule(
									ruleElement);
							addRule(aliasReturnMethodRule);
						} else if ("Controlflow".equals(nodeName)) {
							StatefulRule statefulRule = new StatefulRule(
									ruleElement);
							addRule(statefulRule);
						} else if ("ControlflowMethod".equals(nodeName)) {
							ControlflowAtFunctionRule controlflowAtFunctionRule = new ControlflowAtFunctionRule(
									ruleElement);
							addRule(controlflowAtFunctionRule);
						} else if ("Structural".equals(nodeName)) {
							StructuralRule structuralRule = new StructuralRule(ruleElement);
							addRule(structuralRule);
						} // 配置检查规则
						else if ("Config".equals(nodeName)) {
							ConfigRule configRule = new ConfigRule(ruleElement);
							addRule(configRule);
						} // 配置检查规则引用
						else if ("Refer".equals(nodeName)) {
							InternalRule internalRule = new InternalRule(ruleElement);
							addRule(internalRule);
						} // 入口点结构化规则
						else if ("EntrypointStructural".equals(nodeName)) {
							EntrypointStructuralRule entrypointStructuralRule = new EntrypointStructuralRule(
									ruleElement);
							addRule(entrypointStructuralRule);
						}
						// 数据写入结构化规则
						else if ("WriteStructural".equals(nodeName)) {
							WriteStructuralRule writeStructuralRule = new WriteStructuralRule(
									ruleElement);
							addRule(writeStructuralRule);
						}
						// 数据传递点结构化规则
						else if ("TransferStructural".equals(nodeName)) {
							TransferStructuralRule transferStructuralRule = new TransferStructuralRule(
									ruleElement);
							addRule(transferStructuralRule);
						}
						// 函数数据传递结构化规则
						else if ("TransferFunctionStructural".equals(nodeName)) {
							TransferFunctionStructuralRule transferFunctionStructuralRule = new TransferFunctionStructuralRule(
									ruleElement);
							addRule(transferFunctionStructuralRule);
						}
						// 消除点结构化规则
						else if ("CleanseStructural".equals(nodeName)) {
							CleanseStructuralRule cleanseStructuralRule = new CleanseStructuralRule(
									ruleElement);
							addRule(cleanseStructuralRule);
						}
						// 函数消除点结构化规则
						else if ("CleanseFunctionStructural".equals(nodeName)) {
							CleanseFunctionRule cleanseFunctionRule = new CleanseFunctionRule(
									ruleElement);
							addRule(cleanseFunctionRule);
						}
						// 数据源结构规则定义
						else if ("SourceStructural".equals(nodeName)) {
							SourceStructuralRule sourceStructuralRule = new SourceStructuralRule(
									ruleElement);
							addRule(sourceStructuralRule);
						}
						// 数据源函数结构规则定义
						else if ("SourceFunctionStructural".equals(nodeName)) {
							SourceFunctionStructuralRule sourceFunctionStructuralRule = new SourceFunctionStructuralRule(
									ruleElement);
							addRule(sourceFunctionStructuralRule);
						}
						// sink结构规则
						else if ("SinkStructural".equals(nodeName)) {
							SinkStructuralRule sinkStructuralRule = new SinkStructuralRule(
									ruleElement);
							addRule(sinkStructuralRule);
						}
						// sink函数结构规则
						else if ("SinkFunctionStructural".equals(nodeName)) {
							SinkFunctionStructuralRule sinkFunctionStructuralRule = new SinkFunctionStructuralRule(
									ruleElement);
							addRule(sinkFunctionStructuralRule);
						} else if ("Obsolete".equals(nodeName)) {
							ObsoleteRule obsoleteRule = new ObsoleteRule(ruleElement);
							addRule(obsoleteRule);
						} else if ("LambdaCall".equals(nodeName)) {
							LambdaCallRule lambdaCallRule = new LambdaCallRule(
									ruleElement);
							addRule(lambdaCallRule);
						} else if ("LambdaCallStructural".equals(nodeName)) {
							LambdaCallStructuralRule lambdaCallStructuralRule = new LambdaCallStructuralRule(
									ruleElement);
							addRule(lambdaCallStructuralRule);
						} else if ("NullPtrSource".equals(nodeName)) {
							NullPtrSourceRule nullPtrSourceRule = new NullPtrSourceRule(
									ruleElement);
							addRule(nullPtrSourceRule);
						} else if ("NullPtrStore".equals(nodeName)) {
							NullPtrStoreRule nullPtrStoreRule = new NullPtrStoreRule(
									ruleElement);
							addRule(nullPtrStoreRule);
						} else if ("NullPtrPassthrough".equals(nodeName)) {
							NullPtrPassthroughRule nullPtrPassthroughRule = new NullPtrPassthroughRule(
									ruleElement);
							addRule(nullPtrPassthroughRule);
						} else if ("NullPtrFetch".equals(nodeName)) {
							NullPtrFetchRule nullPtrFetchRule = new NullPtrFetchRule(
									ruleElement);
							addRule(nullPtrFetchRule);
						} else if ("NullPtrCmp".equals(nodeName)) {
							NullPtrCmpRule nullPtrCmpRule = new NullPtrCmpRule(
									ruleElement);
							addRule(nullPtrCmpRule);
						} else if ("NullPtrSink".equals(nodeName)) {
							NullPtrSinkRule nullPtrSinkRule = new NullPtrSinkRule(
									ruleElement);
							addRule(nullPtrSinkRule);
						} 
						// 字符串模糊匹配类规则定义
						else if ("StringMatch".equals(nodeName)) {
							StringMatchRule stringMatchRule = new StringMatchRule(
									ruleElement);
							addRule(stringMatchRule);
						}  
						else {
							// An unknown element name is logged, and reading continues with the
							// next sibling.
							LoggerUtil.getLogger().error(
									new StringBuilder("错误的规则节点:")
											.append(nodeName).toString());
						}
					}
				}
			}
		}
		// 读取签名信息 解析标签定义
		Element flagDeclarationsElement = getChildElementByTagName(
				documentElement, "SignDefinitions");
		if (flagDeclarationsElement != null) {
			List<Element> taintFlagDeclarationElements = getChildElementsByTagName(
					flagDeclarationsElement, "Sign");
			for (Element taintFlagDeclarationElement : taintFlagDeclarationElements) {
				String flagName = taintFlagDeclarationElement
						.getAttribute("name");
				String flagType = taintFlagDeclarationElement
						.getAttribute("type");
				// declaredFlags persists across readRule calls, so a flag name declared again in a
				// later file takes the later type.
				declaredFlags.put(flagName, getFlagType(flagType));
			}
			// 用户自定义签名
			List<Element> userTaintFlagDeclarationElements = getChildElementsByTagName(
					flagDeclarationsElement, "UserSign");
			// UserSign entries are stored after the Sign entries, so a UserSign with the same name
			// overrides that name's declared type.
			for (Element userTaintFlagDeclarationElement : userTaintFlagDeclarationElements) {
				String flagName = userTaintFlagDeclarationElement
						.getAttribute("name");
				String flagType = userTaintFlagDeclarationElement
						.getAttribute("type");
				declaredFlags.put(flagName, getFlagType(flagType));
			}
		}
		// 读取知识库信息
		Element bugInfosElement = getChildElementByTagName(documentElement,
				"BugInfos");
		if (bugInfosElement != null) {
			NodeList bugInfosNodeList = bugInfosElement.getChildNodes();
			for (int i = 0; i < bugInfosNodeList.getLength(); i++) {
				Node node = bugInfosNodeList.item(i);
				if (node.getNodeType() == Element.ELEMENT_NODE) {
					Element bugInfoElement = (Element) node;
					String nodeName = bugInfoElement.getNodeName();
					if ("BugInfo".equals(nodeName)) {
						// A duplicate BugInfo id is reported but not rejected: the put below still
						// replaces the earlier entry with this one.
						BugInfo bugInfo = new BugInfo(bugInfoElement);
						// 检查是否有重复的BugInfo
						if (ruleSet.getIdAndbugInfosMap().containsKey(
								bugInfo.getId())) {
							LoggerUtil.getLogger().error(
									new StringBuilder("知识库节点:")
											.append(bugInfo.getId())
											.append("已存在").toString());
						}
						ruleSet.getIdAndbugInfosMap().put(bugInfo.getId(),
								bugInfo);
					} else {
						LoggerUtil.getLogger()
								.error(new StringBuilder("错误的规则节点:")
										.append(nodeName).toString());
					}
				}
			}
		}
		// 读取预定义的分组信息
		Element ruleSetsElement = getChildElementByTagName(documentElement,
				"RuleSets");
		if (ruleSetsElement != null) {
			NodeList ruleSetsNodeList = ruleSetsElement.getChildNodes();
			for (int i = 0; i < ruleSetsNodeList.getLength(); i++) {
				Node node = ruleSetsNodeList.item(i);
				if (node.getNodeType() == Element.ELEMENT_NODE) {
					Element ruleSetElement = (Element) node;
					String nodeName = ruleSetElement.getNodeName();
					if ("RuleSet".equals(nodeName)) {
						RuleSetPart ruleSetPart = new RuleSetPart(
								ruleSetElement);
						// A RuleSet group is kept only when it has a non-blank name and a
						// non-empty mode-to-category map; any other group is dropped without a
						// message.
						if ((StringUtils.isNotBlank(ruleSetPart.getName()))
								&& MapUtils.isNotEmpty(ruleSetPart
										.getModeAndCategoryIdMap())) {
							ruleSet.getRuleSetPartList().add(ruleSetPart);
						}
					} else {
						LoggerUtil.getLogger()
								.error(new StringBuilder("错误的规则节点:")
										.append(nodeName).toString());
					}
				}
			}
		}
	}

	/**
	 * Opens the named file and parses it. A missing or unreadable file is logged and yields null,
	 * as does any parse failure in the overload below; the stream is closed once parsing returns.
	 */
	public static Document getDocument(String fileName, boolean needDecrypt) {
		try (InputStream inputStream = new FileInputStream(new File(fileName))) {
			return getDocument(fileName, inputStream, needDecrypt);
		} catch (IOException e) {
			LOG.error(
					new StringBuilder("解析文件:").append(fileName).append("异常:")
							.toString(), e);
			return null;
		}
	}

	/**
	 * Builds a non-validating DOM parser with these feature settings, then parses. A parser that
	 * rejects one of the features throws ParserConfigurationException, which is caught below and
	 * returns null, so no file is read at all. fileName is used only in log messages.
	 */
	private static Document getDocument(String fileName,
			InputStream inputStream, boolean needDecrypt) {
		Document document = null;
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// 禁用外部实体(用来防止XXE漏洞)
			docBuilderFactory
					.setFeature("http://xml.org/sax/features/external-general-entities",
							false);
			docBuilderFactory
					.setFeature(
							"http://xml.org/sax/features/external-parameter-entities",
							false);
			docBuilderFactory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			docBuilderFactory.setFeature(
					"http://javax.xml.XMLConstants/feature/secure-processing",
					true);
			docBuilderFactory.setXIncludeAware(false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory
					.newDocumentBuilder();
			// The stream returned by decryptData replaces the local reference only; the caller's
			// try-with-resources still closes the stream it opened.
			if (needDecrypt) {
				Sky_CoderXL sky_Coder = new Sky_CoderXL();
				inputStream = sky_Coder.decryptData("<DECRYPT_KEY>", inputStream);
			}
			// Each checked exception below is logged the same way and leaves document null;
			// runtime exceptions are not caught here and reach the caller.
			document = docBuilder.parse(inputStream);
		} catch (SAXParseException e) {
			LOG.error(new StringBuilder("解析").append(fileName).append("异常：")
					.append(e).toString());
		} catch (SAXException e) {
			LOG.error(new StringBuilder("解析").append(fileName).append("异常：")
					.append(e).toString());
		} catch (IOException e) {
			LOG.error(new StringBuilder("解析").append(fileName).append("异常：")
					.append(e).toString());
		} catch (ParserConfigurationException e) {
			LOG.error(new StringBuilder("解析").append(fileName).append("异常：")
					.append(e).toString());
		}
		return document;
	}

	/**
	 * 获取标签的类型
	 * 
	 * @param flagType
	 * @return
	 */
	private Rules.FlagType getFlagType(String flagType) {
		// The comparisons ignore case: "Special" and "SPECIAL" both give SPECIFIC, "indifferent"
		// gives NEUTRAL, and every other string, such as "general" or a misspelling, falls through
		// to GENERAL.
		if (flagType == null) {
			return Rules.FlagType.SPECIFIC;
		} else if (flagType.equalsIgnoreCase("special")) {
			return Rules.FlagType.SPECIFIC;
		} else if (flagType.equalsIgnoreCase("indifferent")) {
			return Rules.FlagType.NEUTRAL;
		} else {
			return Rules.FlagType.GENERAL;
		}
	}

	/**
	 * 提取普通的函数定义器
	 * 
	 * @param functionRule
	 * @param functionRuleElement
	 */
	public static void parserFunctionIdentifier(FunctionRule functionRule,
			Element functionRuleElement) {
		// Only direct MethodDefinition children count. One gives a single identifier, and two or
		// more are wrapped in an IdentifierMux in document order. None leaves the rule's method
		// identifier unset and logs the element name.
		List<Element> functionIdentifierElements = getChildElementsByTagName(
				functionRuleElement, "MethodDefinition");
		if (functionIdentifierElements.size() == 1) {
			Identifier functionIdentifier = parserFunctionIdentifier(functionIdentifierElements.get(0));
			functionRule.setMethodIdentifier(functionIdentifier);
		} else if (!functionIdentifierElements.isEmpty()) {
			List<Identifier> functionIdentifiers = new ArrayList<>();
			for (Element functionIdentifierElement : functionIdentifierElements) {
				Identifier functionIdentifier = parserFunctionIdentifier(functionIdentifierElement);
				functionIdentifiers.add(functionIdentifier);
			}
			IdentifierMux identifierMux = new IdentifierMux(functionIdentifiers);
			functionRule.setMethodIdentifier(identifierMux);
		} else {
			LoggerUtil.getLogger().error(
					new StringBuilder("错误的规则节点:")
							.append(functionRuleElement.getNodeName())
							.toString());
		}
	}

	/**
	 * Each definition gets a fresh IdentifierImpl constructed with true, which the private
	 * overload then fills in place.
	 */
	public static Identifier parserFunctionIdentifier(
			Element functionIdentifierElement) {
		IdentifierImpl functionIdentifier = new IdentifierImpl(true);
		parserFunctionIdentifier(functionIdentifierElement, functionIdentifier);
		return functionIdentifier;
	}

	/**
	 * Reads each optional child once. Because getChildElementByTagName returns null for a repeated
	 * tag, writing ClassName twice is the same as leaving it out. Exclude may hold
	 * MethodDefinition children, each parsed by this same method into its own IdentifierImpl and
	 * added as an exception, so exclusions can carry their own Exclude blocks.
	 */
	private static void parserFunctionIdentifier(
			Element functionIdentifierElement, IdentifierImpl functionIdentifier) {
		Element namespaceNameElement = getChildElementByTagName(
				functionIdentifierElement, "NamespaceName");
		if (namespaceNameElement != null) {
			MatchType ns = createMatchTypeFromElement(namespaceNameElement);
			functionIdentifier.setPkg(RuleUtils.convertMatchType(ns));
		}

		Element classNameElement = getChildElementByTagName(
				functionIdentifierElement, "ClassName");
		if (classNameElement != null) {
			MatchType cls = createMatchTypeFromElement(classNameElement);
			functionIdentifier.setCls(RuleUtils.convertClassMatchType(cls));
		}

		Element functionNameElement = getChildElementByTagName(
				functionIdentifierElement, "MethodName");
		if (functionNameElement != null) {
			MatchType fcn = createMatchTypeFromElement(functionNameElement);
			functionIdentifier.setName(RuleUtils.convertMatchType(fcn));
		}

		Element classLabelElement = getChildElementByTagName(
				functionIdentifierElement, "ClassTag");
		if (classLabelElement != null) {
			parseClassLabelElement(classLabelElement, functionIdentifier);
		}

		Element functionLabelElement = getChildElementByTagName(
				functionIdentifierElement, "MethodTag");
		if (functionLabelElement != null) {
			parseFunctionLabelElement(functionLabelElement, functionIdentifier);
		}

		Element modifiersElement = getChildElementByTagName(
				functionIdentifierElement, "Modifiers");
		if (modifiersElement != null) {
			parseModifiersElement(modifiersElement, functionIdentifier);
		}

		Element parametersElement = getChildElementByTagName(
				functionIdentifierElement, "Parameters");
		if (parametersElement != null) {
			parseParametersElement(parametersElement, functionIdentifier);
		}

		Element returnTypeElement = getChildElementByTagName(
				functionIdentifierElement, "ReturnType");
		if (returnTypeElement != null) {
			parseReturnTypeElement(returnTypeElement, functionIdentifier);
		}

		// The implements, overrides and extends flags are read as attributes of the
		// MethodDefinition element itself, not from a child element.
		parseApplyToElement(functionIdentifierElement, functionIdentifier);

		Element exceptElement = getChildElementByTagName(
				functionIdentifierElement, "Exclude");
		if (exceptElement != null) {
			List<Element> exceptFunctionIdentifierElements = getChildElementsByTagName(
					exceptElement, "MethodDefinition");
			for (Element exceptFunctionIdentifierElement : exceptFunctionIdentifierElements) {
				IdentifierImpl exceptFunctionIdentifier = new IdentifierImpl(
						true);
				parserFunctionIdentifier(exceptFunctionIdentifierElement,
						exceptFunctionIdentifier);
				functionIdentifier.addExcept(exceptFunctionIdentifier);
			}
		}
	}

	/**
	 * Each flag is applied only when its attribute is non-blank, so an absent attribute keeps the
	 * identifier's existing setting. A present value other than a case-insensitive "true", such as
	 * "yes", sets the flag to false.
	 */
	public static void parseApplyToElement(Element applyToElement,
			IdentifierImpl functionIdentifier) {
		String implementsAttribute = getAttributeFromElement(applyToElement,
				"implements");
		if (StringUtils.isNotBlank(implementsAttribute)) {
			boolean isImplements = Boolean.parseBoolean(implementsAttribute);
			functionIdentifier.setApplyToImplements(isImplements);
		}
		String overridesAttribute = getAttributeFromElement(applyToElement,
				"overrides");
		if (StringUtils.isNotBlank(overridesAttribute)) {
			boolean isOverrides = Boolean.parseBoolean(overridesAttribute);
			functionIdentifier.setApplyToOverrides(isOverrides);
		}
		String extendsAttribute = getAttributeFromElement(applyToElement,
				"extends");
		if (StringUtils.isNotBlank(extendsAttribute)) {
			boolean isExtendsAttribute = Boolean
					.parseBoolean(extendsAttribute);
			functionIdentifier.setApplyToExtends(isExtendsAttribute);
		}
	}

	/**
	 * Blank text leaves the return type unset rather than setting a matcher built from empty text.
	 */
	public static void parseReturnTypeElement(Element returnTypeElement,
			IdentifierImpl functionIdentifier) {
		String returnTypeText = getTextContentFromElement(returnTypeElement);
		if (StringUtils.isNotBlank(returnTypeText)) {
			functionIdentifier.setReturnType(ParamTypeUtil
					.paramType(returnTypeText));
		}
	}

	/**
	 * The tag text becomes a PELabelCheck condition; blank text sets nothing, and method tags
	 * below follow the same rule.
	 */
	public static void parseClassLabelElement(Element classLabelElement,
			IdentifierImpl functionIdentifier) {
		String classLabelText = getTextContentFromElement(classLabelElement);
		if (StringUtils.isNotBlank(classLabelText)) {
			functionIdentifier
					.setClassLabel(new ConditionEvaluator.PELabelCheck(
							classLabelText));
		}
	}

	public static void parseFunctionLabelElement(Element functionLabelElement,
			IdentifierImpl functionIdentifier) {
		String functionLabelText = getTextContentFromElement(functionLabelElement);
		if (StringUtils.isNotBlank(functionLabelText)) {
			functionIdentifier
					.setFunctionLabel(new ConditionEvaluator.PELabelCheck(
							functionLabelText));
		}
	}

	/**
	 * Builds one slot per ParamType child in order, and a blank ParamType leaves a null slot. When
	 * otherMin is present, otherMax must also be an integer, and both go to the four-argument
	 * setSignature. Example: <Parameters varArg="true" otherMin="0"
	 * otherMax="2"><ParamType>int</ParamType></Parameters> gives a one-slot array, min 0, max 2
	 * and varArg true. Without otherMin the two-argument form is used.
	 */
	public static void parseParametersElement(Element parametersElement,
			IdentifierImpl functionIdentifier) {
		boolean sigIsVarArg = false;
		String varArgAttribute = getAttributeFromElement(parametersElement,
				"varArg");
		if (StringUtils.isNotBlank(varArgAttribute)) {
			sigIsVarArg = Boolean.parseBoolean(varArgAttribute);
		}
		List<Element> paramTypeElements = getChildElementsByTagName(
				parametersElement, "ParamType");
		IdentifierImpl.ParamType[] params = new IdentifierImpl.ParamType[paramTypeElements
				.size()];
		for (int i = 0; i < paramTypeElements.size(); i++) {
			Element paramTypeElement = paramTypeElements.get(i);
			String paramTypeText = getTextContentFromElement(paramTypeElement);
			if (StringUtils.isNotBlank(paramTypeText)) {
				params[i] = ParamTypeUtil.paramType(paramTypeText);
			}
		}
		String minAttribute = getAttributeFromElement(parametersElement,
				"otherMin");
		if (StringUtils.isNotBlank(minAttribute)) {
			// Integer.parseInt throws NumberFormatException for non-numeric text, and for a
			// missing otherMax, since getAttributeFromElement returns null for blank values;
			// nothing in this method catches it.
			int sigWildcardMin = Integer.parseInt(minAttribute);
			String maxAttribute = getAttributeFromElement(parametersElement,
					"otherMax");
			int sigWildCardMax = Integer.parseInt(maxAttribute);
			functionIdentifier.setSignature(params, sigWildcardMin,
					sigWildCardMax, sigIsVarArg);
		} else {
			functionIdentifier.setSignature(params, sigIsVarArg);
		}
	}

	/**
	 * 获取某个属性值
	 * 
	 * @param element
	 * @param attributeName
	 * @return
	 */
	public static String getAttributeFromElement(Element element,
			String attributeName) {
		// Turns blank into null so that callers can test with isNotBlank. A non-blank value is
		// returned as it is, surrounding spaces included, so " true " reaches Boolean.parseBoolean
		// unchanged and reads as false.
		String attribute = element.getAttribute(attributeName);
		if (attribute == null) {
			return attribute;
		}
		String trimAttribute = attribute;
		if (StringUtils.isBlank(trimAttribute)) {
			return null;
		} else {
			return trimAttribute;
		}
	}

	/**
	 * Starts from IRModifierSet.EMPTY and keeps the set returned by each add for the next step, so
	 * an empty Modifiers element sets the empty set. Unrecognised modifier text makes
	 * convertModifier throw, and that exception propagates to the caller.
	 */
	public static void parseModifiersElement(Element modifiersElement,
			IdentifierImpl functionIdentifier) {
		IRModifierSet modvals = IRModifierSet.EMPTY;
		List<Element> modifierElements = getChildElementsByTagName(
				modifiersElement, "Modifier");
		for (Element modifierElement : modifierElements) {
			String modifierText = getTextContentFromElement(modifierElement);
			modvals = modvals.add(convertModifier(modifierText));
		}
		functionIdentifier.setModifiers(modvals);
	}

	/**
	 * Only the exact lowercase words below are matched: "Public" or "internal" throws
	 * IllegalArgumentException, and a null argument makes the string switch throw
	 * NullPointerException.
	 */
	public static IRModifiers convertModifier(String mt) {
		switch (mt) {
		case "public":
			return IRModifiers.PUBLIC;
		case "protected":
			return IRModifiers.PROTECTED;
		case "private":
			return IRModifiers.PRIVATE;
		case "static":
			return IRModifiers.STATIC;
		case "final":
			return IRModifiers.FINAL;
		case "webservice":
			return IRModifiers.WEBSERVICE;
		case "native":
			return IRModifiers.NATIVE;
		}
		throw new IllegalArgumentException(new StringBuilder(
				"Unknown ModifierType: ").append(mt.toString()).toString());
	}

	// ///////////////////////MatchType定义器解析////////////////////////////

	public static MatchType createMatchType(String content, boolean pattern) {
		// Sets exactly one of the two parts: a RulePattern when pattern is true, a RuleValue
		// otherwise, each with every option false.
		MatchType matchType = new MatchType();
		if (pattern) {
			RulePattern rulePattern = createRulePattern(content);
			matchType.setRulePattern(rulePattern);
		}
		else {
			RuleValue ruleValue = createRuleValue(content);
			matchType.setRuleValue(ruleValue);
		}
		return matchType;
	}

	/**
	 * Programmatic counterpart of createRulePatternFromElement, with every option fixed at false.
	 */
	public static RulePattern createRulePattern(String content) {
		RulePattern rulePattern = new RulePattern();
		boolean caseInsensitive = false;
		boolean multiline = false;
		boolean inStringMatch = false;
		rulePattern.setContent(content);
		rulePattern.setCaseInsensitive(caseInsensitive);
		rulePattern.setMultiline(multiline);
		rulePattern.setInStringMatch(inStringMatch);
		return rulePattern;
	}

	/**
	 * Programmatic counterpart of createRuleValueFromElement, with case sensitivity always on.
	 */
	public static RuleValue createRuleValue(String content) {
		RuleValue ruleValue = new RuleValue();
		boolean caseInsensitive = false;
		ruleValue.setContent(content);
		ruleValue.setCaseInsensitive(caseInsensitive);
		return ruleValue;
	}

	/**
	 * Only type="pattern" in exact lowercase selects a pattern; any other value, or no type
	 * attribute, gives a plain value. A null element yields null rather than an empty MatchType.
	 */
	public static MatchType createMatchTypeFromElement(Element element) {
		if (element == null) {
			return null;
		}
		MatchType matchType = new MatchType();
		String type = element.getAttribute("type");
		if ("pattern".equals(type)) {
			RulePattern rulePattern = createRulePatternFromElement(element);
			matchType.setRulePattern(rulePattern);
		} else {
			RuleValue ruleValue = createRuleValueFromElement(element);
			matchType.setRuleValue(ruleValue);
		}
		return matchType;
	}

	public static RuleValue createRuleValueFromElement(Element element) {
		if (element == null) {
			return null;
		}
		RuleValue ruleValue = new RuleValue();
		String content = getTextContentFromElement(element);
		boolean caseInsensitive = false;
		// Boolean.parseBoolean ignores case, so caseInsensitive="TRUE" turns the option on, and
		// any other non-blank text turns it off.
		String caseInsensitiveText = element.getAttribute("caseInsensitive");
		if (StringUtils.isNotBlank(caseInsensitiveText)) {
			caseInsensitive = Boolean.parseBoolean(caseInsensitiveText);
		}
		ruleValue.setContent(content);
		ruleValue.setCaseInsensitive(caseInsensitive);
		return ruleValue;
	}

	public static RulePattern createRulePatternFromElement(Element element) {
		if (element == null) {
			return null;
		}
		RulePattern rulePattern = new RulePattern();
		String content = getTextContentFromElement(element);
		boolean caseInsensitive = false;
		boolean multiline = false;
		boolean inStringMatch = false;
		String caseInsensitiveText = element.getAttribute("caseInsensitive");
		if (StringUtils.isNotBlank(caseInsensitiveText)) {
			caseInsensitive = Boolean.parseBoolean(caseInsensitiveText);
		}
		String multilineText = element.getAttribute("multiline");
		if (StringUtils.isNotBlank(multilineText)) {
			multiline = Boolean.parseBoolean(multilineText);
		}
		// The find attribute feeds inStringMatch. Like multiline and caseInsensitive, it stays
		// false unless the attribute reads true.
		String inStringMatchText = element.getAttribute("find");
		if (StringUtils.isNotBlank(inStringMatchText)) {
			inStringMatch = Boolean.parseBoolean(inStringMatchText);
		}
		rulePattern.setContent(content);
		rulePattern.setCaseInsensitive(caseInsensitive);
		rulePattern.setMultiline(multiline);
		rulePattern.setInStringMatch(inStringMatch);
		return rulePattern;
	}

	// ////////////////////////////////////元素定义器//////////////////////////////////////////

	public static String getTextContentFromElement(Element element) {
		// Trims the joined text of the element and all its descendants, so <A> x<B>y</B> </A>
		// reads as "xy".
		return element.getTextContent().trim();
	}

	/**
	 * 获取指定子节点的数组
	 * 
	 * @param parentElement
	 * @param tagName
	 * @return
	 */
	public static List<Element> getChildElementsByTagName(
			Element parentElement, String tagName) {
		// Looks at direct children only, matching the exact node name including any prefix, in
		// document order. It returns an empty list, never null, when nothing matches.
		List<Element> childElements = new ArrayList<>();
		NodeList childNodeList = parentElement.getChildNodes();
		for (int i = 0; i < childNodeList.getLength(); i++) {
			Node node = childNodeList.item(i);
			if (node.getNodeType() == Element.ELEMENT_NODE
					&& tagName.equals(node.getNodeName())) {
				Element childElement = (Element) node;
				childElements.add(childElement);
			}
		}
		return childElements;
	}

	/**
	 * 获取所有的子元素
	 * 
	 * @param parentElement
	 * @return
	 */
	public static List<Element> getChildElements(Element parentElement) {
		// Returns every direct child element whatever its name; text, comment and other node types
		// are left out.
		List<Element> childElements = new ArrayList<>();
		NodeList childNodeList = parentElement.getChildNodes();
		for (int i = 0; i < childNodeList.getLength(); i++) {
			Node node = childNodeList.item(i);
			if (node.getNodeType() == Element.ELEMENT_NODE) {
				Element childElement = (Element) node;
				childElements.add(childElement);
			}
		}
		return childElements;
	}

	/**
	 * 获取指定的子节点元素
	 * 
	 * @param parentElement
	 * @param tagName
	 * @return
	 */
	public static Element getChildElementByTagName(Element parentElement,
			String tagName) {

		// Collects every direct match and returns one only when there is exactly one; zero matches
		// and duplicates both give null. Example: two NamespaceName children make that element
		// look absent to every caller.
		List<Element> childElements = new ArrayList<>();
		NodeList childNodeList = parentElement.getChildNodes();
		for (int i = 0; i < childNodeList.getLength(); i++) {
			Node node = childNodeList.item(i);
			if (node.getNodeType() == Element.ELEMENT_NODE
					&& tagName.equals(node.getNodeName())) {
				Element childElement = (Element) node;
				childElements.add(childElement);
			}
		}
		if (childElements.size() == 1) {
			return childElements.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns the trimmed text of the single child named argName, or null when that child is
	 * absent or repeated.
	 */
	public static String getChildTextByTagName(Element element, String argName) {
		Element argumentsElement = getChildElementByTagName(element, argName);
		if (argumentsElement != null) {
		    return getTextContentFromElement(argumentsElement);
		} else {
		    return null;
		}
	}
}
