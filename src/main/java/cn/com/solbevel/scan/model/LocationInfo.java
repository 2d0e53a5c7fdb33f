/*
 * Abstract base for a storage location described as a base symbol plus an AccessPath. Subclasses
 * supply the base, its render name, the global flag and the language, and this class builds
 * rendering, ordering, equality and hashing on them. render writes the base render name, then the
 * render path in the base's language. suitableForRender reports whether any visible name survives
 * in that output.
 */
package cn.com.solbevel.scan.model;

import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.util.Util;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LocationInfo
  implements Comparable<LocationInfo>, Serializable
{
  @NotNull
  protected final AccessPath accessPath;
  
  public LocationInfo(@NotNull AccessPath accessPath)
  {
    this.accessPath = accessPath;
  }
  
  @NotNull
  public final AccessPath getAccessPath()
  {
    return this.accessPath;
  }
  
  public final String renderShort()
  {
    // Prefers the last field name, so a path ending in .x gives "x"; otherwise the base's simple
    // name, else "".
    if (this.accessPath != null)
    {
      AccessPath.FieldAccess field = this.accessPath.getLastField();
      if (field != null) {
        return field.getFieldName();
      }
    }
    Symbol base = getBase();
    if (base != null) {
      return base.getSimpleName();
    }
    return "";
  }
  
  public final int compareTo(LocationInfo o)
  {
    // Order: null sorts first, a location without a base sorts after one with a base, then
    // canonical names decide, then access paths.
    if (o == null) {
      return 1;
    }
    Symbol base = getBase();
    Symbol oBase = o.getBase();
    if ((base == null) && (oBase != null)) {
      return 1;
    }
    if ((base != null) && (oBase == null)) {
      return -1;
    }
    if ((base != null) && (oBase != null))
    {
      int nameComp = Util.compare(base.getCanonicalName(), oBase.getCanonicalName(), 1);
      if (nameComp != 0) {
        return nameComp;
      }
    }
    return Util.compare(this.accessPath, o.getAccessPath(), 1);
  }
  
  public final boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    // Exact class match, so a global and a local location with equal base and path are never
    // equal; hashCode uses the same two parts.
    if ((o == null) || (getClass() != o.getClass())) {
      return false;
    }
    LocationInfo that = (LocationInfo)o;
    
    return (Util.eq(getBase(), that.getBase())) && (Util.eq(this.accessPath, that.accessPath));
  }
  
  public final int hashCode()
  {
    Symbol base = getBase();
    int result = base != null ? base.hashCode() : 0;
    result = 31 * result + (this.accessPath != null ? this.accessPath.hashCode() : 0);
    return result;
  }
  
  public String toString()
  {
    return render();
  }
  
  @NotNull
  public final String render()
  {
    StringBuilder result = new StringBuilder();
    String baseName = getBaseRenderName();
    if (baseName != null) {
      result.append(baseName);
    }
    getRenderPath().renderTo(result, getLang());
    return result.toString();
  }
  
  public final boolean suitableForRender()
  {
    String baseName = getBaseRenderName();
    // Suitable when the base name is visible or the render path has a visible Global or
    // FieldAccess selector; other selector kinds are ignored.
    if (((baseName != null) && (!Tools.isHiddenName(baseName))) || (pathSuitableForRender(getRenderPath()))) {
      return true;
    }
    return false;
  }
  
  private static boolean pathSuitableForRender(@NotNull AccessPath path)
  {
    for (AccessPath.Selector sel : path) {
      if ((sel instanceof AccessPath.Global))
      {
        if (!Tools.isHiddenName(sel.toString())) {
          return true;
        }
      }
      else if (((sel instanceof AccessPath.FieldAccess)) && (!Tools.isHiddenName(sel.toString()))) {
        return true;
      }
    }
    return false;
  }
  
  @NotNull
  protected AccessPath getRenderPath()
  {
    return this.accessPath;
  }
  
  public abstract boolean isGlobal();
  
  @Nullable
  public abstract Symbol getBase();
  
  @Nullable
  protected abstract String getBaseRenderName();
  
  protected static Language getLang(@NotNull Symbol base)
  {
    // The enclosing type's language takes precedence over the namespace's.
    if (base.getEnclosingType() != null) {
      return base.getEnclosingType().getSourceLanguage();
    }
    return base.getNamespace().getSourceLanguage();
  }
  
  protected abstract Language getLang();
}
