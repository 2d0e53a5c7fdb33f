/*
 * Holds fixed build flags and names, plus three lazily filled static strings: the engine name, a
 * home name and a version read from the classpath. Each getter fills its field on the first call
 * that finds it null or blank and returns the cached value afterward.
 */
package cn.com.solbevel.java.common;

import cn.com.solbevel.java.util.LoggerUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class DebugOption {
  public static final boolean IS_TOKEN_RELEASE = true;
  public static final boolean IS_RELEASE = true;
  public static final boolean IS_DEBUG = false;
  public static final boolean ASSERT = false;
  public static final boolean IS_RESULT_DEBUG = false;
  public static final boolean IS_DEBUGDATA = false;
  public static final boolean IS_CACHEDATA = false;
  public static final String OLD_KEY = "/codesafe/addressInfo/getAddress";
  public static final String NEW_KEY = "/addressInfo/getAddress";
  public static final String SKY_CSHARP = "SkyCSharp";
  public static final String SKY_CSHARP_HG = "SkyCSharpHg";
  public static final boolean OLDPACKAGE = false;
  public static final boolean IS_CERT = false;
  public static final String ENGINE = "Engine";
  public static final boolean OLDTRACEINFOTYPE = true;
  private static String engineName;
  private static String homeName;
  private static String version;
  
  public static String getEngineName()
  {
    // engineName is private and set only here, so this always yields "SkyCSharp", the same text as
    // SKY_CSHARP.
    if (StringUtils.isBlank(engineName)) {
      engineName = "SkyCSharp";
    }
    return engineName;
  }
  
  public static String getHomeName()
  {
    if (StringUtils.isBlank(homeName)) {
      // Produces "Engine_Home" from the ENGINE constant.
      homeName = ENGINE + "_" + "Home";
    }
    return homeName;
  }
  
  public static String getVersion()
  {
    if (StringUtils.isBlank(version)) {
      Properties re = new Properties();
      // Looks up config.properties on the classpath and reads the entry keyed by the engine name;
      // a missing file leaves version unset without any error.
      try (InputStream inStream = DebugOption.class.getClassLoader().getResourceAsStream("config.properties"))
      {
        if (inStream != null) {
          re.load(inStream);
          version = re.getProperty(getEngineName());
        }
      }
      catch (IOException e) {
        LoggerUtil.getLogger().error("读取版本号配置文件错误");
      }
      // Covers a missing file, a failed read and a missing or blank key alike.
      if (StringUtils.isBlank(version)) {
        version = "1.3.0";
      }
    }
    return version;
  }
}
