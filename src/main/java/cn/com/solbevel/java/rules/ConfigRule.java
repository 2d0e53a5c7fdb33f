/*
 * Holds one configuration-file check read from an XML rule element. The constructor reads the
 * optional child elements File, Property, XML, Comment, XpathVersion and NotPresent. A missing
 * child leaves its fields null, false or 0. matchProperty and matchXML record which kinds of check
 * the element declared, and notPresent is set by the NotPresent element being present at all. The
 * only mutators are setxPathExpression, setConfigFile and setConfigFileValue.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.rules.bean.MatchType;
import cn.com.solbevel.java.util.LoggerUtil;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class ConfigRule extends AbstractVulnerabilityRule {
    // type
    private String configFileType;
    // matchType
    private StringMatcher configFile;

    private StringMatcher propertyName;
    private StringMatcher propertyValue;
    // xPath
    private String xPathExpression;
    private String xPathReportAt;
    // comment
    private String comment;

    private boolean matchXML;   // 是否是对XML文件的检测
    private boolean matchProperty; // 是否对Property的检测
    /**
     * Stays 0 unless an XpathVersion element holds a parsable integer.
     */
    private int xpathVersion;
    // 不存在该文件
    private boolean notPresent;

    public String getConfigFileType() {
        return configFileType;
    }

    public StringMatcher getConfigFile() {
        return configFile;
    }

    public StringMatcher getPropertyName() {
        return propertyName;
    }

    public StringMatcher getPropertyValue() {
        return propertyValue;
    }

    public String getxPathExpression() {
        return xPathExpression;
    }

    public void setxPathExpression(String xPathExpression) {
        this.xPathExpression = xPathExpression;
    }

    public void setConfigFile(StringMatcher configFile) {
        this.configFile = configFile;
    }

    /**
     * 修改配置文件的名称
     * @param value
     */
    public void setConfigFileValue(String value) {
        // Keeps the kind of matcher and replaces only its value: a literal matcher gets a new
        // literal value, a regex matcher a new pattern. Any other kind is left unchanged, and a
        // rule without a File element has a null configFile, which throws NullPointerException
        // here.
        if(configFile.isLiteral()) {
            this.configFile = configFile.setLiteralValue(value);
        } else if (configFile.isRegex()) {
            this.configFile = configFile.setRegexValue(value);
        }
    }

    public String getxPathReportAt() {
        return xPathReportAt;
    }

    public String getComment() {
        return comment;
    }

    public boolean hasComment() {
        // Null, empty or whitespace-only comments count as absent, per StringUtils.isBlank.
        return !StringUtils.isBlank(comment);
    }

    public boolean isMatchXML() {
        return matchXML;
    }

    public boolean isMatchProperty() {
        return matchProperty;
    }

    public ConfigRule(Element element) {
        super(element);

        Element configFileElement = RuleReader.getChildElementByTagName(element, "File");
        if(configFileElement != null) {
            // The file type comes from the File element's type attribute, while the matcher is
            // built from the same element's match settings.
            configFileType = configFileElement.getAttribute("type");
            MatchType configMatchType = RuleReader.createMatchTypeFromElement(configFileElement);
            configFile = RuleUtils.convertMatchType(configMatchType);
        }

        Element propertyMatchElement = RuleReader.getChildElementByTagName(element, "Property");
        if(propertyMatchElement != null) {
            Element nameMatchElement = RuleReader.getChildElementByTagName(propertyMatchElement, "PropertyName");
            if(nameMatchElement != null) {
                MatchType nameMatchType = RuleReader.createMatchTypeFromElement(nameMatchElement);
                propertyName = RuleUtils.convertMatchType(nameMatchType);
            }
            Element valueMatchElement = RuleReader.getChildElementByTagName(propertyMatchElement, "PropertyValue");
            if(valueMatchElement != null) {
                MatchType valueMatchType = RuleReader.createMatchTypeFromElement(valueMatchElement);
                propertyValue = RuleUtils.convertMatchType(valueMatchType);
            }
            // The flag is set once Property is present, even when it has neither PropertyName nor
            // PropertyValue, which leaves both matchers null.
            matchProperty = true;
        }

        Element xPathMatchElement = RuleReader.getChildElementByTagName(element, "XML");
        if(xPathMatchElement != null) {
            xPathExpression = RuleReader.getAttributeFromElement(xPathMatchElement, "xpath");
            xPathReportAt = RuleReader.getAttributeFromElement(xPathMatchElement, "reportAt");
            // Set whenever an XML element exists, whether or not its xpath and reportAt attributes
            // are present.
            matchXML = true;
        }

        Element commentElement = RuleReader.getChildElementByTagName(element, "Comment");
        if(commentElement != null) {
            comment = RuleReader.getTextContentFromElement(commentElement);
        }

        // xpath的版本
        Element xpathVersionElement = RuleReader.getChildElementByTagName(element, "XpathVersion");
        if(xpathVersionElement != null) {
            String xpathVersionText = RuleReader.getTextContentFromElement(xpathVersionElement);
            try {
                // Text that is not an integer, such as "2.0", is logged and leaves xpathVersion at
                // 0 instead of failing rule loading.
                xpathVersion = Integer.parseInt(xpathVersionText);
            } catch (NumberFormatException e) {
                LoggerUtil.getLogger().error("config规则xpath版本错误");
            }
        }

        // 不存在该文件
        Element notPresentElement = RuleReader.getChildElementByTagName(element, "NotPresent");
        if(notPresentElement != null) {
            // Only the element's presence matters; its content is ignored.
            notPresent = true;
        }
    }

    public int getXpathVersion() {
        return xpathVersion;
    }

    public boolean isNotPresent() {
        return notPresent;
    }
}
