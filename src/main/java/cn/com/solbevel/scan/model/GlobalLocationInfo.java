/*
 * Describes a location rooted at a global storage item plus an access path. It always reports
 * itself global and renders the base by its alternate canonical name, falling back to the
 * canonical name when there is none.
 */
package cn.com.solbevel.scan.model;

import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.StorageMeta;

import org.jetbrains.annotations.NotNull;

public class GlobalLocationInfo
  extends LocationInfo
{
  @NotNull
  private final StorageMeta base;
  
  public GlobalLocationInfo(@NotNull StorageMeta base, @NotNull AccessPath accessPath)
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
    return true;
  }
  
  @NotNull
  protected String getBaseRenderName()
  {
    String altCanonName = this.base.getAltCanonicalName();
    return altCanonName != null ? altCanonName : this.base.getCanonicalName();
  }
  
  protected Language getLang()
  {
    return LocationInfo.getLang(this.base);
  }
}
