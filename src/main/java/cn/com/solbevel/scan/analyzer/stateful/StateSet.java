package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.BuiltinFunMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.UnknownFunMeta;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents the current state of the state machines for a function defined at the insertion of a basic block on the control flow
 *
 */
public class StateSet implements Cloneable, BasicBlockVisitor.State {

    public static final boolean INTERPROCEDURAL = true;
    /** Some edges will add several (dozens) of states to our StateSets, so
     * after each merge, count how many states were added.
     */
    private static final int MAX_STATE_ADDITIONS = 256;

    /** If a BasicBlock has 10 predecessors, you expect 10 times more states.
     * But if many of these duplicate existing bindingmaps, you don't won't to
     * slow down any more or mess with the performance.  So instead, compare
     * how many states there were in the original map vs the number added.
     */
    private static final double STATE_GROWTH_RATE = .8;

    private final StatefulAnalyzerThread sa;

    private List<BindingMap> states;

    /**
     * The current BasicBlock. Needed to give BindingMaps a location in the
     * program when a binding is made.
     */
    private BasicBlock currentBlock;

    /**
     * Seeds one initial map per machine that runs on this function, placed at the body's block.
     * Argument states are added only if requested. Equal maps are merged rather than duplicated.
     */
    public StateSet(StatefulAnalyzerThread sa, List<Machine> machines,
            IRFunDecl fundecl, boolean includeArgumentStates) {
        this(sa, null);
        FunMeta fm = sa.getFunMeta();
        UniqueListAppender updater = new UniqueListAppender();

        for (Machine m : machines) {
            if (m.runOnFunction(fm)) {
                //The machine operates on this type of function
                updater.add(m.getInitialState(sa, fundecl.getBody()
                        .getBasicBlock()));
                if (!includeArgumentStates)
                    continue;

                m.getArgumentStates(sa).forEach(argState -> {
                    updater.add(argState);
                });
            }
        }
        this.states = updater.getList();
    }

    private StateSet(StatefulAnalyzerThread sa, List<BindingMap> states) {
        this.sa = sa;
        this.states = states;
    }

    @Override
    public String toString() {
        return this.states.toString();
    }

    /**
     * Steps every binding map on the input and replaces the state list with the deduplicated
     * results.
     */
    public void process(MachineInput input) {
        sa.debugLog(ControlflowDebug.PRINT_SS_INPUT, "StateSet process "
                + input + "\n", ANSICodes.YS);
        UniqueListAppender updater = new UniqueListAppender();
        for (BindingMap bm : this.states) {
            Machine machine = bm.getMachine();
            if (Profiler.isEnableMachineProfiling()) {
                Timer.push("CFA." + machine.id());
                Timer.incrementCounter("CFA." + machine.id());
            }
            try {
                FList<BindingMap> frontier = bm.process(input);
                // Keeps the unbound map next to the bound maps it spawned. Otherwise it survives
                // only if bm.process put it in the frontier itself.
                if (machine.hasVars() && bm.isEmpty() && nonEmptyBindings(frontier)) {
                    updater.add(bm);
                }
                frontier.forEach((bindingMap) -> {
                    processTransitionedState(machine, bindingMap, updater);
                });
            } finally {
                if (Profiler.isEnableMachineProfiling()) {
                    Timer.pop();
                }
            }
        }

        // Only growth is counted. A shrinking set records nothing.
        if (updater.size() > this.states.size()) {
            int diff = updater.size() - this.states.size();
            Timer.changeCounter("ControlFlow.spawningBindingMaps", diff);
        }

        this.states = updater.getList();
    }

    /** The empty binding check is designed to prune state.  However, if we
     * map an unknown value into a set based on branching, we keep the state so
     * that we can propagate that value if we go into a function call or return.
     * TODO: This should be fixed at the processTransitionStart level, not in
     * {@link #processTransitionedState}, but I'm not sure how...
     * @param frontier
     */
    private static boolean nonEmptyBindings(@NotNull FList<BindingMap> frontier) {
        for (BindingMap bm : frontier) {
            if (!bm.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unsuppressed error is reported only for paths that began at the start state. Other error
     * paths go into the function summary instead.
     */
    private void processTransitionedState(Machine machine, BindingMap bm, UniqueListAppender updater) {
        if (bm.getState().isError() && !bm.isSuppressed()) {
            if (bm.fromStartState()) {
                sa.addIssue(machine.getRule(), bm.getHistory());
            } else {
                bm = bm.updateFunctionSummary(sa.getFunMeta(), null);
            }
        }

        // The error map itself is dropped. A machine without variables is reset to its initial
        // state at the current block so it keeps matching. A machine with variables loses the
        // path.
        if (bm.getState().isError() && bm.fromStartState()) {
            if (!machine.hasVars()) {
                // Create a new state so that the bug doesn't show up more
                // than once. If we added another binding, we'd crash, but
                // a machine with error after no transition is sort of ignorable.
                BindingMap reset = machine.getInitialState(sa, this.currentBlock);
                updater.add(reset);
            }
        } else if (!bm.getState().isDead() || !bm.fromStartState()) {
            /* Don't bother adding if the transition was from start to dead.
             * This is OK, because we might trackTransition use part of the
             * code for the matching AST node, but we wouldn't want this
             * case to match. basically, the AST from travels to both dead
             * and some smart state, and we want to kill the dead path by
             * taking advantage of the existing "from is start kill" language
             * feature.
             */
            updater.add(bm);
        }
    }

    /**
     * Return a list of IRVarDecls for all binding variables in this stateset.
     * @return A list of IRVarDecl
     */
    @NotNull
    public FSet<IRVarDecl> getBoundVarDecls() {
        FSet<IRVarDecl> result = FHashSet.emptySet();
        for (BindingMap bm : this.states)
            result = result.union(bm.getBoundVarDecls());
        return result;
    }

    public void registerEdge(BasicBlock from, int childIndex) {
        // When paths are not tracked for this function, edges leave the maps untouched.
        if (!StatefulAnalyzer.trackPaths(sa.getFunMeta())) {
            return;
        }

        List<BindingMap> updated = new ArrayList<>(states.size());
        for (BindingMap bm : states) {
            updated.add(bm.registerEdge(from, childIndex));
        }
        states = updated;
    }

    public void beginBasicBlock(BasicBlock bb) {
        sa.debugLog(ControlflowDebug.PRINT_BB_ENTRY, "Visiting " + bb
                + " stateset is " + toString(), ANSICodes.MS);
        // This must run before process, because reset maps take their location from currentBlock.
        // It is null until the first call.
        this.currentBlock = bb;
    }

    @Override
    public StateSet copyState() {
        // The new list shares BindingMap instances with this set, but useless maps are left out.
        List<BindingMap> newstates = new ArrayList<>(this.states.size());
        for (BindingMap bm : this.states) {
            if (!bm.isUseless()) {
                newstates.add(bm);
            }
        }
        return new StateSet(sa, newstates);
    }

    @Override
    public boolean mergeState(BasicBlockVisitor.State you, BasicBlock next) {
        if (Profiler.isLogStateSetMergeState())
            Timer.incrementCounter("ControlFlow.StateSet.mergeState");

        List<BindingMap> yourStates = ((StateSet) you).states;
        final int withSize = yourStates.size();
        int nAdded = 0;
        boolean delta = false; //Did we grow?
        // The appender wraps this.states without copying, so each add changes this set in place.
        UniqueListAppender updater = new UniqueListAppender(this.states);

        for (BindingMap bm : yourStates) {
            // add returns true both for a new map and for a merge that changed an existing one, so
            // nAdded counts both.
            if (updater.add(bm)) {
                nAdded++;
                delta = true;
            }
        }

        // Both limits must be exceeded. Merging 400 maps with 300 new gives 300 > 256 but 300 <
        // 320, so there is no unify. With 350 new, 350 > 320 and the maps are unified.
        if (nAdded > MAX_STATE_ADDITIONS && nAdded > withSize * STATE_GROWTH_RATE) {
            BindingMap.unifyOverlappingMaps(this.states);
        }

        return delta;
    }

    public void updateFunctionSummary(FunMeta fm, @Nullable IRReturnStmt rs) {
        // Unknown and builtin functions get no summary.
        if (fm instanceof UnknownFunMeta || fm instanceof BuiltinFunMeta) {
            return;
        }

        List<BindingMap> updated = new ArrayList<>(this.states.size());
        for (BindingMap bm : this.states) {
            updated.add(bm.updateFunctionSummary(fm, rs));
        }
        this.states = updated;
    }

    /**
     * Appends in insertion order. A map equal to one already present is merged into the earlier
     * slot instead of being appended.
     */
    private static class UniqueListAppender {
        private final List<BindingMap> list;
        private final Map<BindingMap, Pair<BindingMap, Integer>> map;

        public UniqueListAppender() {
            list = new ArrayList<>();
            map = new HashMap<>();
        }

        public UniqueListAppender(@NotNull List<BindingMap> list) {
            this.list = list;
            this.map = new HashMap<>(list.size());
            int idx = 0;
            for (BindingMap bm : list) {
                map.put(bm, Pair.of(bm, idx++));
            }
        }

        public boolean add(@NotNull BindingMap bm) {
            // The index recorded is the slot a new map will take, which is the current list size.
            final Pair<BindingMap, Integer> existing = this.map.putIfAbsent(bm, Pair.of(bm, this.list.size()));
            if (existing == null) {
                this.list.add(bm);
                return true;
            } else {
                final BindingMap orig = existing.getLeft();
                final Integer idx = existing.getRight();
                final BindingMap merged = orig.merge(bm);
                // Getting the same instance back means the merge added nothing, so nothing
                // changes.
                if (merged == orig) {
                    return false;
                }

                // The entry now points at the merged map, so the next equal map merges into the
                // accumulated result.
                this.map.put(bm, Pair.of(merged, idx));
                this.list.set(idx, merged);
                return true;
            }
        }

        public List<BindingMap> getList() {
            return list;
        }

        public int size() {
            return list.size();
        }
    }

}
