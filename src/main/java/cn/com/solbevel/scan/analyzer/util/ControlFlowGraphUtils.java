/*
 * Numbers the blocks of a control-flow graph in a topological order that ignores loop back edges.
 * topologicalSort first walks depth-first from the root with dfWalk to collect back edges, then
 * repeatedly takes the least ready block from a sorted workset and numbers blocks 0, 1, 2 in the
 * order taken.
 */
package cn.com.solbevel.scan.analyzer.util;

import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlockGraph;
import cn.com.solbevel.scan.util.Twin;
import cn.com.solbevel.util.fset.FHashMap;

import java.util.HashSet;
import java.util.TreeSet;

public class ControlFlowGraphUtils {
    private BasicBlockGraph cfg;

    public ControlFlowGraphUtils(BasicBlockGraph cfg) {
        this.cfg = cfg;
    }

    public FHashMap<BasicBlock, Integer> topologicalSort() {
        HashSet<Twin<BasicBlock>> backEdges = new HashSet<Twin<BasicBlock>>();
        // The edges found here are skipped below, so a loop header becomes ready once its forward
        // predecessors are numbered. For A->B, B->C, C->B, the edge C->B is a back edge and the
        // result is A=0, B=1, C=2.
        dfWalk(cfg.getRootBlock(), backEdges, new HashSet<BasicBlock>(),
                new HashSet<BasicBlock>());

        TreeSet<BasicBlock> workset = new TreeSet<BasicBlock>();
        FHashMap<BasicBlock, Integer> result = FHashMap.emptyMap();

        workset.add(cfg.getRootBlock());
        int idx = 0;
        while (!workset.isEmpty()) {
            BasicBlock bb = workset.first();
            workset.remove(bb);

            result = result.with(bb, idx++);

            for (BasicBlock succ : bb.getSuccs()) {
                if (backEdges.contains(Twin.mk(bb, succ))) continue;

                boolean ready = true;
                // A predecessor that is never numbered and is not joined by a back edge, such as
                // one unreachable from the root, keeps succ out of the workset.
                for (BasicBlock sPred : succ.getPreds()) {
                    if (result.get(sPred) == null && !backEdges.contains(Twin.mk(sPred, succ))) {
                        ready = false;
                        break;
                    }
                }

                if (ready) {
                    workset.add(succ);
                }
            }
        }

        assert result.size() == cfg.size();

        return result;
    }

    private void dfWalk(BasicBlock bb, HashSet<Twin<BasicBlock>> backEdges,
                        HashSet<BasicBlock> ancestors, HashSet<BasicBlock> seen) {

        if (seen.contains(bb)) return;

        seen.add(bb);
        ancestors.add(bb);

        for (BasicBlock succ : bb.getSuccs()) {
            if (ancestors.contains(succ)) {
                backEdges.add(Twin.mk(bb, succ));
            } else {
                dfWalk(succ, backEdges, ancestors, seen);
            }
        }

        ancestors.remove(bb);
    }
}
