/*
 * Holds three shared, mutable taint settings: a set of disabled flags and a flag-to-category map,
 * both left empty here, and a filter set filled at class load with one flag per listed source
 * name.
 */
package cn.com.solbevel.java.common;

import cn.com.solbevel.java.rules.flags.TaintFlag;
import cn.com.solbevel.java.rules.flags.TaintFlagSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EngineConfig
{
  private static TaintFlagSet disableTagSet = new TaintFlagSet();
  
  public static TaintFlagSet getDisableTagSet()
  {
    return disableTagSet;
  }
  
  private static TaintFlagSet filterTagSet = new TaintFlagSet();
  
  public static TaintFlagSet getFilterTagSet()
  {
    return filterTagSet;
  }
  
  private static final Map<TaintFlag, List<String>> disableTagWithCategoryId = new HashMap();
  
  public static Map<TaintFlag, List<String>> getDisableTagWithCategoryId()
  {
    return disableTagWithCategoryId;
  }
  
  static
  {
    // filterTagSet is declared above, so its initializer has already run; the 19 names become
    // separate TaintFlag objects added in order.
    String[] filterTags = {
      "args", "registry", "environment", "web", "form", "network", "database", "xml", 
      "json", "webservice", "property", "fileSystem", "stream", "constantfile", "serialized", "console", 
      "channel", "stdin", "private" };
    for (String filterTag : filterTags) {
      filterTagSet.add(new TaintFlag(filterTag));
    }
  }
}
