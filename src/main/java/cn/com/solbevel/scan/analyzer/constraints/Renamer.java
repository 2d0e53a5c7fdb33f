package cn.com.solbevel.scan.analyzer.constraints;

import cn.com.solbevel.scan.analyzer.preproc.SSAVar;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;

/**
 * Renames SSA variables or SSI locations. Each rename method returns whether it acted.
 */
public interface Renamer {

    boolean rename(SSAVar var);

    boolean rename(NstSpliceSsi.SsiLoc loc);

    /**
     * Excludes the given SSI location from renaming.
     *
     * @param loc SSI location
     */
    void addExcludedSsiLoc(NstSpliceSsi.SsiLoc loc);

    /**
     * Allows renaming of the given SSI location.
     *
     * @param loc SSI location
     */
    void removeExcludedSsiLoc(NstSpliceSsi.SsiLoc loc);
}
