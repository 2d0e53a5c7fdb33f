/*
 * Describes a location rooted at a local symbol plus an access path. It counts as global only when
 * the path starts with a Global selector. A base whose type, after stripping pointers, is a
 * magic-global type renders with no base name and with its first selector chopped, so the path
 * alone carries the visible name.
 */
package cn.com.solbevel.scan.model;

import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalLocationInfo
  extends LocationInfo
{
  @NotNull
  private final Symbol base;
  
  public LocalLocationInfo(@NotNull Symbol base, @NotNull AccessPath accessPath)
  {
    super(accessPath);
    this.base = base;
  }
  
  @NotNull
  public Symbol getBase()
  {
    return this.base;
  }
  
  public boolean isGlobal()
  {
    AccessPath path = getAccessPath();
    // The size check comes first so an empty path never asks for its head.
    if ((path.size() > 0) && ((path.getHead() instanceof AccessPath.Global))) {
      return true;
    }
    return false;
  }
  
  @Nullable
  protected String getBaseRenderName()
  {
    if (isMagicGlobal()) {
      return null;
    }
    String altName = this.base.getAltSimpleName();
    if (altName == null) {
      altName = this.base.getSimpleName();
    }
    // The two Python placeholder names are suppressed, just as magic-global bases are, leaving the
    // render to the path.
    if ((this.base.getSourceLanguage().isPython()) && (("~PythonGlobalsVar".equals(altName)) || ("~locals~".equals(altName)))) {
      altName = null;
    }
    return altName;
  }
  
  @NotNull
  protected AccessPath getRenderPath()
  {
    AccessPath path = getAccessPath();
    // IDENTITY is compared by reference and is never chopped.
    if ((isMagicGlobal()) && (path != AccessPath.IDENTITY)) {
      path = path.chopHead();
    }
    return path;
  }
  
  protected Language getLang()
  {
    return LocationInfo.getLang(this.base);
  }
  
  private boolean isMagicGlobal()
  {
    Type t = this.base.getType();
    // Every pointer level is stripped, so a pointer to a pointer to a magic-global type still
    // counts.
    while ((t instanceof Type.Pointer)) {
      t = ((Type.Pointer)t).getTarget();
    }
    if (((t instanceof Type.Defined)) && (((Type.Defined)t).getDef().isMagicGlobalType())) {
      return true;
    }
    return false;
  }
}
