/*
 * Groups file extensions, written without a leading dot, by file type; YAML, JSP and HTML each
 * accept more than one spelling.
 */
package cn.com.solbevel.java.common;

import com.google.common.collect.Lists;

import java.util.List;

public enum DefaultExtensionNames
{
  CSHARP_EXTENSION_NAMES("cs"),
  SMALI_EXTENSION_NAMES("smali"),
  YAML_EXTENSION_NAMES("yaml", "yml"),
  
  JAVA_EXTENSION_NAMES("java"),
  JSP_EXTENSION_NAMES("jsp", "jspx", "tag", "tagx"),
  VM_EXTENSION_NAMES("vm"),
  JAR_EXTENSION_NAMES("jar"),
  AAR_EXTENSION_NAMES("aar"),
  HTML_EXTENSION_NAMES("html", "htm"),
  CONFIG_EXTENSION_NAMES("config"),
  SETTINGS_EXTENSION_NAMES("settings"), XML_EXTENSION_NAMES("xml"),
  
  WSDD_EXTENSION_NAMES("wsdd"), XSI_EXTENSION_NAMES("xsi"), XSD_EXTENSION_NAMES("xsd"),
  PROPERTIES_EXTENSION_NAMES("properties"), INI_EXTENSION_NAMES("ini");
  
  private List<String> extensionNames;
  
  public List<String> getExtensionNames()
  {
    return this.extensionNames;
  }
  
  private DefaultExtensionNames(String... extensionName)
  {
    // Lists.newArrayList copies the varargs into a growable list, which the getter hands out
    // itself, so an add by any caller changes that constant's extensions for the whole JVM.
    this.extensionNames = Lists.newArrayList(extensionName);
  }
}
