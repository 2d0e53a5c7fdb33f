package cn.com.solbevel.scan.analyzer.constraints;

import cn.com.solbevel.scan.analyzer.preproc.SSAVar;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;

import java.util.HashSet;

/**
 * Default renamer: both rename methods return false. Exclusions are only recorded in exclusedList.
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
        exclusedList.add(loc);
    }
    @Override
    public void removeExcludedSsiLoc(NstSpliceSsi.SsiLoc loc) {
        exclusedList.remove(loc);
    }
    public final HashSet<NstSpliceSsi.SsiLoc> exclusedList = new HashSet<NstSpliceSsi.SsiLoc>();
}
