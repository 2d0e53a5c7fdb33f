/*
 * Interns namespaces, each a name paired with a source language, in a static map so that equal
 * namespaces share one instance. getNamespace builds a candidate and returns the cached equal
 * instance if present, otherwise caches the candidate; clearCache empties the map, after which new
 * instances are created.
 */
package cn.com.solbevel.parse.metadata;

import cn.com.solbevel.scan.meta.Language;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringEscapeUtils;

public class Namespace implements Serializable {

  /**
   * Keys and values are the same instance, which lets a lookup with a fresh candidate return the
   * cached one.
   */
  private static final LinkedHashMap<Namespace, Namespace> NAMESPACES = new LinkedHashMap<Namespace, Namespace>();
  
  /**
   * Transient, so default serialization does not restore it, and equals copes with a null
   * language.
   */
  protected final transient Language sourceLanguage;

  protected final String              namespaceName;  
  
  public static void clearCache() {
    NAMESPACES.clear();
  }
  
  public static Namespace getNamespace(String namespaceName, Language sourceLanguage) {
    Namespace result = new Namespace(namespaceName, sourceLanguage);
    if (NAMESPACES.containsKey(result)) {
      return NAMESPACES.get(result);
    }
    NAMESPACES.put(result, result);
    return result;
  }
  
  public static Namespace getDefaultNamespace(Language sourceLanguage) {
    return getNamespace("", sourceLanguage);
  }
  
  protected Namespace(String namespaceName, Language sourceLanguage) {
    super();
    this.sourceLanguage = sourceLanguage;
    this.namespaceName = namespaceName;
  }
  
  @Override
  public String toString() {
    return new StringBuilder("{ ").append(sourceLanguage).append(", ").append(StringEscapeUtils.escapeJava(namespaceName)).append(" }").toString();
  }

  public Language getSourceLanguage() {
    return sourceLanguage;
  }
  
  public String getNamespaceSeparator() {
    return sourceLanguage.getNamespaceSeparator();
  }

  public String getNamespaceName() {
    return namespaceName;
  }

  public boolean isDefault() {
    return namespaceName.isEmpty();
  }
  
  /*
   * Equality uses the source language and the namespace name
   */
  public boolean equals(Object o) {
    if (this==o) {
      return true;
    }
    if (!(o instanceof Namespace)) {
      return false;
    }
    
    Namespace namespace = (Namespace) o;
    
    // When either language is null both must be null; otherwise languages match when
    // sharesNamespace says they do, so two languages can resolve to one interned namespace.
    if (sourceLanguage == null || namespace.sourceLanguage == null) {
      if (sourceLanguage != namespace.sourceLanguage) {
        return false;
      }
    }
    else if (!sourceLanguage.sharesNamespace(namespace.sourceLanguage)) {
      return false;
    }

    if (namespaceName!=null) {
      if (!namespaceName.equals(namespace.namespaceName)) {
        return false;
      }
    }
    else {
      if (namespace.namespaceName!=null) {
        return false;
      }
    }
    return true;
  }

  /**
   * Only the name is hashed, which keeps equal namespaces from different languages sharing a
   * namespace in the same bucket.
   */
  public int hashCode() {
    return namespaceName!=null ? namespaceName.hashCode() : 0;
  }
}
