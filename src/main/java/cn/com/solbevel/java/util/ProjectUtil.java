/*
 * Returns the project held by the instance that SkyCSharp.getSkyCSharp() returns.
 */
package cn.com.solbevel.java.util;

import cn.com.solbevel.SkyCSharp;
import cn.com.solbevel.java.common.SkyCSharpProject;

public class ProjectUtil {
  public static SkyCSharpProject getProject() {
    return SkyCSharp.getSkyCSharp().getSkyCSharpProject();
  }
}
