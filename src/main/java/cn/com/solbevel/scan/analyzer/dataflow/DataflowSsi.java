/*
 * Extends NstSpliceSsi with a lookup from IR locations to dataflow reads, handing the given join
 * and fork maps to the superclass along with three new empty maps. The read map is stored as
 * given, not copied, so later changes by the caller are visible, and getDfRead returns null for an
 * unmapped location.
 */
package cn.com.solbevel.scan.analyzer.dataflow;

import cn.com.solbevel.scan.analyzer.preproc.BlockMap;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;
import cn.com.solbevel.scan.analyzer.util.Ssi;
import cn.com.solbevel.scan.ir.nodes.IRLocation;

import java.util.HashMap;
import java.util.Map;

public class DataflowSsi extends NstSpliceSsi {
    public DataflowSsi(BlockMap<Map<NstSpliceSsi.BaseLoc, Ssi.Join>> joinMap,
                       BlockMap<Map<NstSpliceSsi.BaseLoc, Ssi.Fork>> forkMap,
                       Map<IRLocation, DataflowAnalyzer.DataflowUse> dfreads) {
        super(joinMap, forkMap, new HashMap<>(), new HashMap<>(), new HashMap<>());
        this.dfreads = dfreads;
    }

    public DataflowAnalyzer.DataflowUse getDfRead(IRLocation loc) {
        return dfreads.get(loc);
    }

    private final Map<IRLocation, DataflowAnalyzer.DataflowUse> dfreads;
}
