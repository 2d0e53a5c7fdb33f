/*
 * Cuts a function's IR blocks into basic blocks and links them into a control-flow graph.
 * mkBasicBlocks first collects the gotos and their targets. walk then splits each block's
 * statements, linking branches, loops and nested blocks as it goes. Goto edges are added last, and
 * renumber numbers the blocks reachable from the entry in depth-first order and marks the rest
 * dead. Each block also holds state for later passes: dependency and SCC sets, dead-code flags,
 * SSA phis, and dominator fields that SSAGen fills between initSSAData and clearSSATempData.
 */
package cn.com.solbevel.scan.analyzer.preproc;

import cn.com.solbevel.scan.analyzer.AnalysisUtils;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRCatchBlock;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRGoto;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRThrowStmt;
import cn.com.solbevel.scan.ir.nodes.IRTryCatchFinally;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.nodes.IRWhileStmt;
import cn.com.solbevel.scan.ir.util.AnnotationKey;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A basic block: the statements start..end of one IRBlock, run in order, with its edges in the
 * BasicBlockGraph of the function. Nested blocks and try statements are never inside a range;
 * an if or while statement is the last statement of its block. A block with no statements has
 * start and end -1 and stands for its IRBlock. A block has at most two successors, and two only
 * when it ends in a conditional (true branch first).
 */
public class BasicBlock implements Iterable<IRStatement>, Comparable<BasicBlock> {

    /** How control leaves a block at the end of a scope. */
    public enum EndScopeType {
        NORMAL,
        RETURN,
        EXCEPTION,
        NONRETURNING
    }

    /** Blocks found unreachable, kept on the function after the graph drops them. */
    public static final AnnotationKey.TransientAnnotationKey<ArrayList<BasicBlock>> UNREACHABLES_KEY =
            new AnnotationKey.TransientAnnotationKey<ArrayList<BasicBlock>>(AnnotationKey.Identifier.UNREACHABLE_BASIC_BLOCKS);

    /**
     * Null only for a dummy dead block.
     */
    private final BasicBlockGraph graph;
    private final IRBlock nstBlock;
    /**
     * Indices of the first and last statement in nstBlock, both inclusive; -1 for a block with no
     * statements.
     */
    private int start = -1;
    private int end = -1;
    /**
     * Starts as the creation position; setFinalID may change it, and index() subtracts the graph's
     * root ID.
     */
    private int id;
    /**
     * Edges are kept symmetric: every add or remove changes both the succs of one block and the
     * preds of the other.
     */
    private final List<BasicBlock> preds = new ArrayList<BasicBlock>(2);
    private final List<BasicBlock> succs = new ArrayList<BasicBlock>(2);
    /**
     * Set when the block ends in a call to a function that never returns; getEndOfScopeType
     * reports it.
     */
    private boolean nonReturning;

    /**
     * Pre- and post-order numbers from renumber; -1 means the block is unreachable from the root.
     */
    private int dfsNum = -1;
    private int dfsPostNum = -1;
    private BasicBlock dfsParent;

    /**
     * Set by package code. Null means none, which depends and getDependencyCount treat as empty.
     */
    private BlockSet dependencies;
    private BlockSet scc;

    /**
     * dead means unreachable from the root; deadLeader means dead with no predecessors at all;
     * deadReported is set by callers.
     */
    private boolean dead;
    private boolean deadLeader;
    private boolean deadReported;

    /**
     * Created on the first phi, keeping insertion order.
     */
    private Map<IRVarDecl, SSAPhi> phiMap;
    private Map<SSAGen.PhiKey, SSAPhi> phiFieldMap;

    // Dominator data, written and read by SSAGen while it runs (initSSAData .. clearSSATempData).
    BasicBlock semidom;
    BasicBlock idom;
    BasicBlock samedom;
    BasicBlock ancestor;
    BasicBlock best;
    List<BasicBlock> deferred;
    List<BasicBlock> domChildren;
    Set<BasicBlock> frontier;

    private BasicBlock(BasicBlockGraph graph, IRBlock nstBlock, int id) {
        this.graph = graph;
        this.nstBlock = nstBlock;
        this.id = id;
    }

    /**
     * Builds the basic block graph of the function body. The first block of the result is the
     * empty entry block, and the graph holds every block; the unreachable ones, numbered -1, are
     * also recorded under UNREACHABLES_KEY and dropped at the graph's compaction.
     */
    public static List<BasicBlock> mkBasicBlocks(IRFunDecl func) {
        Builder builder = new Builder(new BasicBlockGraph(func));
        IRBlock body = func.getBody();
        // Gotos and their targets are gathered before the walk, so every target statement starts
        // its own block, even one that comes after its goto.
        builder.collectGotos(body);
        for (IRGoto g : builder.gotos.keySet()) {
            IRStatement target = g.getTarget();
            if (target != null) {
                builder.targets.put(g, target);
                builder.targetSet.put(target, Boolean.TRUE);
            }
        }
        // The entry block has no statements; walk links it into the first block of the body.
        BasicBlock entry = builder.newBlock(body);
        builder.walk(body, Collections.singletonList(entry));
        // Goto edges are added only now, when every target has a block. Entries with no recorded
        // block, or whose target has no block, are skipped.
        for (Map.Entry<IRGoto, BasicBlock> e : builder.gotos.entrySet()) {
            BasicBlock to = builder.startOf.get(builder.targets.get(e.getKey()));
            if (to != null && e.getValue() != null) {
                link(Collections.singletonList(e.getValue()), to);
            }
        }
        // This replaces the block walk recorded for the body (its first inner block), so the body
        // maps to the empty entry block.
        body.setBasicBlock(entry);

        ArrayList<BasicBlock> dead = new ArrayList<BasicBlock>();
        renumber(builder.blocks, dead);
        for (BasicBlock bb : dead) {
            // Dead blocks keep their edges from other dead blocks, so deadLeader marks only the
            // dead blocks that nothing leads into.
            bb.deadLeader = bb.preds.isEmpty();
        }
        func.annotate(UNREACHABLES_KEY, dead);
        return builder.blocks;
    }

    /**
     * Walks the IR blocks of one function and cuts them into basic blocks.
     */
    private static final class Builder {
        private final BasicBlockGraph graph;
        private final List<BasicBlock> blocks = new ArrayList<BasicBlock>();
        /** Each goto with the block it ends. */
        private final Map<IRGoto, BasicBlock> gotos = new IdentityHashMap<IRGoto, BasicBlock>();
        private final Map<IRGoto, IRStatement> targets = new IdentityHashMap<IRGoto, IRStatement>();
        private final Map<IRStatement, Boolean> targetSet = new IdentityHashMap<IRStatement, Boolean>();
        /** The block each statement starts in, or for a nested block or try, its first block. */
        private final Map<IRStatement, BasicBlock> startOf = new IdentityHashMap<IRStatement, BasicBlock>();

        private Builder(BasicBlockGraph graph) {
            this.graph = graph;
        }

        private BasicBlock newBlock(IRBlock nst) {
            // Ids follow creation order, so a block's id equals its position in blocks.
            BasicBlock bb = new BasicBlock(graph, nst, blocks.size());
            blocks.add(bb);
            graph.addBasicBlock(bb);
            return bb;
        }

        private void collectGotos(IRBlock blk) {
            if (blk == null) {
                return;
            }
            for (IRStatement s : blk.getStatements()) {
                if (s instanceof IRGoto) {
                    // Null until walk reaches this goto and records the block it ends.
                    gotos.put((IRGoto) s, null);
                } else if (s instanceof IRBlock) {
                    collectGotos((IRBlock) s);
                } else if (s instanceof IRIfThen) {
                    collectGotos(((IRIfThen) s).getIfBody());
                    collectGotos(((IRIfThen) s).getElseBody());
                } else if (s instanceof IRWhileStmt) {
                    collectGotos(((IRWhileStmt) s).getBody());
                } else if (s instanceof IRTryCatchFinally) {
                    IRTryCatchFinally t = (IRTryCatchFinally) s;
                    collectGotos(t.getTryBlock());
                    for (IRCatchBlock c : t.getCatchBlocks()) {
                        collectGotos(c.getCodeBlock());
                    }
                    collectGotos(t.getFinallyBlock());
                }
            }
        }

        /**
         * Makes the blocks of blk, entered from incoming, and returns the blocks that fall out of
         * its end.
         */
        private List<BasicBlock> walk(IRBlock blk, List<BasicBlock> incoming) {
            int first = blocks.size();
            List<IRStatement> stmts = blk.getStatements();
            // An empty IR block still gets one block with start -1, so control passes through it
            // and there is a block for jumps to start at.
            if (stmts.isEmpty()) {
                BasicBlock bb = newBlock(blk);
                link(incoming, bb);
                startOf.put(blk, bb);
                blk.setBasicBlock(bb);
                return Collections.singletonList(bb);
            }
            List<BasicBlock> open = incoming;
            BasicBlock cur = null;
            for (int i = 0; i < stmts.size(); i++) {
                IRStatement s = stmts.get(i);
                if (s instanceof IRBlock) {
                    // A nested block continues from the current block if one is open, and
                    // otherwise from whatever fell out of the previous statement.
                    open = walk((IRBlock) s, cur != null ? Collections.singletonList(cur) : open);
                    cur = null;
                    continue;
                }
                if (s instanceof IRTryCatchFinally) {
                    open = walkTry((IRTryCatchFinally) s, cur != null ? Collections.singletonList(cur) : open);
                    cur = null;
                    continue;
                }
                // Loop heads and jump targets start a block of their own.
                if (cur == null || s instanceof IRWhileStmt || targetSet.containsKey(s)) {
                    // A statement after a branch, nested block, goto or return starts a new block.
                    // After a goto or return nothing falls out, so that block has no predecessors
                    // and ends up dead unless a goto targets it; in "return; x = 1;" the block of
                    // x = 1 is dead.
                    BasicBlock bb = newBlock(blk);
                    bb.start = i;
                    link(cur != null ? Collections.singletonList(cur) : open, bb);
                    cur = bb;
                    startOf.put(s, bb);
                }
                cur.end = i;
                s.setBasicBlock(cur);
                List<BasicBlock> single = Collections.singletonList(cur);
                if (s instanceof IRIfThen) {
                    IRIfThen ifThen = (IRIfThen) s;
                    // The if body is walked first, so its block becomes the first successor (the
                    // true branch). With no else body, the block itself falls out, and the next
                    // block linked becomes its second successor.
                    List<BasicBlock> exits = new ArrayList<BasicBlock>(walk(ifThen.getIfBody(), single));
                    exits.addAll(ifThen.getElseBody() != null ? walk(ifThen.getElseBody(), single) : single);
                    open = exits;
                    cur = null;
                } else if (s instanceof IRWhileStmt) {
                    // The exits of the body loop back to the header, and only the header falls out
                    // when the loop ends. The body is linked first, so it is the header's first
                    // successor.
                    link(walk(((IRWhileStmt) s).getBody(), single), cur);
                    open = single;
                    cur = null;
                } else if (s instanceof IRGoto) {
                    // The goto's block is recorded here; its edge is added after the whole walk.
                    gotos.put((IRGoto) s, cur);
                    open = Collections.emptyList();
                    cur = null;
                } else if (s instanceof IRReturnStmt) {
                    open = Collections.emptyList();
                    cur = null;
                } else if (s instanceof IRCallStmt && AnalysisUtils.isNonReturningFunction(((IRCallStmt) s).getCall())) {
                    cur.nonReturning = true;
                    open = Collections.emptyList();
                    cur = null;
                }
            }
            // The IR block's start is the first basic block created inside it, which lies in a
            // nested block when the first statement is one.
            startOf.put(blk, blocks.get(first));
            blk.setBasicBlock(blocks.get(first));
            // An open block that ended without branching falls out; otherwise whatever the last
            // branching statement left falls out.
            return cur != null ? Collections.singletonList(cur) : open;
        }

        /**
         * The try block runs, then the finally block, which the ends of the try and catch blocks
         * enter. A catch block gets no incoming edge here, so only a goto into it reaches it. (The
         * front end writes try, catch and finally as labelled blocks in sequence, which walk chains
         * one after another, so each catch is entered from the end of the block before it.)
         */
        private List<BasicBlock> walkTry(IRTryCatchFinally t, List<BasicBlock> incoming) {
            int first = blocks.size();
            List<BasicBlock> exits = new ArrayList<BasicBlock>(walk(t.getTryBlock(), incoming));
            for (IRCatchBlock c : t.getCatchBlocks()) {
                exits.addAll(walk(c.getCodeBlock(), Collections.<BasicBlock>emptyList()));
            }
            if (t.hasFinallyBlock()) {
                // Without a finally block, the exits of the try and catch blocks leave the
                // statement directly.
                exits = walk(t.getFinallyBlock(), exits);
            }
            startOf.put(t, blocks.get(first));
            t.setBasicBlock(blocks.get(first));
            return exits;
        }
    }

    private static void link(List<BasicBlock> from, BasicBlock to) {
        for (BasicBlock f : from) {
            // Nothing checks for an existing edge, so linking the same pair twice adds the edge
            // twice.
            f.succs.add(to);
            to.preds.add(f);
        }
    }

    /**
     * Numbers the blocks reachable from the first one in depth-first order, pre- and post-order
     * numbers from one clock starting at 0. The others get -1, are marked dead and added to dead,
     * and are removed from the predecessors of the live blocks.
     */
    private static void renumber(List<BasicBlock> blocks, List<BasicBlock> dead) {
        for (BasicBlock bb : blocks) {
            bb.dfsNum = -1;
            bb.dfsPostNum = -1;
            bb.dfsParent = null;
        }
        int clock = 0;
        // An explicit stack with one successor iterator per block replaces recursion, so graph
        // depth is not limited by the Java call stack; successors are visited in list order.
        Deque<BasicBlock> stack = new ArrayDeque<BasicBlock>();
        Deque<Iterator<BasicBlock>> iterators = new ArrayDeque<Iterator<BasicBlock>>();
        BasicBlock root = blocks.get(0);
        root.dfsNum = clock++;
        stack.push(root);
        iterators.push(root.succs.iterator());
        while (!stack.isEmpty()) {
            Iterator<BasicBlock> it = iterators.peek();
            if (it.hasNext()) {
                BasicBlock succ = it.next();
                if (succ.dfsNum == -1) {
                    succ.dfsNum = clock++;
                    succ.dfsParent = stack.peek();
                    stack.push(succ);
                    iterators.push(succ.succs.iterator());
                }
            } else {
                // Pre- and post-order numbers share one clock: for a chain A to B, A gets 0 and B
                // gets 1, then B's post number is 2 and A's is 3.
                stack.pop().dfsPostNum = clock++;
                iterators.pop();
            }
        }
        for (BasicBlock bb : blocks) {
            if (bb.dfsNum == -1) {
                bb.dead = true;
                // The contains test keeps a block from being listed twice when
                // fixupAfterRestructure passes the same dead list again.
                if (!dead.contains(bb)) {
                    dead.add(bb);
                }
            } else {
                // Only live blocks lose their edges from dead blocks; a dead block's own edges
                // stay as they were.
                for (Iterator<BasicBlock> it = bb.preds.iterator(); it.hasNext();) {
                    if (it.next().dfsNum == -1) {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * After successor links were cut, moves the blocks no longer reachable from live[0] from live
     * to dead and renumbers the rest.
     */
    public static void fixupAfterRestructure(ArrayList<BasicBlock> live, ArrayList<BasicBlock> dead) {
        renumber(live, dead);
        // Drops every block that this renumbering left at -1.
        live.removeIf(bb -> bb.dfsNum == -1);
    }

    /**
     * A block outside any graph, standing in for dead code.
     */
    public static BasicBlock createDummyDeadBlock() {
        // No graph, no IR block and id -1; only the dead flag is set.
        BasicBlock bb = new BasicBlock(null, null, -1);
        bb.dead = true;
        return bb;
    }

    /** Removes the edge from this block to succ. */
    public void removeSuccLink(BasicBlock succ) {
        // List.remove drops only the first matching edge on each side.
        succs.remove(succ);
        succ.preds.remove(this);
    }

    public BasicBlockGraph getBasicBlockGraph() {
        return graph;
    }

    public IRBlock getNSTBlock() {
        return nstBlock;
    }

    public int id() {
        return id;
    }

    void setFinalID(int id) {
        this.id = id;
    }

    /** Position of the block in its compacted graph. */
    public int index() {
        // For example, id 12 in a graph whose root ID is 10 gives index 2.
        return id - graph.getRootID();
    }

    public int getIndex() {
        return index();
    }

    public List<BasicBlock> getPreds() {
        return preds;
    }

    public List<BasicBlock> getSuccs() {
        return succs;
    }

    /** Position of this block among the predecessors of its succIndex-th successor. */
    public int getPredIndexInSucc(int succIndex) {
        // Gives -1 when this block is not among that successor's predecessors.
        return succs.get(succIndex).preds.indexOf(this);
    }

    /** Index of the first statement in the IR block, or -1 for an empty block. */
    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int size() {
        // For example, start 2 and end 4 give 3 statements.
        return start < 0 ? 0 : end - start + 1;
    }

    /** The i-th statement of this block. */
    public IRStatement getStatement(int i) {
        // i counts from the block's first statement, so with start 2, i = 0 reads statement 2 of
        // the IR block.
        return nstBlock.getStatement(start + i);
    }

    public IRStatement getStartStmt() {
        return start < 0 ? null : nstBlock.getStatement(start);
    }

    public IRStatement getEndStmt() {
        return start < 0 ? null : nstBlock.getStatement(end);
    }

    @Override
    public Iterator<IRStatement> iterator() {
        return new Iterator<IRStatement>() {
            // For an empty block, next 0 and last -1 give an empty iteration.
            private int next = start < 0 ? 0 : start;
            private final int last = start < 0 ? -1 : end;

            @Override
            public boolean hasNext() {
                return next <= last;
            }

            @Override
            public IRStatement next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return nstBlock.getStatement(next++);
            }
        };
    }

    /** The statements from last to first. */
    public Iterator<IRStatement> reverseIterator() {
        return new Iterator<IRStatement>() {
            private int next = start < 0 ? -1 : end;

            @Override
            public boolean hasNext() {
                // An empty block has start -1, which ends the iteration at once.
                return start >= 0 && next >= start;
            }

            @Override
            public IRStatement next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return nstBlock.getStatement(next--);
            }
        };
    }

    /**
     * NORMAL while control goes on to a successor. Without one: EXCEPTION after a throw,
     * NONRETURNING after a call that never returns, else RETURN (a return statement, or the end
     * of the function body).
     */
    public EndScopeType getEndOfScopeType() {
        if (!succs.isEmpty()) {
            return EndScopeType.NORMAL;
        }
        // For an empty block getEndStmt is null, so the result is decided by nonReturning or falls
        // to RETURN.
        IRStatement last = getEndStmt();
        if (last instanceof IRThrowStmt) {
            return EndScopeType.EXCEPTION;
        }
        if (nonReturning) {
            return EndScopeType.NONRETURNING;
        }
        return EndScopeType.RETURN;
    }

    /**
     * The innermost IR block that holds both this block and all its successors; null when the
     * block leaves the function.
     */
    public IRBlock getNextScope() {
        if (succs.isEmpty()) {
            return null;
        }
        // mine lists this block's IR block and then its enclosing blocks, innermost first, so a
        // larger index is further out.
        List<IRBlock> mine = new ArrayList<IRBlock>();
        for (IRBlock b = nstBlock; b != null; b = b.getEnclosingBlock()) {
            mine.add(b);
        }
        int outer = 0;
        for (BasicBlock succ : succs) {
            IRBlock b = succ.nstBlock;
            // Each successor's IR block is walked outward until it meets one of this block's
            // scopes.
            while (b != null && !mine.contains(b)) {
                b = b.getEnclosingBlock();
            }
            if (b == null) {
                return null;
            }
            // The outermost scope any successor needs wins. Take the last block of a while body
            // whose only successor is the loop header in the enclosing block: the header's scope
            // is at index 1, so the enclosing block is returned.
            outer = Math.max(outer, mine.indexOf(b));
        }
        return mine.get(outer);
    }

    /** Whether control leaves the IR block of this block at its end. */
    public boolean isEndOfScope() {
        // Also true for a block with no successors, whose getNextScope is null.
        return getNextScope() != nstBlock;
    }

    public int getDFSNum() {
        return dfsNum;
    }

    public int getDFSPostNum() {
        return dfsPostNum;
    }

    public BasicBlock getDFSParent() {
        return dfsParent;
    }

    public BlockSet getDependencies() {
        return dependencies;
    }

    void setDependencies(BlockSet dependencies) {
        this.dependencies = dependencies;
    }

    void setScc(BlockSet scc) {
        this.scc = scc;
    }

    /** Whether block must be handled before this one (it reaches this block). */
    public boolean depends(BasicBlock block) {
        return dependencies != null && dependencies.contains(block);
    }

    public int getDependencyCount() {
        return dependencies == null ? 0 : dependencies.size();
    }

    public boolean isDead() {
        return dead;
    }

    public boolean isDeadLeader() {
        return deadLeader;
    }

    public void setIsDeadLeader(boolean deadLeader) {
        this.deadLeader = deadLeader;
    }

    public boolean isDeadReported() {
        return deadReported;
    }

    public void setIsDeadReported(boolean deadReported) {
        this.deadReported = deadReported;
    }

    /** Whether this block is on the idom chain of block (every block dominates itself). */
    public boolean dominates(BasicBlock block) {
        // idom is set only while SSA data is live. After clearSSATempData the chain stops at block
        // itself, so the result is true only when block is this.
        for (BasicBlock b = block; b != null; b = b.idom) {
            if (b == this) {
                return true;
            }
        }
        return false;
    }

    /** Starts a new SSA run: fresh phis and dominator data on every block. */
    static void initSSAData(BasicBlockGraph cfg) {
        for (BasicBlock bb : cfg) {
            bb.phiMap = null;
            bb.phiFieldMap = null;
            bb.semidom = null;
            bb.idom = null;
            bb.samedom = null;
            bb.ancestor = null;
            bb.best = null;
            bb.deferred = new ArrayList<BasicBlock>();
            bb.domChildren = new ArrayList<BasicBlock>();
            // An immutable empty set, so a frontier must be replaced by a new set rather than
            // added to.
            bb.frontier = Collections.emptySet();
        }
    }

    /** Drops the dominator data once SSA generation is done; the phis stay. */
    static void clearSSATempData(BasicBlockGraph cfg) {
        for (BasicBlock bb : cfg) {
            bb.semidom = null;
            bb.idom = null;
            bb.samedom = null;
            bb.ancestor = null;
            bb.best = null;
            bb.deferred = null;
            bb.domChildren = null;
            bb.frontier = null;
        }
    }

    public boolean containsPhi(IRVarDecl decl) {
        return phiMap != null && phiMap.containsKey(decl);
    }

    public void addPhi(IRVarDecl decl) {
        if (phiMap == null) {
            phiMap = new LinkedHashMap<IRVarDecl, SSAPhi>();
        }
        // The phi's operand count is the predecessor count at this moment, so predecessor edges
        // must be final first. A second call for the same declaration replaces the phi.
        phiMap.put(decl, new SSAPhi(this, decl, preds.size()));
    }

    public SSAPhi getPhi(IRVarDecl decl) {
        return phiMap == null ? null : phiMap.get(decl);
    }

    public Collection<IRVarDecl> getPhiKeys() {
        // A live view of the keys rather than a copy, unlike getPhiList.
        return phiMap == null ? Collections.<IRVarDecl>emptyList() : phiMap.keySet();
    }

    public List<SSAPhi> getPhiList() {
        return phiMap == null ? Collections.<SSAPhi>emptyList() : new ArrayList<SSAPhi>(phiMap.values());
    }

    public Map<IRVarDecl, SSAPhi> getPhiMap() {
        return phiMap;
    }

    boolean containsFieldPhi(SSAGen.PhiKey key) {
        return phiFieldMap != null && phiFieldMap.containsKey(key);
    }

    void addFieldPhi(SSAGen.PhiKey key) {
        if (phiFieldMap == null) {
            phiFieldMap = new LinkedHashMap<SSAGen.PhiKey, SSAPhi>();
        }
        phiFieldMap.put(key, new SSAPhi(this, key, preds.size()));
    }

    SSAPhi getFieldPhi(SSAGen.PhiKey key) {
        return phiFieldMap == null ? null : phiFieldMap.get(key);
    }

    Collection<SSAGen.PhiKey> getPhiFieldKeys() {
        return phiFieldMap == null ? Collections.<SSAGen.PhiKey>emptyList() : phiFieldMap.keySet();
    }

    public List<SSAPhi> getFieldPhiList() {
        return phiFieldMap == null ? Collections.<SSAPhi>emptyList() : new ArrayList<SSAPhi>(phiFieldMap.values());
    }

    public Map<SSAGen.PhiKey, SSAPhi> getPhiFieldMap() {
        return phiFieldMap;
    }

    @Override
    public int compareTo(BasicBlock other) {
        // Ordering by id gives creation order unless setFinalID has renumbered the blocks.
        return Integer.compare(id, other.id);
    }

    @Override
    public String toString() {
        return "BB" + id;
    }
}
