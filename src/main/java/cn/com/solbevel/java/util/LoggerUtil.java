/*
 * Returns the log4j logger supplied by SkyCSharp.getLogger().
 */
package cn.com.solbevel.java.util;

import cn.com.solbevel.SkyCSharp;

import org.apache.log4j.Logger;

public class LoggerUtil {
  public static Logger getLogger() {
    return SkyCSharp.getLogger();
  }
}
