/*
 * Converts a control-flow graph into static single information form: a location gets a join at the
 * start of blocks where different versions meet, and, when forks are requested, a fork at two-way
 * branches where a used value splits into a true and a false version. run drives four phases in
 * order. First, a Builder reports each block's uses and definitions into a UseDefList. Next, joins
 * go on iterated dominance frontiers of definition sites and forks on post-dominance frontiers of
 * use sites, alternating until nothing changes. Then a depth-first walk with a scoped Environment
 * links every use, definition, join and fork to a numbered Var, and joins and forks that reach no
 * ordinary use are removed. The site maps filled in the first phase are shared by every block's
 * list and grow during placement.
 */
package cn.com.solbevel.scan.analyzer.util;

import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlockGraph;
import cn.com.solbevel.scan.analyzer.preproc.BlockMap;
import cn.com.solbevel.scan.analyzer.preproc.BlockSet;
import cn.com.solbevel.scan.analyzer.util.Ssi.Def;
import cn.com.solbevel.scan.analyzer.util.Ssi.DefC;
import cn.com.solbevel.scan.analyzer.util.Ssi.Fork;
import cn.com.solbevel.scan.analyzer.util.Ssi.ForkDef;
import cn.com.solbevel.scan.analyzer.util.Ssi.ForkUse;
import cn.com.solbevel.scan.analyzer.util.Ssi.Join;
import cn.com.solbevel.scan.analyzer.util.Ssi.JoinDef;
import cn.com.solbevel.scan.analyzer.util.Ssi.JoinUse;
import cn.com.solbevel.scan.analyzer.util.Ssi.LocB;
import cn.com.solbevel.scan.analyzer.util.Ssi.Use;
import cn.com.solbevel.scan.analyzer.util.Ssi.UseC;
import cn.com.solbevel.scan.analyzer.util.Ssi.Var;
import cn.com.solbevel.scan.analyzer.util.SsiGen.Builder.Tracker;
import cn.com.solbevel.scan.analyzer.util.SsiGen.Builder.VarAssigner;
import cn.com.solbevel.scan.ir.nodes.IRConditional;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.scan.util.graph.DominanceIterative;
import cn.com.solbevel.scan.util.graph.Graph;
import cn.com.solbevel.util.ArrayUtil;
import cn.com.solbevel.util.Func;
import cn.com.solbevel.util.Util;

import com.google.common.collect.Queues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Builds the SSI form (joins and forks) for a control-flow graph.
 */
public class SsiGen {
    
    /**
     * Calls the builder in a fixed order: mkTracker and processBlock for each block, processExit
     * for returning blocks, createEnvironment and processEntry during renaming, then finish. When
     * doForks is false no use sites are gathered and no forks are placed, so every fork map stays
     * empty and the result has joins only.
     */
    public static <R extends Ssi<L>, L extends LocB, T> R run(Builder<R, L, T> builder, boolean doForks, BasicBlockGraph cfg) {
        // The timer label includes the builder's name, and try-with-resources closes the handle
        // even when a phase throws.
        try (Timer.Handle t = Timer.push("SsiGen." + builder.getName() + ".run")) {
            
            // Step 1: Find the blocks where each location is defined and used.
            Map<L, Set<BasicBlock>> varDefSites = new LinkedHashMap<L, Set<BasicBlock>>();
            // Stays null unless forks are wanted; UseDefList and placeFunctions both read null as
            // "do not track use sites".
            Map<L, Set<BasicBlock>> varUseSites = null;
            if (doForks) {
                varUseSites = new LinkedHashMap<L, Set<BasicBlock>>();
            }
            
            // Filled with every location that some block uses before defining it in that same
            // block.
            Set<L> liveIncoming = new LinkedHashSet<L>();
            
            // One UseDefList per block, filled in step 1 and replayed in order in step 3.
            BlockMap<UseDefList<L>> useDefLists = new BlockMap<UseDefList<L>>(cfg);
            findSites(cfg, builder, useDefLists, varUseSites, varDefSites, liveIncoming);
            
            // Keeps sites only for locations live on entry to some block. A location that each
            // block defines before using gets no joins or forks, since no value of it crosses a
            // block boundary.
            varDefSites.keySet().retainAll(liveIncoming);
            if (varUseSites != null) {
                varUseSites.keySet().retainAll(liveIncoming);
            }
            
            // Step 2: Place joins and forks.
            BlockMap<Map<L, Join>> joinMap = new BlockMap<Map<L, Join>>(cfg);
            BlockMap<Map<L, Fork>> forkMap = new BlockMap<Map<L, Fork>>(cfg);
            
            // Every block starts with a shared immutable empty map so lookups never return null;
            // placeFunctions swaps in a mutable map the first time a block receives a function.
            for (BasicBlock bb : cfg) {
                Map<L, Join> joins = Collections.emptyMap();
                Map<L, Fork> forks = Collections.emptyMap();
                joinMap.put(bb, joins);
                forkMap.put(bb, forks);
            }

            Graph<BasicBlock> succGraph = cfg.getGenericSuccGraph();
            Graph<BasicBlock> predGraph = cfg.getGenericPredGraph();
            // Dominance frontiers are computed forward from the root block; joins go on the
            // iterated frontiers of definition sites.
            Map<BasicBlock, Set<BasicBlock>> domFrontiers = DominanceIterative.calcFrontiers(
                    succGraph, predGraph, getEntryBlocks(cfg));
            
            Func<BasicBlock, Join> joinFactory = new Func<BasicBlock, Join>() {
                
                @Override
                public Join apply(BasicBlock bb) {
                    return new Join(bb);
                }
                
            };
            
            // Initial join placement. With forks on, each new join also marks its block's
            // predecessors as use sites, because the join reads one input at the end of each
            // incoming edge.
            placeFunctions(predGraph, domFrontiers, varDefSites, varUseSites, joinMap, joinFactory);
            
            if (doForks) {
                Func<BasicBlock, Fork> forkFactory = new Func<BasicBlock, Fork>() {
                    
                    @Override
                    public Fork apply(BasicBlock bb) {
                        return new Fork(bb);
                    }
                    
                };
                
                // Post-dominance frontiers come from the reversed graph, rooted at the blocks with
                // no successors.
                Map<BasicBlock, Set<BasicBlock>> pdomFrontiers = DominanceIterative.calcFrontiers(
                        predGraph, succGraph, getExitBlocks(cfg));
    
                // Forks and joins feed each other: a fork defines new versions in its successors,
                // which may need joins, and a join uses values in its predecessors, which may need
                // forks. The loop alternates and stops as soon as either pass places no new
                // function.
                while (true) {
                    boolean changed = placeFunctions(succGraph, pdomFrontiers, varUseSites, varDefSites, forkMap, forkFactory);
                    if (!changed) {
                        break;
                    }
                    changed = placeFunctions(predGraph, domFrontiers, varDefSites, varUseSites, joinMap, joinFactory);
                    if (!changed) {
                        break;
                    }
                }
            }
            
            // Step 3: Rename the variables (basically just link the
            // corresponding joins, forks, uses, and definitions).
            renameVariables(cfg, builder, useDefLists, joinMap, forkMap);
            
            // Step 4: Remove joins and forks that are never really used.
            prune(joinMap, forkMap);
            
            dumpBlockMap(useDefLists);
            
            // finish sees the pruned maps, with join inputs, fork inputs and outputs, and all uses
            // already linked.
            return builder.finish(joinMap, forkMap);
        } catch (Throwable e) {
            // rethrow is inferred with an unchecked type here, so checked exceptions leave run
            // unwrapped; the throw keyword only tells the compiler this path ends.
            throw rethrow(e);
        }
    }

    private static <L extends LocB> void dumpBlockMap(BlockMap<UseDefList<L>> useDefLists) {
        for (Map.Entry<BasicBlock, UseDefList<L>> entry: useDefLists.entrySet()) {
            entry.getValue().dumpAll();
        }
    }

    private static Iterator<BasicBlock> getEntryBlocks(BasicBlockGraph cfg) {
        return Collections.singletonList(cfg.getRootBlock()).iterator();
    }
    
    /**
     * Same single-root choice as getEntryBlocks, exposed as a List for callers outside this class.
     */
    public static List<BasicBlock> getEntryBlocks0(BasicBlockGraph cfg) {
        return Collections.singletonList(cfg.getRootBlock());
    }
    
    /**
     * Collects every block without successors; these act as the roots of the reversed graph when
     * post-dominance frontiers are computed.
     */
    private static Iterator<BasicBlock> getExitBlocks(BasicBlockGraph cfg) {
        List<BasicBlock> exitBlocks = new ArrayList<BasicBlock>();
        for (BasicBlock bb : cfg) {
            if (bb.getSuccs().isEmpty()) {
                exitBlocks.add(bb);
            }
        }
        return exitBlocks.iterator();
    }

    /**
     * The first pass gives each block its own UseDefList, wrapped by the builder's tracker, and
     * lets the builder report the block's uses and definitions in code order. The second pass runs
     * only after all blocks are recorded and adds exit-time uses for blocks ending in a return or
     * a non-returning scope end, so those entries follow the block's own code in its list.
     */
    private static <L extends LocB, T> void findSites(BasicBlockGraph cfg,
            Builder<?, L, T> builder, BlockMap<UseDefList<L>> useDefLists,
            Map<L, Set<BasicBlock>> varUseSites,
            Map<L, Set<BasicBlock>> varDefSites,
            Set<L> liveIncoming) {
        for (BasicBlock bb : cfg) {
            UseDefList<L> udlist = new UseDefList<L>(
                bb, varUseSites, varDefSites, liveIncoming);
            T tracker = builder.mkTracker(udlist);
            builder.processBlock(tracker, bb);
            useDefLists.put(bb, udlist);
        }

        for (BasicBlock bb : cfg) {
            BasicBlock.EndScopeType endType = bb.getEndOfScopeType();
            if (endType != BasicBlock.EndScopeType.RETURN &&
                    endType != BasicBlock.EndScopeType.NONRETURNING) {
                continue;
            }
            builder.processExit(useDefLists.get(bb), bb);
        }
    }

    /**
     * Adds value to the key's set, creating an insertion-ordered set on first use; returns true
     * only when the value was not already there.
     */
    private static <K, V> boolean multiMapPut(Map<K, Set<V>> map, K key, V value) {
        Set<V> set = map.get(key);
        if (set == null) {
            set = new LinkedHashSet<V>();
            map.put(key, set);
        }
        return set.add(value);
    }

    /**
     * Places at most one function per location on the iterated frontier of its sites, using a
     * worklist per location: each newly placed function makes its block a site too, so that
     * block's frontier is visited in turn. borderGraph supplies the neighbours added to
     * otherVarSites on each placement: predecessors for joins via predGraph, successors for forks
     * via succGraph. varSites is grown in place, and the result says whether any function was
     * placed.
     */
    private static <F, L extends LocB> boolean placeFunctions(
            Graph<BasicBlock> borderGraph,
            Map<BasicBlock, Set<BasicBlock>> frontiers,
            Map<L, Set<BasicBlock>> varSites,
            Map<L, Set<BasicBlock>> otherVarSites,
            BlockMap<Map<L, F>> funcMap,
            Func<BasicBlock, F> funcFactory) {
        boolean changed = false;
        for (Map.Entry<L, Set<BasicBlock>> e : varSites.entrySet()) {
            L loc = e.getKey();
            Set<BasicBlock> sites = e.getValue();
            
            LinkedList<BasicBlock> sitesToVisit = new LinkedList<BasicBlock>();
            sitesToVisit.addAll(sites);
            
            // Makes sure the location has a set in otherVarSites, so neighbours can be added below
            // even when it had no sites of that kind.
            Set<BasicBlock> otherSites = null;
            if (otherVarSites != null) {
                otherSites = otherVarSites.get(loc);
                if (otherSites == null) {
                    otherSites = new LinkedHashSet<BasicBlock>();
                    otherVarSites.put(loc, otherSites);
                }
            }
            
            while (!sitesToVisit.isEmpty()) {
                BasicBlock occurBlock = sitesToVisit.remove();
                Set<BasicBlock> frontier = frontiers.get(occurBlock);
                // A block missing from the frontier map contributes nothing.
                if (frontier == null) {
                    continue;
                }
                for (BasicBlock frontierBlock : frontier) {
                    Map<L, F> blockFuncs = funcMap.get(frontierBlock);
                    
                    // An empty map here is the shared immutable placeholder from run, so it is
                    // replaced before anything is put into it.
                    if (blockFuncs.isEmpty()) {
                        blockFuncs = new LinkedHashMap<L, F>();
                        funcMap.put(frontierBlock, blockFuncs);
                    }
                    // A block that already holds a function for this location is skipped, which is
                    // what keeps the walk finite.
                    if (!blockFuncs.containsKey(loc)) {
                        blockFuncs.put(loc, funcFactory.apply(frontierBlock));
                        changed = true;
                        // Only blocks new to the site set are queued, so each block is processed
                        // at most once per location.
                        if (sites.add(frontierBlock)) {
                            sitesToVisit.add(frontierBlock);
                        }
                        if (otherVarSites == null) {
                            continue;
                        }
                        // Example: a join placed in block B with predecessors P1 and P2 makes P1
                        // and P2 use sites of the location, since each supplies a value flowing
                        // into B.
                        for (BasicBlock borderBlock : borderGraph.getOutgoing(frontierBlock)) {
                            otherSites.add(borderBlock);
                        }
                    }
                }
            }
        }
        
        return changed;
    }

    private static <L extends LocB> void renameVariables(
            BasicBlockGraph cfg,
            Builder<?, L, ?> builder,
            BlockMap<UseDefList<L>> useDefLists,
            BlockMap<Map<L, Join>> joinMap,
            BlockMap<Map<L, Fork>> forkMap) {
        // Entry definitions from processEntry go into the environment before any pushState, so the
        // walk's popState calls never remove them and they stay the outermost versions.
        final Environment<L> environment = builder.createEnvironment();
        Builder.DefTracker<L> defTracker = new Builder.DefTracker<L>() {
            
            @Override
            public Var addDef(L loc, DefC def) {
                return environment.def(loc, def);
            }
            
        };
        builder.processEntry(defTracker);
        
        BlockSet visited = new BlockSet(cfg);
        BasicBlock start = cfg.getRootBlock();
        
        renameVariables(useDefLists, joinMap, forkMap, visited, environment, start);
    }

    /**
     * Walks the graph depth first from start with an explicit stack. A block stays on the stack
     * while the blocks pushed above it are walked, and its environment state, holding its join
     * outputs, definitions and fork outputs, stays active for that whole time. The visited set
     * ensures each block is entered once.
     */
    private static <L extends LocB> void renameVariables(
            BlockMap<UseDefList<L>> useDefLists,
            BlockMap<Map<L, Join>> joinMap,
            BlockMap<Map<L, Fork>> forkMap,
            BlockSet visited, Environment<L> environment, BasicBlock start) {
        Stack<BasicBlock> stack = new Stack<BasicBlock>();
        stack.push(start);

        while (!stack.isEmpty()) {
            BasicBlock block = stack.peek();
            
            // addToStack never pushes a block that is visited or already waiting. A two-way block
            // is pushed once more under its true successor, with a nested state of its own. This
            // branch therefore runs once per pushState, keeping pushState and popState balanced.
            if (visited.contains(block)) {
                stack.pop();
                environment.popState();
                continue;
            }
            
            // The block is marked and a state opened before anything is defined, so everything it
            // defines is undone when it is finally popped.
            visited.add(block);
            environment.pushState();
            
            // Define the outputs of the joins at the start of the block.
            for (Map.Entry<L, Join> entry : joinMap.get(block).entrySet()) {
                L loc = entry.getKey();
                Join join = entry.getValue();
                
                Var joinVar = environment.def(loc, new JoinDef(join));
                join.output = joinVar;
            }
            
            // Handle uses and defs in the block's code.
            UseDefList<L> useDefList = useDefLists.get(block);
            // Entries are replayed in the order the builder reported them; each is a UseC or a
            // DefC, the only kinds addUse and addDef store.
            for (int i = 0; i < useDefList.size; ++i) {
                Object entry = useDefList.entries[i];
                @SuppressWarnings("unchecked")
                L useLoc = (L) useDefList.locs[i];
                if (entry instanceof UseC) {
                    UseC use = Util.cast(entry);
                    // The active version is the latest definition on the current path, or the
                    // incoming version the environment makes when the location has none.
                    Var active = environment.use(useLoc);
                    active.addUse(use);
                    @SuppressWarnings("unchecked")
                    VarAssigner<? super UseC> useAssigner = Util.cast(useDefList.assigners[i]);
                    useAssigner.setVar(use, active);
                } else {
                    DefC def = Util.cast(entry);
                    // The new version hides the previous one until this block's state is popped.
                    Var defVar = environment.def(useLoc, def);
                    @SuppressWarnings("unchecked")
                    VarAssigner<? super DefC> defAssigner = Util.cast(useDefList.assigners[i]);
                    defAssigner.setVar(def, defVar);
                }
            }

            // Find the forks in the current block.
            Map<L, Fork> forks = forkMap.get(block);
            // A fork reads the location's version at the end of the block, after all of its code.
            for (Map.Entry<L, Fork> forkEntry : forks.entrySet()) {
                L forkLoc = forkEntry.getKey();
                Fork fork = forkEntry.getValue();
                
                Var forkActive = environment.use(forkLoc); // Use the variable.
                assert fork.input == null;
                fork.input = forkActive;
                forkActive.addUse(new ForkUse(fork));                
            }

            List<BasicBlock> succs = block.getSuccs();
            
            // Only two-way blocks can hold forks. An exit block adds no successors and is popped,
            // with its state, the next time it is peeked.
            if (succs.isEmpty()) {
                assert forks.isEmpty();
                continue;
            }
            
            if (succs.size() == 1) {
                assert forks.isEmpty();
                BasicBlock succ = succs.get(0);

                Map<L, Join> joins = joinMap.get(succ);
                // Join inputs for the successor are taken now, at the end of this block, with the
                // values active on this edge; the index from getPredIndexInSucc is passed to
                // addInput with each input.
                propagateAlongEdge(joins, environment, block.getPredIndexInSucc(0));

                addToStack(visited, stack, succ);
                continue;
            }
            
            if (succs.size() == 2) {
                // Casts the block's end statement, so a two-way block that ends in anything other
                // than an IRConditional throws ClassCastException.
                IRConditional cond = getConditional(block);
                BasicBlock trueSucc = cond.getTrueBlock();
                BasicBlock falseSucc = cond.getFalseBlock();
                
                // Each branch target is mapped to its position among the successors, then to the
                // edge index handed to that target's joins.
                int trueSuccIndex = block.getSuccs().indexOf(trueSucc);
                assert trueSuccIndex != -1 : "trueSucc " + trueSucc + " not in succs of block " + block + " for conditional " + cond;
                int indexInTrueSucc = block.getPredIndexInSucc(trueSuccIndex);
                int falseSuccIndex = block.getSuccs().indexOf(falseSucc);
                assert falseSuccIndex != -1 : "falseSucc " + falseSucc + " not in succs of block " + block + " for conditional " + cond;
                int indexInFalseSucc = block.getPredIndexInSucc(falseSuccIndex);
                
                // False outputs go into the block's own state, so they remain visible when the
                // false successor is walked after the nested true state is gone.
                for (Map.Entry<L, Fork> forkEntry : forks.entrySet()) {
                    L forkLoc = forkEntry.getKey();
                    Fork fork = forkEntry.getValue();
                    Var forkVar = environment.def(forkLoc, new ForkDef(fork, false));
                    assert fork.falseOutput == null;
                    fork.falseOutput = forkVar;
                }
                Map<L, Join> falseJoins =  joinMap.get(falseSucc);
                propagateAlongEdge(falseJoins, environment, indexInFalseSucc);
                addToStack(visited, stack, falseSucc);

                // The true outputs live in a nested state. The block is pushed again under the
                // true successor, so reaching it pops the true outputs before the false successor
                // is walked.
                environment.pushState();
                stack.push(block);
                for (Map.Entry<L, Fork> forkEntry : forks.entrySet()) {
                    L forkLoc = forkEntry.getKey();
                    Fork fork = forkEntry.getValue();
                    // The true outputs are defined before the true edge's join inputs are read, so
                    // those joins take the true-side version. The false outputs above are likewise
                    // defined before the false edge is handled.
                    Var forkVar = environment.def(forkLoc, new ForkDef(fork, true));
                    assert fork.trueOutput == null;
                    fork.trueOutput = forkVar;
                }
                Map<L, Join> trueJoins = joinMap.get(trueSucc);
                propagateAlongEdge(trueJoins, environment, indexInTrueSucc);
                // Example: with the stack ending in B, F, B, T, block T and its descendants run
                // first; peeking B again pops the true outputs, then F runs with the false outputs
                // active, and the final peek of B pops B's own state.
                addToStack(visited, stack, trueSucc);
                continue;
            }
            
            // Only zero, one or two successors are expected here.
            assert false : "succs.size = " + succs.size();
        }
    }

    /**
     * A block already visited or already waiting is not pushed again, so each block is entered
     * once; the check scans the stack linearly.
     */
    private static void addToStack(BlockSet visited, Stack<BasicBlock> stack, BasicBlock succ) {
        if (!visited.contains(succ) && !stack.contains(succ)) {
            stack.push(succ);
        }
    }
    
    // Adds the active variable of each join's location as an input of that join.
    private static <L extends LocB> void propagateAlongEdge(Map<L, Join> joins,
            Environment<L> varStates, int indexInSucc) {
        for (Map.Entry<L, Join> joinEntry : joins.entrySet()) {
            L loc = joinEntry.getKey();
            Join join = joinEntry.getValue();
            Var active = varStates.use(loc);
            // The input count is read before addInput, so the JoinUse records the slot this input
            // takes.
            int index = join.getNumInputs();
            boolean added = join.addInput(active, indexInSucc);
            // A use is recorded only when addInput reports a new input; deleteUnreachableJoins
            // later expects one matching JoinUse on each input var.
            if (added) {
                active.addUse(new JoinUse(join, index));
            }
        }
    }
    
    private static IRConditional getConditional(BasicBlock bb) {
        return (IRConditional) bb.getEndStmt();
    }
    
    private static <L> void prune(
            BlockMap<Map<L, Join>> joinMap,
            BlockMap<Map<L, Fork>> forkMap) {
        removeUnused(joinMap, forkMap);
    }
    
    // Remove joins and forks that don't ever get referenced, or
    // only referenced by other joins and forks that don't get
    // referenced.
    private static <L> void removeUnused(
            BlockMap<Map<L, Join>> joinMap,
            BlockMap<Map<L, Fork>> forkMap) {
        // A join or fork is kept when one of its outputs has a use other than a JoinUse or
        // ForkUse, or when it feeds such a function through a chain of joins and forks. Example:
        // join J1 read only by join J2, whose output has a real use, is kept through J2, while a
        // cycle of joins that only feed each other is removed.
        Set<Join> reachableJoins = new LinkedHashSet<Join>();
        Set<Fork> reachableForks = new LinkedHashSet<Fork>();
        for (Map<?, Join> joins : joinMap.values()) {
            for (Join join : joins.values()) {
                // Already marked through another function's inputs, which were walked at that
                // time.
                if (reachableJoins.contains(join)) {
                    continue;
                }
                boolean immediatelyReachable =
                    hasDirectRealUse(join.getOutput());
                if (!immediatelyReachable) {
                    continue;
                }
                reachableJoins.add(join);
                findReachable(reachableJoins, reachableForks, join.getInputVars());
            }
        }
        for (Map<?, Fork> forks : forkMap.values()) {
            for (Fork fork : forks.values()) {
                if (reachableForks.contains(fork)) {
                    continue;
                }
                boolean immediatelyReachable =
                    hasDirectRealUse(fork.getTrueOutput()) ||
                    hasDirectRealUse(fork.getFalseOutput());
                if (!immediatelyReachable) {
                    continue;
                }
                reachableForks.add(fork);
                findReachable(reachableJoins, reachableForks, fork.getInput());
            }
        }
        
        deleteUnreachableJoins(reachableJoins, joinMap);
        deleteUnreachableForks(reachableForks, forkMap);
    }
    
    /**
     * True when the var has at least one use that is neither a join input nor a fork input; a var
     * with no uses gives false.
     */
    private static boolean hasDirectRealUse(Var v) {
        for (Use u: v.getUses()) {
            if (u instanceof JoinUse) {
                // Do nothing.
            } else if (u instanceof ForkUse) {
                // Do nothing.
            } else {
                return true;
            }
        }
        return false;
    }
    
    private static void findReachable(Set<Join> reachableJoins,
            Set<Fork> reachableForks, Var v) {
        // Marks the function defining v and walks its inputs; a failed add stops revisits, so
        // cycles of joins and forks end. Vars from ordinary definitions end the search.
        if (v.def instanceof JoinDef) {
            Join join = ((JoinDef) v.def).join;
            if (reachableJoins.add(join)) {
                findReachable(reachableJoins, reachableForks, join.getInputVars());
            }
        } else if (v.def instanceof ForkDef) {
            Fork fork = ((ForkDef) v.def).fork;
            if (reachableForks.add(fork)) {
                findReachable(reachableJoins, reachableForks, fork.getInput());
            }
        }
    }
    
    private static void findReachable(Set<Join> reachableJoins,
            Set<Fork> reachableForks, Iterable<Var> vs) {
        for (Var v : vs) {
            findReachable(reachableJoins, reachableForks, v);
        }
    }
    
    /**
     * Removes each unmarked fork from its block's map and drops the ForkUse it left on its input
     * var, so that var's uses no longer mention it.
     */
    private static <L> void deleteUnreachableForks(
            Set<Fork> reachableForks,
            BlockMap<Map<L, Fork>> funcMap) {
        for (Map<?, Fork> forks : funcMap.values()) {
            Iterator<Fork> forkI = forks.values().iterator();
            while (forkI.hasNext()) {
                Fork fork = forkI.next();
                if (reachableForks.contains(fork)) {
                    continue;
                }
                forkI.remove();
                Iterator<Use> useI = fork.input.getUses().iterator();
                while (true) {
                    if (!useI.hasNext()) {
                        // Renaming gives each fork an input carrying a ForkUse, so the end of the
                        // list is not expected; with assertions off the loop simply stops.
                        assert false;
                        break;
                    }
                    Use use = useI.next();
                    if (use instanceof ForkUse && ((ForkUse) use).fork == fork) {
                        useI.remove();
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Removes each unmarked join and, for each of its input vars, the first JoinUse pointing at
     * it, matching the single use recorded per accepted input.
     */
    private static <L> void deleteUnreachableJoins(
            Set<Join> reachableJoins,
            BlockMap<Map<L, Join>> funcMap) {
        for (Map<?, Join> joins : funcMap.values()) {
            Iterator<Join> joinI = joins.values().iterator();
            while (joinI.hasNext()) {
                Join join = joinI.next();
                if (reachableJoins.contains(join)) {
                    continue;
                }
                joinI.remove();
                for (Var inputVar : join.getInputVars()) {
                    Iterator<Use> useI = inputVar.getUses().iterator();
                    while (true) {
                        if (!useI.hasNext()) {
                            assert false;
                            break;
                        }
                        Use use = useI.next();
                        if (use instanceof JoinUse && ((JoinUse) use).join == join) {
                            useI.remove();
                            break;
                        }
                    }
                }
            }
        }
    }
    
    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so no check happens at runtime and the original throwable propagates
        // unchanged; the return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
    
    /**
     * IR-specific side of the generator: L is the location type, T the per-block tracker the
     * builder makes from a Tracker, and R the finished result. run calls getName, then mkTracker
     * and processBlock per block, processExit, createEnvironment, processEntry and finally finish.
     */
    public static interface Builder<R extends Ssi<L>, L extends LocB, T> {
        /**
         * Receives definitions made at entry; each call returns the fresh version straight from
         * the environment.
         */
        interface DefTracker<L extends LocB> {
            Var addDef(L loc, DefC def);
        }
    
        /**
         * Receives exit-time uses; each use comes with an assigner that is later handed its Var.
         */
        interface UseTracker<L extends LocB> {
            void dumpAll();
            <U extends UseC> void addUse(L loc, U use, VarAssigner<? super U> assigner);
        }
        
        /**
         * Callback through which renaming hands over the Var linked to a use or definition.
         */
        interface VarAssigner<T> {
            
            /**
             * Shared instance for definitions whose Var is not needed.
             */
            DiscardingVarAssigner<DefC> VAR_ASSIGNER_DISCARDING = new DiscardingVarAssigner<>();
            
            void setVar(T obj, Var var);
    
            String getName();
            
            /**
             * Stores each object's Var in the given map; an object set twice keeps the last Var.
             */
            final class MappingVarAssigner<T> implements VarAssigner<T> {
        
                private final Map<T, Var> map;
        
                public MappingVarAssigner(Map<T, Var> map) {
                    this.map = map;
                }
                
                public void setVar(T obj, Var var) {
                    map.put(obj, var);
                }
        
                @Override
                public String getName() {
                    return "MappingVarAssigner";
                }
                
            }
            
            final class DiscardingVarAssigner<T> implements VarAssigner<T> {
        
                @Override
                public String getName() {
                    return "DiscardingVarAssigner";
                }
        
                @Override
                public void setVar(T obj, Var var) {
                    // Do nothing.
                }
                
            }
            
        }
        
        /**
         * addDef with an entry records a definition that renaming turns into a new Var;
         * addDef(loc) alone only marks the block as a definition site and the location as defined
         * here, leaving nothing to rename.
         */
        interface Tracker<L extends LocB> extends UseTracker<L> {
            <D extends DefC> void addDef(L loc, D def, VarAssigner<? super D> assigner);
            void addDef(L loc);
        }
        
        String getName();
        
        /**
         * Called once per block with that block's fresh UseDefList.
         */
        T mkTracker(Tracker<L> udlist);
     
        void processEntry(DefTracker<L> tracker);
        
        /**
         * Called only for blocks ending in a return or a non-returning scope end, after every
         * block has been processed.
         */
        void processExit(UseTracker<L> tracker, BasicBlock bb);
        
        void processBlock(T builder, BasicBlock bb);

        /**
         * Called once per run, before processEntry.
         */
        Environment<L> createEnvironment();

        /**
         * Receives the maps after pruning, when only joins and forks reaching real uses remain.
         */
        R finish(BlockMap<Map<L, Join>> joinMap, BlockMap<Map<L, Fork>> forkMap);
    }
    
    /**
     * Scoped map from location to current version; states nest, and popState must undo exactly the
     * definitions made since the matching pushState.
     */
    public static interface Environment<L> {
        void pushState();
        void popState();
        
        Var def(L loc, Def def);
        Var use(L loc);
    }

    /**
     * Keeps a stack of versions per location plus one undo list shared by all locations. Each def
     * appends its location's entry to that list; pushState remembers the list length and popState
     * pops one version per entry appended since. Example: pushState at length 3, then def x, def
     * y, def x gives length 6, and popState pops x twice and y once.
     */
    public static final class DefaultEnvironment<L extends LocB> implements Environment<L> {
        
        private final Map<L, Entry<L>> vars = new HashMap<L, Entry<L>>();
        
        // Supplies the definition for a location that has no definition yet on the current path.
        private final Func<? super L, ? extends DefC> incomingDef;
        
        public DefaultEnvironment(Func<? super L, ? extends DefC> incomingDef) {
            this.incomingDef = incomingDef;
        }
        
        /**
         * Undo list lengths saved by pushState, newest first.
         */
        private final Deque<Integer> undoCountStack = Queues.newArrayDeque();
        /**
         * One entry per def in order, so a location defined twice since a push appears twice.
         */
        private final ArrayList<Entry<L>> undoActionList = new ArrayList<Entry<L>>();

        @Override
        public void pushState() {
            undoCountStack.push(Integer.valueOf(undoActionList.size()));
        }

        @Override
        public void popState() {
            int oldSize = undoCountStack.pop().intValue();
            for (int i = oldSize; i < undoActionList.size(); ++i) {
                Entry<L> entry = undoActionList.get(i);
                assert entry != null : "i = " + i + ", oldSize = " + oldSize + ", size = " + undoActionList.size() + ", stack = " + undoActionList;
                entry.getVarStack().pop();
            }
            // Truncates the undo list back to its length at the matching pushState.
            undoActionList.subList(oldSize, undoActionList.size()).clear();
        }

        @Override
        public Var def(L loc, Def def) {
            Entry<L> entry = vars.get(loc);
            if (entry == null) {
                entry = new Entry<>(loc);
                vars.put(loc, entry);
            }
            // Version numbers per location start at 1 and are never reset by popState, so every
            // version of a location gets a distinct index within one environment.
            int i = entry.nextIndex;
            ++entry.nextIndex;
            int index = i;
            Var var = new Var(entry.getLoc(), def, index);
            entry.getVarStack().push(var);
            undoActionList.add(entry);
            return var;
        }

        @Override
        public Var use(L loc) {
            Entry<L> entry = vars.get(loc);
            if (entry == null) {
                entry = new Entry<>(loc);
                vars.put(loc, entry);
            }
            // With no version on the path, the incoming version is made with index 0 from
            // incomingDef and pushed without an undo record, so it stays at the bottom of the
            // stack and is reused by later uses that see no definition.
            if (entry.getVarStack().isEmpty()) {
                Var var = new Var(loc, incomingDef.apply(loc), 0);
                entry.getVarStack().push(var);
            }
            return entry.getVarStack().peek();
        }

        /**
         * Per-location state: the next version index and the versions visible on the current path,
         * newest on top.
         */
        private static class Entry<L extends LocB> {

            public Entry(L loc) {
                this.loc = loc;
            }
            
            private int nextIndex = 1;
            private final Stack<Var> varStack = new Stack<>();

            private final L loc;
            
            public L getLoc() {
                return loc;
            }
            
            public Stack<Var> getVarStack() {
                return varStack;
            }
            
        }

    }

    // Records the uses and definitions of one block, and the blocks where
    // each location is used and defined.
    private static final class UseDefList<L extends LocB> implements Tracker<L> {
        
        /**
         * All blocks share the same site maps and liveIncoming set; definedLocs belongs to this
         * block alone.
         */
        public UseDefList(BasicBlock bb,
                Map<L, Set<BasicBlock>> varUseSites,
                Map<L, Set<BasicBlock>> varDefSites,
                Set<L> liveIncoming) {
            this.bb = bb;
            this.varUseSites = varUseSites;
            this.varDefSites = varDefSites;
            this.liveIncoming = liveIncoming;
            this.definedLocs = new HashSet<L>();
        }
        
        @Override
        public void dumpAll() {
        }
        
        /**
         * A use counts as live on entry only if this block has not defined the location earlier in
         * its code. Example: use x, def x, use x marks x live; def y, use y does not mark y.
         */
        @Override
        public <U extends UseC> void addUse(L loc, U use, VarAssigner<? super U> assigner) {
            addEntry(loc, use, assigner);
            if (varUseSites != null) {
                multiMapPut(varUseSites, loc, bb);
            }
            if (!definedLocs.contains(loc)) {
                liveIncoming.add(loc);
            }
        }
        
        /**
         * Stores the entry for renaming, then records the definition site.
         */
        @Override
        public <D extends DefC> void addDef(L loc, D def, VarAssigner<? super D> assigner) {
            addEntry(loc, def, assigner);
            addDef(loc);
        }
        
        @Override
        public void addDef(L loc) {
            multiMapPut(varDefSites, loc, bb);
            definedLocs.add(loc);
        }

        /**
         * Appends to three parallel arrays that grow together; capacity goes 0, 2, 4, 8 and so on,
         * doubling each time size reaches it.
         */
        private void addEntry(L loc, Object entry, VarAssigner<?> assigner) {
            assert loc != null;
            assert entry != null;
            assert assigner != null;
            
            int capacity = locs.length;
            if (size >= capacity) {
                assert size == capacity;

                int newCapacity = Math.max(2, capacity * 2);
                Object[] newLocs = Util.cast(new Object[newCapacity]);
                Object[] newEntries = new Object[newCapacity];
                VarAssigner<?>[] newAssigners = new VarAssigner<?>[newCapacity];

                System.arraycopy(locs, 0, newLocs, 0, size);
                System.arraycopy(entries, 0, newEntries, 0, size);
                System.arraycopy(assigners, 0, newAssigners, 0, size);
                
                locs = newLocs;
                entries = newEntries;
                assigners = newAssigners;
            }

            assert loc instanceof LocB;
            locs[size] = loc;
            entries[size] = entry;
            assigners[size] = assigner;

            ++size;                
        }
        
        /**
         * Shared zero-length start array, replaced on the first append.
         */
        private static final VarAssigner<?>[] EMPTY_VAR_ASSIGNER_ARRAY = new VarAssigner<?>[0];
        
        private final BasicBlock bb;
        private final Map<L, Set<BasicBlock>> varUseSites;
        private final Map<L, Set<BasicBlock>> varDefSites;
        private final Set<L> liveIncoming;
        private final Set<L> definedLocs;
        
        /**
         * Number of filled slots; slots from size onward are unused.
         */
        private int size = 0;
        private Object[] locs = ArrayUtil.EMPTY_OBJECT_ARRAY;
        private Object[] entries = ArrayUtil.EMPTY_OBJECT_ARRAY;
        private VarAssigner<?>[] assigners = EMPTY_VAR_ASSIGNER_ARRAY;
    }

}
