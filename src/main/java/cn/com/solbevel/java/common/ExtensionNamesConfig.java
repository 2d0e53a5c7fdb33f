/*
 * Mutable bean holding one list of extension names per file kind, each reached through a getter
 * and setter pair. Every list starts as its own empty ArrayList per instance, so getters on a
 * fresh object return empty lists, not null, and instances share no list. Setters store the
 * caller's list as given, and getters return the stored list itself, so edits made on either side
 * are seen by both.
 */
package cn.com.solbevel.java.common;

import java.util.ArrayList;
import java.util.List;

public class ExtensionNamesConfig
{
  /**
   * Returns the stored list itself; adding to it changes this config without calling the setter.
   */
  public List<String> getJavaExtensionNames()
  {
    return this.javaExtensionNames;
  }
  
  /**
   * Takes the list without copying; after setJavaExtensionNames(Arrays.asList("java")), a later
   * add through the getter throws UnsupportedOperationException because that list has a fixed
   * size.
   */
  public void setJavaExtensionNames(List<String> javaExtensionNames)
  {
    this.javaExtensionNames = javaExtensionNames;
  }
  
  public List<String> getJspExtensionNames()
  {
    return this.jspExtensionNames;
  }
  
  public void setJspExtensionNames(List<String> jspExtensionNames)
  {
    this.jspExtensionNames = jspExtensionNames;
  }
  
  public List<String> getVmExtensionNames()
  {
    return this.vmExtensionNames;
  }
  
  public void setVmExtensionNames(List<String> vmExtensionNames)
  {
    this.vmExtensionNames = vmExtensionNames;
  }
  
  public List<String> getJarExtensionNames()
  {
    return this.jarExtensionNames;
  }
  
  public void setJarExtensionNames(List<String> jarExtensionNames)
  {
    this.jarExtensionNames = jarExtensionNames;
  }
  
  public List<String> getHtmlExtensionNames()
  {
    return this.htmlExtensionNames;
  }
  
  /**
   * Accepts null and stores it, after which getHtmlExtensionNames returns null instead of a list.
   */
  public void setHtmlExtensionNames(List<String> htmlExtensionNames)
  {
    this.htmlExtensionNames = htmlExtensionNames;
  }
  
  public List<String> getXmlExtensionNames()
  {
    return this.xmlExtensionNames;
  }
  
  public void setXmlExtensionNames(List<String> xmlExtensionNames)
  {
    this.xmlExtensionNames = xmlExtensionNames;
  }
  
  public List<String> getPropertiesExtensionNames()
  {
    return this.propertiesExtensionNames;
  }
  
  public void setPropertiesExtensionNames(List<String> propertiesExtensionNames)
  {
    this.propertiesExtensionNames = propertiesExtensionNames;
  }
  
  /**
   * These initializers run at construction no matter where the fields sit among the methods, so
   * every getter works on a new instance.
   */
  private List<String> jspExtensionNames = new ArrayList();
  private List<String> vmExtensionNames = new ArrayList();
  private List<String> jarExtensionNames = new ArrayList();
  private List<String> htmlExtensionNames = new ArrayList();
  private List<String> xmlExtensionNames = new ArrayList();
  private List<String> wsddExtensionNames = new ArrayList();
  private List<String> xsiExtensionNames = new ArrayList();
  private List<String> xsdExtensionNames = new ArrayList();
  
  public List<String> getXsdExtensionNames()
  {
    return this.xsdExtensionNames;
  }
  
  public void setXsdExtensionNames(List<String> xsdExtensionNames)
  {
    this.xsdExtensionNames = xsdExtensionNames;
  }
  
  public List<String> getXsiExtensionNames()
  {
    return this.xsiExtensionNames;
  }
  
  public void setXsiExtensionNames(List<String> xsiExtensionNames)
  {
    this.xsiExtensionNames = xsiExtensionNames;
  }
  
  public List<String> getWsddExtensionNames()
  {
    return this.wsddExtensionNames;
  }
  
  public void setWsddExtensionNames(List<String> wsddExtensionNames)
  {
    this.wsddExtensionNames = wsddExtensionNames;
  }
  
  /**
   * Like the fields above, each gets a separate empty list per instance, so two configs never
   * share a default list.
   */
  private List<String> propertiesExtensionNames = new ArrayList();
  private List<String> iniExtensionNames = new ArrayList();
  private List<String> javaExtensionNames = new ArrayList();
  private List<String> smaliExtensionNames = new ArrayList();
  
  public List<String> getSmaliExtensionNames()
  {
    return this.smaliExtensionNames;
  }
  
  public void setSmaliExtensionNames(List<String> smaliExtensionNames)
  {
    this.smaliExtensionNames = smaliExtensionNames;
  }
  
  /**
   * Declared right before its accessors, but initialized with the other fields when the object is
   * built.
   */
  private List<String> yamlExtensionNames = new ArrayList();
  
  public List<String> getYamlExtensionNames()
  {
    return this.yamlExtensionNames;
  }
  
  public void setYamlExtensionNames(List<String> yamlExtensionNames)
  {
    this.yamlExtensionNames = yamlExtensionNames;
  }
  
  public List<String> getIniExtensionNames()
  {
    return this.iniExtensionNames;
  }
  
  public void setIniExtensionNames(List<String> iniExtensionNames)
  {
    this.iniExtensionNames = iniExtensionNames;
  }
  
  private List<String> aarExtensionNames = new ArrayList();
  
  public List<String> getAarExtensionNames()
  {
    return this.aarExtensionNames;
  }
  
  /**
   * Replacing the list leaves any list a caller got earlier from getAarExtensionNames detached
   * from this config.
   */
  public void setAarExtensionNames(List<String> aarExtensionNames)
  {
    this.aarExtensionNames = aarExtensionNames;
  }
}
