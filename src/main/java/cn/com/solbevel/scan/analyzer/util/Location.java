/*
 * Identifies a stored value as a base location plus an access path, and always reports itself as a
 * non-alias location whose base and spelling location are itself. Equality and hashing use both
 * parts, so it can serve as a hash key. getLocationInfo turns it into global or local location
 * info.
 */
package cn.com.solbevel.scan.analyzer.util;

import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.GlobalLocationInfo;
import cn.com.solbevel.scan.model.LocalLocationInfo;
import cn.com.solbevel.scan.model.LocationInfo;

/**
 * A non-alias DefLocation made of a base location and an access path.
 */
public final class Location implements DefLocation {
    public final NstSpliceSsi.BaseLoc base;
    public final AccessPath accessPath;

    public Location(NstSpliceSsi.BaseLoc base, AccessPath accessPath) {
        this.base = base;
        this.accessPath = accessPath;
    }

    @Override
    public boolean isAlias() {
        return false;
    }

    @Override
    public Location getLoc() {
        return this;
    }

    @Override
    public AccessPath getPath() {
        return accessPath;
    }

    @Override
    public Location getSpellingLoc() {
        return this;
    }

    public LocationInfo getLocationInfo() {
        StorageMeta sm = base.getStorageMeta();
        // Bases with storage metadata are treated as globals; all others are described by their
        // local symbol.
        if (sm != null) {
            return new GlobalLocationInfo(sm, accessPath);
        }

        return new LocalLocationInfo(base.getSymbol(), accessPath);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Location loc = (Location) o;

        if (!accessPath.equals(loc.accessPath)) return false;
        if (!base.equals(loc.base)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = base.hashCode();
        result = 31 * result + accessPath.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // An empty path prints just the base; otherwise base and path are joined by a dot.
        return base + (accessPath.size() == 0 ? "" : "." + accessPath);
    }
}
