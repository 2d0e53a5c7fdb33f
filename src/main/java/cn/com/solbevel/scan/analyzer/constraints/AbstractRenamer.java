/*
 * Base Renamer that declines every rename request and only records excluded SSI locations in a
 * public set; subclasses can override the rename methods and consult that set.
 */
package cn.com.solbevel.scan.analyzer.constraints;

import cn.com.solbevel.scan.analyzer.preproc.SSAVar;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;

import java.util.HashSet;

/**
 * Default renamer: both rename methods return false. Exclusions are only recorded in excludedList.
 */
public abstract class AbstractRenamer implements Renamer {
    @Override
    public boolean rename(NstSpliceSsi.SsiLoc loc) {
        return false;
    }
    @Override
    public boolean rename(SSAVar var) {
        return false;
    }
    @Override
    public void addExcludedSsiLoc(NstSpliceSsi.SsiLoc loc) {
        excludedList.add(loc);
    }
    @Override
    public void removeExcludedSsiLoc(NstSpliceSsi.SsiLoc loc) {
        excludedList.remove(loc);
    }
    /**
     * Public and mutable, so callers can read or change it directly; adding a location twice keeps
     * one entry, and removing an absent one does nothing.
     */
    public final HashSet<NstSpliceSsi.SsiLoc> excludedList = new HashSet<NstSpliceSsi.SsiLoc>();
}
