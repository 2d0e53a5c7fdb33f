/*
 * Computes, for each basic block of a function, the base locations live at its exit, using a
 * backward worklist analysis. The constructor runs it all: initialVisits gathers each block's use
 * and kill sets and seeds exit blocks with globals and parameters. iterate then pushes entry sets
 * from successors to predecessors until nothing grows or a visit limit is hit. Only exitSets
 * survives the run.
 */
package cn.com.solbevel.scan.analyzer.util;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlockGraph;
import cn.com.solbevel.scan.ir.nodes.IRArrayAccess;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import java.io.Serializable;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * An analysis pass to determine which variables are live at the end of each basic block.
 */
public class LivenessAnalyzer implements Serializable {
    public LivenessAnalyzer(IRFunDecl decl) {
        this.decl = decl;
        run();
    }

    /**
     * Blocks without a recorded exit set get a shared empty set.
     */
    public FSet<NstSpliceSsi.BaseLoc> getBasesLiveAtExit(BasicBlock block) {
        FSet<NstSpliceSsi.BaseLoc> ret = exitSets.get(block);
        return ret != null ? ret : EMPTY_LOC_SET;
    }

    private void run() {
        Timer.push("AliasAnalyzer.Liveness");
        try {
            initialVisits();
            iterate();
        } finally {
            // The entry and kill sets are only needed while iterating, so they are released even
            // if the analysis throws.
            entrySets = null;
            killSets = null;
            Timer.pop();
        }
    }

    private void iterate() {
        BasicBlockGraph cfg = decl.getBasicBlockGraph();
        TopologicalQueue worklist = new InvertedTopologicalQueue(cfg);

        for (BasicBlock block : cfg) {
            worklist.add(block);
        }

        // Bounds entry-set updates to ten per block: with 5 blocks, the 51st update makes the
        // count negative, a warning is logged and the analysis stops with the sets computed so
        // far.
        int visitLimit = cfg.size() * 10;

        while (!worklist.isEmpty()) {
            BasicBlock block = worklist.remove();

            boolean updated = processBlock(block);
            if (updated) {
                if (--visitLimit < 0) {
                    MessageManager.warnInternal(
                            20381,
                            new Object[]{decl.getName()});
                    return;
                }

                // Predecessors are requeued because their exit sets are built from this block's
                // entry set.
                for (BasicBlock pred : block.getPreds()) {
                    worklist.add(pred);
                }
            }
        }
    }

    private boolean processBlock(BasicBlock block) {
        FSet<NstSpliceSsi.BaseLoc> prevIn = exitSets.get(block);
        // Exit sets only grow: the previous exit set, including any seeded globals and parameters,
        // is kept and joined with the entry sets of all successors.
        FSet<NstSpliceSsi.BaseLoc> incoming = prevIn.union(
                joinEntrySets(block.getSuccs()));

        exitSets.put(block, incoming);

        // A block with no predecessors is no block's successor, so its entry set is never read and
        // is not recomputed.
        if (block.getPreds().isEmpty()) return false;

        FSet<NstSpliceSsi.BaseLoc> prevOut = entrySets.get(block);
        // Entry is exit minus kill, plus the previous entry set, which started as the block's
        // upward-exposed uses, so it only grows.
        FSet<NstSpliceSsi.BaseLoc> outgoing = incoming
                .difference(killSets.get(block))
                .union(prevOut);

        if (prevOut.equals(outgoing)) return false;

        assert outgoing.containsAll(prevOut) && outgoing.size() > prevOut.size();

        entrySets.put(block, outgoing);
        return true;
    }

    private FSet<NstSpliceSsi.BaseLoc> joinEntrySets(Iterable<BasicBlock> blocks) {
        FSet<NstSpliceSsi.BaseLoc> result = FHashSet.emptySet();
        for (BasicBlock block : blocks) {
            result = result.union(entrySets.get(block));
        }

        return result;
    }

    private void initialVisits() {
        for (BasicBlock block : decl.getBasicBlockGraph()) {
            visit(block);
        }

        // Globals are the bases with storage metadata that appear in any block's use or kill set,
        // so this must follow the visits that fill those maps.
        FSet<NstSpliceSsi.BaseLoc> globals = getGlobals(entrySets.values())
                .union(getGlobals(killSets.values()));

        // All globals and parameters are treated as live at the function's
        // exit blocks.
        for (BasicBlock block : decl.getBasicBlockGraph()) {
            // Seeding must come after visit, which resets every exit set to empty and would erase
            // it.
            if (block.getSuccs().isEmpty()) {
                FSet<NstSpliceSsi.BaseLoc> exitLocs = exitSets.get(block);
                exitLocs = exitLocs.union(globals);
                for (IRVarDecl paramDecl : decl.getParamList()) {
                    NstSpliceSsi.BaseLoc paramBase = new NstSpliceSsi.VarLoc(paramDecl);
                    exitLocs = exitLocs.with(paramBase);
                }

                exitSets.put(block, exitLocs);
            }
        }
    }

    private FSet<NstSpliceSsi.BaseLoc> getGlobals(Collection<FSet<NstSpliceSsi.BaseLoc>> allLocs) {
        FSet<NstSpliceSsi.BaseLoc> globals = FHashSet.emptySet();
        for (FSet<NstSpliceSsi.BaseLoc> fset : allLocs) {
            for (NstSpliceSsi.BaseLoc bl : fset) {
                if (bl.getStorageMeta() != null) {
                    globals = globals.with(bl);
                }
            }
        }
        return globals;
    }

    private void visit(BasicBlock block) {
        // Statements are scanned in order, so a base counts as used only if read before any
        // whole-variable write to it in this block, and as killed only if written before any use.
        UseKillFinder finder = new UseKillFinder();
        for (IRStatement stmt : block) {
            finder.run(stmt);
        }

        entrySets.put(block, finder.getUsed());
        killSets.put(block, finder.getKilled());
        exitSets.put(block, FHashSet.<NstSpliceSsi.BaseLoc>emptySet());
    }

    private static final FSet<NstSpliceSsi.BaseLoc> EMPTY_LOC_SET = new FHashSet<NstSpliceSsi.BaseLoc>();

    private final IRFunDecl decl;
    private final Map<BasicBlock, FSet<NstSpliceSsi.BaseLoc>> exitSets =
            new IdentityHashMap<BasicBlock, FSet<NstSpliceSsi.BaseLoc>>();
    private transient Map<BasicBlock, FSet<NstSpliceSsi.BaseLoc>> entrySets =
            new IdentityHashMap<BasicBlock, FSet<NstSpliceSsi.BaseLoc>>();
    private transient Map<BasicBlock, FSet<NstSpliceSsi.BaseLoc>> killSets =
            new IdentityHashMap<BasicBlock, FSet<NstSpliceSsi.BaseLoc>>();

    private final class UseKillFinder extends NstUseDefFinder {
        private FSet<NstSpliceSsi.BaseLoc> used = FHashSet.emptySet();
        private FSet<NstSpliceSsi.BaseLoc> killed = FHashSet.emptySet();

        public UseKillFinder() {
        }

        public FSet<NstSpliceSsi.BaseLoc> getUsed() {
            return used;
        }

        public FSet<NstSpliceSsi.BaseLoc> getKilled() {
            return killed;
        }

        @Override
        public void assign(IRLocation lhs, IRExpression rhs) {
            // Index expressions nested inside the target are read before the write is classified.
            doNestedExprs(lhs);

            NstSpliceSsi.FullLoc fl = NstSpliceSsi.FullLoc.mk(lhs);
            if (fl == null) return;

            NstSpliceSsi.BaseLoc bl = fl.base;

            // A write to the whole base kills it unless it was used earlier in the block. A write
            // through a path counts as a use unless the base is already killed: in x.f = 1; x = 2
            // the base x ends up used and not killed.
            if (fl.path == null || fl.path.length == 0) {
                if (!used.contains(bl)) {
                    killed = killed.with(bl);
                }

            } else if (!killed.contains(bl)) {
                used = used.with(bl);
            }
        }

        @Override
        public void read(IRLocation loc) {
            doNestedExprs(loc);

            NstSpliceSsi.FullLoc fl = NstSpliceSsi.FullLoc.mk(loc);
            if (fl == null) return;

            NstSpliceSsi.BaseLoc bl = fl.base;
            if (!killed.contains(bl)) {
                used = used.with(bl);
            }
        }

        @Override
        public void call(IRFunCall call) {
            // Calls are neither uses nor kills for liveness.
        }

        private void doNestedExprs(IRLocation loc) {
            // Recursing into child locations first means indices at every nesting level of the
            // location are read through runRead.
            for (int i = 0; i < loc.getChildCount(); i++) {
                IRNode child = loc.getChild(i);
                if (child instanceof IRLocation) {
                    doNestedExprs((IRLocation) child);
                }
            }

            if (loc instanceof IRArrayAccess) {
                IRArrayAccess arr = Util.cast(loc);
                runRead(arr.getIndex());
            }
        }
    }
}
