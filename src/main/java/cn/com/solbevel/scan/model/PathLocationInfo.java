/*
 * Describes a location given only by an access path and the language it came from. The path goes
 * to the LocationInfo constructor and getLang returns the stored language, while the location
 * reports no base symbol, no base render name and never counts as global.
 */
package cn.com.solbevel.scan.model;

import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;

import org.jetbrains.annotations.Nullable;

/**
 * Simple implementation of {@link LocationInfo} based on an
 * {@link AccessPath}.
 */
public class PathLocationInfo extends LocationInfo {

    public PathLocationInfo(AccessPath accessPath, Language sourceLang) {
        super(accessPath);
        this.sourceLang = sourceLang;
    }

    @Override
    @Nullable
    public Symbol getBase() {
        return null;
    }

    @Override
    public boolean isGlobal() {
        return false;
    }

    @Override
    @Nullable
    protected String getBaseRenderName() {
        return null;
    }

    @Override
    protected Language getLang() {
        return this.sourceLang;
    }

    private final Language sourceLang;
}
