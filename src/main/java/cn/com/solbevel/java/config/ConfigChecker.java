/*
 * Plugs in custom checks that replace a config rule's XPath test, keyed by rule ID.
 */
package cn.com.solbevel.java.config;

import cn.com.solbevel.java.config.xml.XmlFile;
import cn.com.solbevel.java.rules.ConfigRule;

import org.w3c.dom.Element;

public interface ConfigChecker {
	String getRuleID();
	void check(XmlFile doc, Element root, ConfigRule rule);
}
