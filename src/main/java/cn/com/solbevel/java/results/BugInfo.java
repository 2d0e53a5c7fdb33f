/*
 * Holds one rule's bug description: an id, language, type, three category labels, severity,
 * description, advice, and reference lists grouped by standard. An instance is built either from
 * an id alone or from a DOM element whose child elements are read through RuleReader helpers.
 * Category children fill the labels according to their type attribute. Reference children are
 * sorted into lists according to their upper-cased type attribute. After construction, values are
 * read through getters, and setters can replace the reference lists.
 */
package cn.com.solbevel.java.results;

import cn.com.solbevel.java.rules.RuleReader;
import cn.com.solbevel.java.util.LoggerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class BugInfo {
	
	private String id;
	
	private String classChin;
	public String getClassChin() {
		return classChin;
	}
	
	private String subClassChin;
	public String getSubClassChin() {
		return subClassChin;
	}

	private String detailClassChin;
	public String getDetailClassChin() {
		return detailClassChin;
	}
	
	/**
	 * Each reference list starts empty so the element constructor can append to it. Getters return
	 * the list itself rather than a copy, so a caller that adds to it changes this object. Setters
	 * replace the list outright.
	 */
	private List<String> cweIds = new ArrayList<String>();
	public List<String> getCweIds() {
		return cweIds;
	}
	
	public void setCweIds(List<String> cweIds) {
		this.cweIds = cweIds;
	}

	private List<String> owaspTop10s = new ArrayList<String>();
	public List<String> getOwaspTop10s() {
		return owaspTop10s;
	}
	
	public void setOwaspTop10s(List<String> owaspTop10s) {
		this.owaspTop10s = owaspTop10s;
	}
	
	private List<String> cweSansTop25s = new ArrayList<String>();
	public List<String> getCweSansTop25s() {
		return cweSansTop25s;
	}
	
	public void setCweSansTop25s(List<String> cweSansTop25s) {
		this.cweSansTop25s = cweSansTop25s;
	}
	
	private List<String> isoIecTr24772s = new ArrayList<String>();
	
	public List<String> getIsoIecTr24772s() {
		return isoIecTr24772s;
	}
	
	public void setIsoIecTr24772s(List<String> isoIecTr24772s) {
		this.isoIecTr24772s = isoIecTr24772s;
	}
	
	private List<String> misraIds = new ArrayList<String>();
	
	public List<String> getMisraIds() {
		return misraIds;
	}

	public void setMisraIds(List<String> misraIds) {
		this.misraIds = misraIds;
	}
	
	private List<String> gbt349462017s = new ArrayList<String>();
	
	public List<String> getGbt349462017s() {
		return gbt349462017s;
	}

	public void setGbt349442017s(List<String> gbt349442017s) {
		this.gbt349462017s = gbt349442017s;
	}
	
	private List<String> sjt116832017s = new ArrayList<String>();
	
	public List<String> getSjt116832017s() {
		return sjt116832017s;
	}

	public void setSjt116832017s(List<String> sjt116832017s) {
		this.sjt116832017s = sjt116832017s;
	}

	private List<String> pciDsses = new ArrayList<String>();
	
	public List<String> getPciDsses() {
		return pciDsses;
	}

	public void setPciDsses(List<String> pciDsses) {
		this.pciDsses = pciDsses;
	}

	public String getType() {
		return type;
	}

	private List<String> owaspMobiles = new ArrayList<String>();
	
	public void setOwaspMobiles(List<String> owaspMobiles) {
		this.owaspMobiles = owaspMobiles;
	}

	public List<String> getOwaspMobiles() {
		return owaspMobiles;
	}
	
	private List<String> certStandardSpecifications = new ArrayList<String>();
	
	public List<String> getCertStandardSpecifications() {
		return certStandardSpecifications;
	}

	private String type;
	/**
	 * Severity is set to 1.0 only in the id constructor; the element constructor leaves it at 0.0
	 * when there is no BugServerity child.
	 */
	private float bugServerity;
	private String language;
	private String description;
	private String advice;
	
	/**
	 * Category labels, description, advice, type and language stay null here, unlike the element
	 * constructor, which turns missing labels into empty strings.
	 */
	public BugInfo(String id){
		this.id = id;
		this.bugServerity = 1.0f;
	}
	
	/**
	 * Attributes missing on the element come back from DOM getAttribute as empty strings, not
	 * null, so id and language are never null here.
	 */
	public BugInfo(Element bugInfoElement){
		this.id = bugInfoElement.getAttribute("id");
		this.language = bugInfoElement.getAttribute("language");
		
		Element bugInfoTypeElement = RuleReader.getChildElementByTagName(bugInfoElement, "Type");
		if (bugInfoTypeElement != null) {
			this.type = RuleReader.getTextContentFromElement(bugInfoTypeElement);
		}
		
		Element categoriesElement = RuleReader.getChildElementByTagName(bugInfoElement, "Categories");
		
		if (categoriesElement != null) {
			List<Element> categoryElements = RuleReader.getChildElementsByTagName(categoriesElement, "Category");
			// If a type appears more than once, the last Category wins. An unknown type is logged
			// and skipped without stopping the loop.
			for(Element categoryElement : categoryElements) {
				String typeText = categoryElement.getAttribute("type");
				
				if (typeText.equals("ClassChin")) {
					this.classChin = categoryElement.getTextContent();
				} else if (typeText.equals("SubClassChin")) {
					this.subClassChin = categoryElement.getTextContent();
				} else if (typeText.equals("DetailClassChin")) {
					this.detailClassChin = categoryElement.getTextContent();
				} else {
					LoggerUtil.getLogger().error("错误的属性节点:" + typeText);
					continue;
				}
			}
		}
		
		// Missing labels become empty strings, so the category getters never return null for
		// objects built from an element.
		if (null == classChin) {
			classChin = "";
		}
		
		if (null == subClassChin) {
			subClassChin = "";
		}
		
		if (null == detailClassChin) {
			detailClassChin = "";
		}
		
		Element bugServerityElement = RuleReader.getChildElementByTagName(bugInfoElement, "BugServerity");
		if (bugServerityElement != null) {
			String bugServerityText = RuleReader.getTextContentFromElement(bugServerityElement);
			// Text such as "3" becomes 3.0. Non-numeric text makes Float.parseFloat throw
			// NumberFormatException, which escapes the constructor.
			this.bugServerity = Float.parseFloat(bugServerityText);
		}
		
		Element descriptionElement = RuleReader.getChildElementByTagName(bugInfoElement, "Description");
		if (descriptionElement != null) {
			this.description = RuleReader.getTextContentFromElement(descriptionElement);
		}
		
		Element adviceElement = RuleReader.getChildElementByTagName(bugInfoElement, "Advice");
		
		if (adviceElement != null) {
			this.advice = RuleReader.getTextContentFromElement(adviceElement);
		}
		
		Element referencesElement = RuleReader.getChildElementByTagName(bugInfoElement, "References");
		if (referencesElement != null) {
			List<Element> referenceElements = RuleReader.getChildElementsByTagName(referencesElement, "Reference");
			for (Element referenceElement : referenceElements) {
				String typeText = referenceElement.getAttribute("type");
				// Upper-casing with Locale.ENGLISH makes matching case-insensitive whatever the
				// default locale is, so type="owasp top 10" still lands in owaspTop10s.
				typeText = typeText.toUpperCase(Locale.ENGLISH);
				
				String textContent = referenceElement.getTextContent();
				// Blank or whitespace-only references are dropped before matching, while non-blank
				// text is stored untrimmed.
				if (StringUtils.isBlank(textContent)) {
					continue;
				}
				
				switch (typeText) {
				case "CWE":
					cweIds.add(textContent);
					break;
				case "CWE/SANS TOP 25":
					cweSansTop25s.add(textContent);
					break;
				case "OWASP TOP 10":
					owaspTop10s.add(textContent);
					break;
				case "OWASP MOBILE TOP 10":
					owaspMobiles.add(textContent);
					break;
				case "CERT":
					certStandardSpecifications.add(textContent);
					break;
				case "ISO/IEC TR 24772":
					isoIecTr24772s.add(textContent);
					break;
				case "MISRA":
					misraIds.add(textContent);
					break;
				case "GB/T 34946-2017 CSHARP":
					gbt349462017s.add(textContent);
					break;
				case "SJ/T 11683-2017":
					sjt116832017s.add(textContent);
					break;
				case "PCI DSS":
					pciDsses.add(textContent);
					break;
				// Any other type, including a listed name with extra words after it, is logged and
				// ignored.
				default:
					LoggerUtil.getLogger().error("错误的引用类型:" + typeText);
					break;
				}
			}
		}
	}

	public String getAdvice() {
		return advice;
	}

	public String getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}
	
	/**
	 * @return the bugServerity
	 */
	public float getBugServerity() {
		return bugServerity;
	}

	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}
}
