/*
 * Picks entry points from a set of functions by building a call graph among them and choosing
 * those that no other member calls. The constructor visits each function's declaration once and
 * fills the caller and callee maps, which every later findRoots call then reads. A direct call
 * records its resolved callee, and an indirect call records every function that shares the call's
 * local name. findRoots prefers uncalled non-reified functions, then uncalled functions of any
 * kind, and finally falls back to strongly connected components so that a cycle still yields a
 * representative.
 */
package cn.com.solbevel.scan.analyzer.callgraph.util;

import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.BackEndNameTable;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.UnknownFunMeta;
import cn.com.solbevel.scan.util.graph.DefaultMapToInt;
import cn.com.solbevel.scan.util.graph.Graph;
import cn.com.solbevel.scan.util.graph.StronglyConnectedComponents;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeList;
import cn.com.solbevel.util.fset.FTreeMap;
import cn.com.solbevel.util.fset.FTreeSet;

import java.util.HashMap;
import java.util.Map;

public class SimpleNameRootFinder {
    FTreeMap<FunMeta, FTreeSet<FunMeta>> caller2callees;
    FTreeMap<FunMeta, FTreeSet<FunMeta>> callee2callers;

    /**
     * Graph view over the caller-to-callee map, limited to one set of functions, for use by the
     * strongly connected component search.
     */
    private static class SimpleNameCallGraph implements Graph<FunMeta> {
        private FTreeMap<FunMeta, FTreeSet<FunMeta>> caller2callees;
        private FTreeSet<FunMeta> allFuns;

        private SimpleNameCallGraph(FTreeSet<FunMeta> funs, FTreeMap<FunMeta, FTreeSet<FunMeta>> caller2callees) {
            this.allFuns = funs;
            this.caller2callees = caller2callees;
        }

        @Override
        public Iterable<FunMeta> getOutgoing(FunMeta fm) {
            // Intersecting with allFuns keeps the component search inside the queried set, and a
            // function with no recorded callees gets the map's empty default set.
            return caller2callees.get(fm).intersection(this.allFuns);
        }

        @Override
        public <V> Map<FunMeta, V> createMap() {
            return new HashMap<>();
        }

        @Override
        public MapToInt<FunMeta> createMapToInt() {
            return new DefaultMapToInt<FunMeta>();
        }
    }


    private class SimpleNameSCCFinder extends StronglyConnectedComponents<FunMeta> {
        public SimpleNameSCCFinder(FTreeSet<FunMeta> funs, FTreeMap<FunMeta, FTreeSet<FunMeta>> caller2callees) {
            super(new SimpleNameCallGraph(funs,caller2callees),funs);
        }
        /**
         * A component with no predecessors is not reached from any other component in the set, so
         * it is where calls into that group must start.
         */
        private FList<FSet<FunMeta>> getRootSets(){
            final FList<SCC> sccs = findSCCs();
            FList<FSet<FunMeta>> roots = FTreeList.emptyList();
            for(final SCC scc : sccs) {
                if(scc.getPredecessors().isEmpty()){
                    roots = roots.withLast(scc.getNodes());
                }
            }
            return roots;
        }
    }

    private class SimpleNameFunCallVisitor extends IRVisitorAdapter<IRNode, Void> {
        private FTreeSet<FunMeta> callees;

        public SimpleNameFunCallVisitor() {
            callees = FTreeSet.emptySet();
        }

        public FTreeSet<FunMeta> getCallees() {
            return callees;
        }

        @Override
        public Void visit(IRAlternativeFunCall node, IRNode data) {
            // Alternative calls are handled exactly like plain calls, through the cast to
            // IRFunCall.
            return visit((IRFunCall) node, data);
        }

        @Override
        public Void visit(IRFunCall node, IRNode data) {
            if (node.isDirect()) {
                FunMeta callee = node.getPrimaryFunResolution();
                // Unresolved or unknown callees add no edge, so such calls cannot stop their
                // target from being a root.
                if (callee != null && !(callee instanceof UnknownFunMeta))
                    callees = callees.with(callee);
            } else {
                // Indirect callee, just add all functions with same local name
                callees = callees.union(backEndNameTable.getFunctionsByLocalName(node.getName()));
            }
            return visit((IRExpression) node, data); // explore sub-trees as well, covers nested calls
        }
    }

    BackEndNameTable backEndNameTable;

    public SimpleNameRootFinder(BackEndNameTable backEndNameTable, FSet<FunMeta> funs) {
        this.backEndNameTable = backEndNameTable;
        FTreeSet<FunMeta> tfuns = new FTreeSet<FunMeta>(funs);
        caller2callees = FTreeMap.withDefault(FTreeSet.<FunMeta>emptySet());
        callee2callers = FTreeMap.withDefault(FTreeSet.<FunMeta>emptySet());
        mkCallerCalleeMaps(tfuns);
    }

    /**
     * Each pass widens the rule only when the previous one found nothing; an empty input set
     * passes through all three and returns an empty result.
     */
    public FSet<FunMeta> findRoots(FSet<FunMeta> funs) {
        FTreeSet<FunMeta> tfuns = new FTreeSet<FunMeta>(funs);
        FSet<FunMeta> result = findRoots(tfuns, false);
        if (result.isEmpty())
            result = findRoots(tfuns, true);
        if(result.isEmpty()) {
            // Every function is called by another one: pick the smallest member of each root SCC
            for (final FSet<FunMeta> rootSet : new SimpleNameSCCFinder(tfuns, caller2callees).getRootSets()) {
                // Picking the minimum by compareTo makes the choice repeatable: for a cycle f→g→f
                // that nothing else in the set calls, only the smaller of f and g is returned.
                FunMeta first = null;
                for (final FunMeta fm : rootSet) {
                    if (first == null || fm.compareTo(first) < 0)
                        first = fm;
                }
                result = result.with(first);
            }
            return result;
        } else
            return result;

    }

    private FSet<FunMeta> findRoots(FTreeSet<FunMeta> tfuns, boolean allowReified) {
        FTreeSet<FunMeta> result = FTreeSet.<FunMeta>emptySet();
        SET_LOOP:
        for (FunMeta fm : tfuns) {
            // Only functions given to the constructor have map entries, so every queried function
            // is expected to come from that set.
            assert (caller2callees.containsKey(fm));
            if (!allowReified &&
                    fm.isReified())
                continue SET_LOOP;
            // Callers outside tfuns are ignored, so a function called only from outside the
            // queried set still counts as a root.
            if (callee2callers.get(fm).intersection(tfuns).isEmpty())
                result = result.with(fm);

        }
        return result;
    }

    private void mkCallerCalleeMaps(FTreeSet<FunMeta> tfuns) {
        for (FunMeta fm : tfuns) {
            SimpleNameFunCallVisitor snFCvisitor = new SimpleNameFunCallVisitor();
            snFCvisitor.visit(fm.getDecl(), null);
            FTreeSet<FunMeta> callees = snFCvisitor.getCallees();
            // Dropping fm itself means self-recursion is not an incoming edge, so a function that
            // only calls itself can still be a root in the first two passes.
            callees = callees.less(fm);
            caller2callees = caller2callees.with(fm, callees);
            for (FunMeta callee : callees) {
                // Each caller is added to the callee's entry in the inverse map that findRoots
                // reads, and the map returned by with is stored back.
                callee2callers = callee2callers.with(callee,
                        callee2callers.get(callee).with(fm));
            }
        }
    }
}
