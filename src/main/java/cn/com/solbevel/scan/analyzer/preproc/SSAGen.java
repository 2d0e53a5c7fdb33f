/*
 * Converts a function's basic-block graph into SSA form. runSSA builds the dominator tree from
 * semidominators, derives dominance frontiers bottom-up over that tree, places phis for each
 * written local variable at iterated frontiers, then walks the dominator tree and attaches an
 * SSAVar to each read and write under SSA_VAR_KEY. In aggressive mode it repeats phi placement and
 * renaming for field accesses, keyed by field and base-variable version, so the variable pass must
 * have annotated the bases first. The static helpers share per-block scratch fields (semidom,
 * ancestor, best, deferred, samedom, frontier), which runSSA hands to BasicBlock.clearSSATempData
 * in a finally block. A thread-local block count guards against overlapping runs on one thread and
 * backs the coverage asserts.
 */
package cn.com.solbevel.scan.analyzer.preproc;

import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.nodes.IRWhileStmt;
import cn.com.solbevel.scan.ir.util.AnnotationKey;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * SSA Variable generation.
 * <p/>
 * The data is stored in the relevant containers (BasicBlock, SSAVar, ..).
 * An overall description of the algorithm used:
 * <p/>
 * program SSA
 * construct the flow graph
 * build dominator tree: genDomTree
 * compute dominance frontiers: genDomFronts
 * place phi functions: insertPhi
 * perform variable re-numbering: renumberVariables
 * end program
 */
public class SSAGen {

    /**
     * SSA versions are stored under this key on parameter declarations, variable accesses and
     * field accesses, and PhiKey reads it back to identify the version of a base variable.
     */
    public static final AnnotationKey.TransientAnnotationKey<SSAVar> SSA_VAR_KEY =
            new AnnotationKey.TransientAnnotationKey<SSAVar>(AnnotationKey.Identifier.SSA_VAR);

    /**
     * Entry point for SSA generation.
     *
     * @param cfg The CFG to start at
     */
    public static void runSSA(BasicBlockGraph cfg, boolean aggressive) {

        // currentBlockCount serves as the in-progress marker and as the expected total that both
        // renumbering passes compare against the blocks they reach.
        assert currentBlockCount.get() == null : "already a run in progress in current thread";

        currentBlockCount.set(cfg.size());

        // special case: no blocks to process
        if (cfg.isEmpty()) {
            return;
        }

        // SSAVar generation is opened before any per-block data exists and closed in finally, so a
        // failing step still ends generation and releases block scratch data.
        SSAVar.startSSAGen();
        try {
            // The steps below depend on this order: frontiers read idom and domChildren from
            // genDomTree, insertPhi reads the frontiers, and renaming fills the phi arguments that
            // insertPhi created.
            BasicBlock.initSSAData(cfg);
            // step 2: build dominator tree
            genDomTree(cfg);

            // step 3: compute dominance frontier
            genDomFronts(cfg);

            // step 4: use the dominance frontiers to insert the necessary Phi funcs
            insertPhi(cfg);

            // step 5: run DF and variable renumbering
            renumberVariables(cfg.getRootBlock(), aggressive);

            // Field phis are keyed on the SSA version of the base variable, so this pass can only
            // follow renumberVariables; fields whose base has no annotation get no phi.
            if (aggressive) {
                insertPhiForFields(cfg);
                renumberVariablesForFields(cfg.getRootBlock());
            }
        } finally {
            BasicBlock.clearSSATempData(cfg);
            SSAVar.endSSAGen();
            currentBlockCount.remove();
        }
    }

    /**
     * Computes each block's immediate dominator (idom) and fills domChildren, the dominator tree
     * used by every later step. Blocks are sorted by DFS number so the array index follows DFS
     * order and blks[0] is the root. The first loop runs from the highest number down, computing
     * semidominators and provisional idoms. The second loop resolves the deferred ones in
     * ascending order.
     */
    private static void genDomTree(BasicBlockGraph cfg) {

        int index = 0;
        BasicBlock[] blks = new BasicBlock[cfg.size()];
        for (BasicBlock bb : cfg) {
            blks[index] = bb;
            index++;
        }

        Arrays.sort(blks, new Comparator<BasicBlock>() {
            public int compare(BasicBlock o1, BasicBlock o2) {
                return (o1.getDFSNum() - o2.getDFSNum());
            }
        });

        // Stops before index 0 because the root has no DFS parent and no dominator.
        for (index = blks.length - 1; index > 0; index--) {

            BasicBlock n = blks[index];
            BasicBlock s, p;

            // The DFS parent starts out as the semidominator candidate. p is also the block whose
            // bucket is drained after linking.
            s = p = n.getDFSParent();
            for (BasicBlock v : n.getPreds()) { // for all predecessors v of n
                BasicBlock candidate;
                // A predecessor numbered no higher than n, including n itself on a self-loop, is a
                // candidate directly. A higher-numbered one is already linked, so the lowest
                // semidominator on its forest path is used instead. Example: n=7 with predecessors
                // 3 and 9, where 9's path yields a semidominator numbered 2, gives candidates 3
                // and 2, so semidom(n) is 2 when the parent is numbered above 2.
                if (v.getDFSNum() <= n.getDFSNum()) {
                    candidate = v;
                } else {
                    candidate = awls(v).semidom;
                }
                if (candidate.getDFSNum() < s.getDFSNum()) {
                    s = candidate;
                }
            }

            // set semidom for n
            n.semidom = s;
            // n waits in its semidominator's bucket until s is reached as a parent. Linking n to p
            // afterwards puts n into the forest that awls compresses.
            s.deferred.add(n);
            link(p, n);

            // Each block in p's bucket has p as its semidominator. If the block y that awls finds
            // shares that semidominator, p is the immediate dominator. Otherwise the idom equals
            // y's, which may not be final yet, so y is kept in samedom for the second loop.
            for (BasicBlock v : p.deferred) { // for all deferred nodes v from bucket(p)
                BasicBlock y = awls(v);
                if (y.semidom == v.semidom) {
                    v.idom = p;
                    v.idom.domChildren.add(v);
                } else {
                    v.samedom = y;
                }
            }

            // Emptied so these entries are not resolved again when p turns up later as another
            // block's parent.
            p.deferred.clear();
        }
        // Ascending order guarantees that samedom, which has a smaller DFS number, already holds
        // its final idom when it is copied.
        for (index = 1; index < blks.length; index++) {
            BasicBlock n = blks[index];
            if (n.samedom != null) {
                n.idom = n.samedom.idom;
                n.idom.domChildren.add(n);
            }
        }
    }

    /**
     * Adds n to the forest under p. best starts as n itself, and awls narrows it along the
     * compressed path.
     */
    private static void link(BasicBlock p, BasicBlock n) {
        assert p != n;
        n.ancestor = p;
        n.best = n;
    }

    /**
     * Takes a block that is already linked, so its ancestor is non-null, and returns the block on
     * its forest path whose semidominator has the lowest DFS number.
     */
    private static BasicBlock awls(BasicBlock v) {
        return awlsR(v);
    }

    /**
     * Path compression: after recursing on the ancestor, v is re-pointed to the ancestor's
     * ancestor, and v adopts the ancestor's best if that has a lower-numbered semidominator.
     * Example: for a chain v→a→r where r has no ancestor, the recursion on a returns a.best,
     * v.ancestor becomes r, and v.best becomes a.best when its semidominator is numbered lower.
     * Recursion depth grows with path length.
     */
    private static BasicBlock awlsR(BasicBlock v) {
        BasicBlock a = v.ancestor;
        if (a.ancestor != null) {
            BasicBlock b = awlsR(a);
            v.ancestor = a.ancestor;
            if (b.semidom.getDFSNum() < v.best.semidom.getDFSNum()) {
                v.best = b;
            }
        }
        return v.best;
    }

    private static BasicBlock awlsI(BasicBlock start) {
        Stack<BasicBlock> stack = new Stack<BasicBlock>();
        stack.push(start);
        BasicBlock v, a, b;
        v = start;
        do {
            a = v.ancestor;
            if (a.ancestor != null) {
                stack.push(a);
            }
            v = a;
        } while (v.ancestor != null);
        while (!stack.isEmpty()) {
            v = stack.pop();
            a = v.ancestor;
            if (a.ancestor != null) {
                b = a.best;
                v.ancestor = a.ancestor;
                if (b.semidom.getDFSNum() < v.best.semidom.getDFSNum()) {
                    v.best = b;
                }
            }
        }
        return start.best;
    }

    /**
     * Computes each block's dominance frontier bottom-up over the dominator tree. The preorder
     * collected in worklist is popped in reverse, so every dominator child is finished before its
     * parent. A frontier holds the block's successors it does not immediately dominate, plus its
     * children's frontier entries that it does not dominate.
     */
    private static void genDomFronts(BasicBlockGraph cfg) {
        BasicBlock root = cfg.getRootBlock();

        Stack<BasicBlock> worklist = new Stack<BasicBlock>();
        Stack<BasicBlock> children = new Stack<BasicBlock>();
        children.push(root);

        while (!children.isEmpty()) {
            BasicBlock block = children.pop();
            worklist.push(block);
            for (BasicBlock child : block.domChildren) {
                children.push(child);
            }
        }

        // Holds only if every block is reachable from the root in the dominator tree.
        assert (worklist.size() == cfg.size());
        Set<BasicBlock> done = new HashSet<BasicBlock>(cfg.size());

        while (!worklist.isEmpty()) {
            BasicBlock n = worklist.pop();
            Set<BasicBlock> s = new LinkedHashSet<BasicBlock>();

            // Local part: a successor is kept unless n is its immediate dominator. A self-loop
            // therefore puts n into its own frontier.
            for (BasicBlock y : n.getSuccs()) {
                if (y.idom != n) {
                    s.add(y);
                }
            }

            // Inherited part: it needs each child's frontier to be complete already, which the
            // done set checks.
            for (BasicBlock c : n.domChildren) {
                assert done.contains(c);
                for (BasicBlock w : c.frontier) {
                    if (!n.dominates(w)) {
                        s.add(w);
                    }
                }
            }

            n.frontier = s;

            boolean add = done.add(n);
            assert add;
        }

        assert done.size() == cfg.size();

    }

    /**
     * Places variable phis at iterated dominance frontiers. It first gathers, for each
     * declaration, the blocks that write it directly. It then treats those blocks as a worklist:
     * each frontier block gets a phi, and a frontier block that is not yet a definition site is
     * queued too.
     */
    private static void insertPhi(BasicBlockGraph cfg) {

        Map<IRVarDecl, Set<BasicBlock>> defSites = new LinkedHashMap<IRVarDecl, Set<BasicBlock>>();
        AssignmentFinder af = new AssignmentFinder();

        for (BasicBlock bb : cfg) {
            // Statements are indexed from getStart to getEnd in the block's NST block. A negative
            // start leaves the loop empty.
            for (int i = bb.getStart(); i >= 0 && i <= bb.getEnd(); i++) {
                IRStatement stmt = bb.getNSTBlock().getStatement(i);
                List<IRLocation> assigned = getAssignments(af, stmt);
                for (IRLocation lhs : assigned) {
                    if (lhs != null && lhs.isVarAccess()) {
                        // Writes through element access or address arithmetic do not count as
                        // definitions of the variable, so they place no phi.
                        if (!isInArrayAccess(lhs)) {
                            IRVarAccess var = lhs.getVarAccess();
                            IRVarDecl decl = var.getResolvedDecl();

                            Set<BasicBlock> ds = defSites.get(decl);
                            if (ds == null) {
                                ds = new LinkedHashSet<BasicBlock>();
                                defSites.put(decl, ds);
                            }
                            ds.add(bb);
                        }
                    }
                }
            }
        }

        // The linked map and sets keep discovery order, so phi placement follows the order in
        // which blocks and declarations were found.
        for (IRVarDecl varDecl : defSites.keySet()) {
            Set<BasicBlock> sites = defSites.get(varDecl);
            List<BasicBlock> sitesList = new LinkedList<BasicBlock>(sites);
            ListIterator<BasicBlock> si = sitesList.listIterator();

            while (si.hasNext()) {

                BasicBlock site = si.next();
                for (BasicBlock y : site.frontier) {
                    IRStatement context;
                    // Scope check: the variable is looked up from the frontier block's first
                    // statement, or from the block itself when it is empty. If it is neither
                    // visible there nor declared in that block, no phi is placed.
                    if (y.iterator().hasNext()) {
                        context = y.getStartStmt();
                    } else {
                        context = y.getNSTBlock();
                    }
                    if (Tools.resolveStorage(varDecl.getSymbol(), context) == null
                            && y.getNSTBlock().getStorageDecl(varDecl.getSymbol()) == null) {
                        continue;
                    }
                    if (!y.containsPhi(varDecl)) {
                        y.addPhi(varDecl);
                        // A frontier block that gains a phi becomes a new definition site. si.add
                        // inserts it before the cursor and previous() steps back, so the next call
                        // to next() returns it. Example: with list [A, B], at A with frontier C,
                        // the list becomes [A, C, B] and C is processed before B.
                        if (!sites.contains(y)) {
                            sites.add(y);
                            si.add(y);
                            si.previous();
                        }
                    }
                }
            }
        }
    }

    /**
     * The finder is reused for every statement, so its results are copied. Resetting both before
     * and after keeps one statement's locations out of the next.
     */
    private static List<IRLocation> getAssignments(final AssignmentFinder af,
                                                   IRStatement stmt) {
        af.reset();
        stmt.accept(af, null);
        List<IRLocation> result = new ArrayList<IRLocation>(af.getAssigned());
        af.reset();
        return result;
    }

    /**
     * Collects the locations one statement may write: assignment left-hand sides, and the target
     * of a REF met while inside a function call unless that target is a variable declared with
     * array dimensions.
     */
    private static class AssignmentFinder
            extends IRVisitorAdapter<Object, Object> {

        private List<IRLocation> assigned = new ArrayList<IRLocation>();
        /**
         * Depth of the function calls currently being visited. A REF counts as a write only while
         * it is above zero.
         */
        private int inFunCall = 0;

        public void reset() {
            assigned.clear();
        }

        public List<IRLocation> getAssigned() {
            return assigned;
        }

        /**
         * Only the right-hand side is searched, so calls in it are scanned. The left-hand side is
         * recorded as it is, without being searched.
         */
        public Object visit(IRAssignmentStmt assign, Object data) {
            assign.getRhs().accept(this, data);
            IRLocation lhs = assign.getLhs();
            if (lhs != null) {
                assigned.add(lhs);
            }
            return null;
        }

        public Object visit(IRFunCall call, Object data) {
            inFunCall++;
            super.visit(call, data);
            inFunCall--;
            return null;
        }

        public Object visit(IRAlternativeFunCall altcall, Object data) {
            return visit((IRFunCall) altcall, data);
        }

        /**
         * super is not called, so the operands of operator expressions are not searched; only a
         * REF reached directly is examined. Example: with inFunCall at 1, a REF of scalar x
         * records x, while a REF of a local array records nothing.
         */
        public Object visit(IROpExp exp, Object data) {
            if (exp.getOperator() == IROperators.REF) {
                IRLocation loc = Tools.getUnderlyingLocation(exp.getLhs());
                if (loc != null) {
                    boolean localArray = false;
                    if (loc.isVarAccess()) {
                        IRVarDecl decl = loc.getVarAccess().getResolvedDecl();
                        if (decl != null) {
                            localArray = decl.getNSTType().getArrayDimensions() > 0;
                        }
                    }
                    if (inFunCall > 0 && !localArray) {
                        assigned.add(loc);
                    }
                }
            }
            return null;
        }

        /**
         * Nested blocks are not entered, so only the statement's own parts are scanned.
         */
        public Object visit(IRBlock block, Object data) {
            return null;
        }
    }

    /**
     * runSSA sets this to its graph's block count and removes it in its finally block. The entry
     * assert requires it to be unset, and both renumbering passes compare their visited count to
     * it.
     */
    private static ThreadLocal<Integer> currentBlockCount
            = new ThreadLocal<Integer>();

    /**
     * Renames variables in a depth-first walk of the dominator tree, after giving parameters
     * versions defined in the start block. A block is processed the first time it reaches the top
     * of the stack: its phis define versions, its statements are renamed in order, and its slot in
     * each successor's phis is filled. The second time, after all dominator children have been
     * popped, SSAVar.clearBlockVars runs for it.
     */
    private static void renumberVariables(BasicBlock start, boolean aggressive) {
        // initial arguments
        IRFunDecl fundecl = start.getNSTBlock().getEnclosingFunDecl();

        for (IRVarDecl decl : fundecl.getParamList()) {
            SSAVar argvar = SSAVar.newVar(decl, start);
            decl.annotate(SSA_VAR_KEY, argvar);
        }

        Stack<BasicBlock> stack = new Stack<BasicBlock>();
        Set<BasicBlock> visited = new HashSet<BasicBlock>();

        stack.push(start);

        while (!stack.isEmpty()) {

            BasicBlock block = stack.peek();

            // A visited block back on top means its whole dominator subtree is finished, so
            // clearing waits until every block it dominates has been renamed.
            if (visited.contains(block)) {
                SSAVar.clearBlockVars(block);
                stack.pop();
                continue;
            }

            visited.add(block);

            IRBlock nstBlock = block.getNSTBlock();

            /*
             ** Generates a "Phi" var for each phi the block contains.
             */

            Collection<IRVarDecl> phiList = block.getPhiKeys();
            // Phis define their versions at block entry, so they are created before any statement
            // in the block is renamed.
            for (IRVarDecl var : phiList) {
                SSAPhi phi = block.getPhi(var);
                SSAVar.newVar(phi, block);
            }

            // prepare the traversal operation

            VarRenamer va = new VarRenamer(aggressive);
            for (int i = block.getStart(); i >= 0 && i <= block.getEnd(); i++) {
                IRStatement stmt = nstBlock.getStatement(i);
                stmt.accept(va, block);
            }

            // Phi argument positions follow the successor's predecessor list, so this block fills
            // the slot at the index where it appears in that list.
            for (BasicBlock succ : block.getSuccs()) {
                int i = succ.getPreds().indexOf(block);
                assert i != -1;
                List<SSAPhi> succPhiList = succ.getPhiList();
                for (SSAPhi succPhi : succPhiList) {
                    succPhi.setArg(i);
                }
            }

            // Children are pushed above the block, so all of them finish before the block is seen
            // again.
            for (BasicBlock child : block.domChildren) {
                stack.push(child);
            }
        }

        // Fails if some block is unreachable in the dominator tree.
        assert (currentBlockCount.get() == visited.size()) :
                "Visited " + visited.size() + " blocks, list has "
                        + currentBlockCount.get();
    }

    /**
     * Renames the variables in one statement. Reads get the current version, while assignment
     * targets and address-taken call arguments get new versions. Unless aggressive, reads of
     * possibly aliased declarations are left unannotated.
     */
    private static class VarRenamer extends IRVisitorAdapter<BasicBlock, Object> {

        private final boolean aggressive;

        VarRenamer(boolean aggressive) {
            this.aggressive = aggressive;
        }

        /**
         * Only the predicate is visited here; the bodies are not entered.
         */
        public Object visit(IRIfThen node, BasicBlock data) {
            node.getPredicate().accept(this, data);
            return null;
        }

        public Object visit(IRWhileStmt node, BasicBlock data) {
            node.getPredicate().accept(this, data);
            return null;
        }

        /**
         * The default traversal runs first, so arguments are annotated as reads. Each REF argument
         * is then handled as a write with overwrite false, so the node keeps its read annotation
         * while SSAVar.newVar still creates a new version.
         */
        public Object visit(IRFunCall node, BasicBlock data) {
            Object result = super.visit(node, data);
            List<IRLocation> args = node.getArglist();
            for (IRExpression arg : args) {
                // A temporary that stands for a single expression is replaced by that expression,
                // so a REF hidden behind it is still found.
                if (arg instanceof IRVarAccess && ((IRVarAccess) arg).isTempVar()) {
                    arg = Tools.getSingleUseTempExpression((IRVarAccess) arg);
                }
                if (arg instanceof IROpExp) {
                    IROpExp op = (IROpExp) arg;
                    if (op.getOperator() == IROperators.REF) {
                        IRLocation loc = Tools.getUnderlyingLocation(op.getLhs());
                        if (loc == null) {
                            continue;
                        }
                        visitLhs(op.getLhs(), loc, data, false);
                    }
                }
            }
            return result;
        }

        public Object visit(IRAlternativeFunCall node, BasicBlock data) {
            return visit((IRFunCall) node, data);
        }

        public Object visit(IROpExp op, BasicBlock data) {
            return super.visit(op, data);
        }

        /**
         * The right side is visited first, so in x = x + 1 the read of x is annotated with the old
         * version before the left side gets a new one.
         */
        public Object visit(IRAssignmentStmt node, BasicBlock data) {
            node.getRhs().accept(this, data);
            IRLocation lhs = node.getLhs();
            if (lhs != null) {
                visitLhs(node.getLhs(), lhs, data, true);
            } else {
                node.getLhs().accept(this, data);
            }
            return null;
        }

        /**
         * A null from SSAVar.getVar leaves the access unannotated.
         */
        public Object visit(IRVarAccess node, BasicBlock b) {

            IRVarDecl decl = node.getResolvedDecl();
            if (decl != null && decl.isPossiblyAliased() && !aggressive) {
                return null;
            }
            SSAVar var = SSAVar.getVar(node, b);
            if (var == null) {
                return null;
            }

            node.annotate(SSA_VAR_KEY, var);
            return null;
        }

        /*
         ** Allocates an SSA var for each declared non-temporary array
         ** whose first dimension has a known size.
         */
        public Object visit(IRVarDecl node, BasicBlock data) {
            Type type = node.getTypeAsWritten();
            if (type.getArrayDims() > 0 && type.getArrayDimSize(0) != -1) {
                if (!node.isTempVar()) {
                    IRVarAccess va = new IRVarAccess(node);
                    va.setParent(node.getParent());
                    SSAVar.newVar(va, data);
                }
            }
            return super.visit(node, data);
        }

        /**
         * Treats lhs as a write. Non-variable targets, element accesses and address arithmetic are
         * only visited as reads of their parts. With overwrite false, used for call arguments,
         * array-typed variables are skipped and an existing read annotation is kept. With
         * overwrite true, used for assignments, the new version replaces it.
         */
        private Object visitLhs(IRExpression enclosing, IRLocation lhs, BasicBlock b,
                                boolean overwrite) {
            if (!lhs.isVarAccess()) {
                enclosing.accept(this, b);
                return null;
            }

            if (isInArrayAccess(lhs)) {
                enclosing.accept(this, b);
                return null;
            }

            // Call arguments that reach this check must resolve to a declaration.
            if (!overwrite && lhs.getVarAccess().getResolvedDecl()
                    .getNSTType().getArrayDimensions() > 0) {
                return null;
            }

            IRVarAccess node = lhs.getVarAccess();
            SSAVar var = SSAVar.newVar(node, b);
            if (var == null) {
                return null;
            }

            if (overwrite || node.getAnnotation(SSA_VAR_KEY) == null) {
                node.annotate(SSA_VAR_KEY, var);
            }

            return null;
        }
    }

    /**
     * Returns true when loc is an element access, or when loc, optionally wrapped in one REF, is
     * an operand of ADD or SUBTRACT. Example: in REF(p) + 1, p sits under REF whose parent is ADD,
     * so it counts, and so does p in p - 1.
     */
    static private boolean isInArrayAccess(IRLocation loc) {
        if (loc.isArrayAccess()) {
            return true;
        }

        IRNode parent = loc.getParent();
        if (parent instanceof IROpExp) {
            IROpExp oe = (IROpExp) parent;
            if (oe.getOperator() == IROperators.REF) {
                parent = parent.getParent();
            }
        }
        if (parent instanceof IROpExp) {
            IROpExp oe = (IROpExp) parent;
            if (oe.getOperator() == IROperators.ADD
                    || oe.getOperator() == IROperators.SUBTRACT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same worklist placement as insertPhi, but each key is a field together with the SSA
     * version of its base variable, looking through a dereference. No scope check is made before
     * placing a phi. Writes whose base is not a variable, or whose base has no SSA annotation, are
     * ignored.
     */
    private static void insertPhiForFields(BasicBlockGraph cfg) {

        Map<PhiKey, Set<BasicBlock>> defSites = new LinkedHashMap<PhiKey, Set<BasicBlock>>();
        AssignmentFinder af = new AssignmentFinder();

        for (BasicBlock bb : cfg) {
            for (int i = bb.getStart(); i >= 0 && i <= bb.getEnd(); i++) {
                IRStatement stmt = bb.getNSTBlock().getStatement(i);
                List<IRLocation> assigned = getAssignments(af, stmt);
                for (IRLocation lhs : assigned) {
                    if (lhs != null && lhs.isFieldAccess()) {
                        IRFieldAccess var = lhs.getFieldAccess();
                        IRLocation inst = var.getInstance();
                        if (inst instanceof IRDereference) {
                            inst = ((IRDereference) inst).getBase();
                        }
                        if (inst != null && inst.isVarAccess()) {
                            if (inst.getVarAccess().getAnnotation(SSA_VAR_KEY) != null) {
                                PhiKey key = new PhiKey(var.getFieldResolution(), inst.getVarAccess());
                                Set<BasicBlock> ds = defSites.get(key);
                                if (ds == null) {
                                    ds = new LinkedHashSet<BasicBlock>();
                                    defSites.put(key, ds);
                                }
                                ds.add(bb);
                            }
                        }
                    }
                }
            }
        }

        for (PhiKey fieldKey : defSites.keySet()) {
            Set<BasicBlock> sites = defSites.get(fieldKey);
            List<BasicBlock> sitesList = new LinkedList<BasicBlock>(sites);
            ListIterator<BasicBlock> si = sitesList.listIterator();

            while (si.hasNext()) {

                BasicBlock site = si.next();
                for (BasicBlock y : site.frontier) {
                    if (!y.containsFieldPhi(fieldKey)) {
                        y.addFieldPhi(fieldKey);
                        if (!sites.contains(y)) {
                            sites.add(y);
                            si.add(y);
                            si.previous();
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the dominator tree as renumberVariables does, but for field phis and field accesses
     * and without parameter setup. SSAVar.clearBlockVars again runs after a block's subtree is
     * done, and the same reachability assert applies.
     */
    private static void renumberVariablesForFields(BasicBlock start) {
        Stack<BasicBlock> stack = new Stack<BasicBlock>();
        Set<BasicBlock> visited = new HashSet<BasicBlock>();

        stack.push(start);

        while (!stack.isEmpty()) {

            BasicBlock block = stack.peek();

            if (visited.contains(block)) {
                SSAVar.clearBlockVars(block);
                stack.pop();
                continue;
            }

            visited.add(block);

            IRBlock nstBlock = block.getNSTBlock();

            /*
             ** Generates a "Phi" var for each field phi the block contains.
             */

            Collection<PhiKey> phiList = block.getPhiFieldKeys();
            for (PhiKey key : phiList) {
                SSAPhi phi = block.getFieldPhi(key);
                SSAVar.newVar(phi, block);
            }

            // prepare the traversal operation

            FieldRenamer va = new FieldRenamer();
            for (int i = block.getStart(); i >= 0 && i <= block.getEnd(); i++) {
                IRStatement stmt = nstBlock.getStatement(i);
                stmt.accept(va, block);
            }

            for (BasicBlock succ : block.getSuccs()) {
                int i = succ.getPreds().indexOf(block);
                assert i != -1;
                List<SSAPhi> succPhiList = succ.getFieldPhiList();
                for (SSAPhi succPhi : succPhiList) {
                    succPhi.setArg(i);
                }
            }

            for (BasicBlock child : block.domChildren) {
                stack.push(child);
            }
        }

        assert (currentBlockCount.get() == visited.size()) :
                "Visited " + visited.size() + " blocks, list has "
                        + currentBlockCount.get();
    }

    /**
     * Annotates field accesses whose base variable has an SSA version: a write gets a new version
     * for its PhiKey and a read gets the current one. Calls pass the versions of their variable
     * and field arguments to SSAVar.clearChildren.
     */
    private static class FieldRenamer extends IRVisitorAdapter<BasicBlock, Object> {

        /**
         * True only while the left side of an assignment to a field is being visited, unless that
         * target is an element access or address arithmetic.
         */
        private boolean assign = false;

        public Object visit(IRIfThen node, BasicBlock data) {
            node.getPredicate().accept(this, data);
            return null;
        }

        public Object visit(IRWhileStmt node, BasicBlock data) {
            node.getPredicate().accept(this, data);
            return null;
        }

        /**
         * The right side is visited first, so in a.f = a.f + 1 the read of a.f gets the old
         * version before the write creates a new one. The flag is reset afterwards.
         */
        public Object visit(IRAssignmentStmt node, BasicBlock data) {
            node.getRhs().accept(this, data);
            IRLocation lhs = node.getLhs();
            if (lhs != null) {
                if (lhs.isFieldAccess() && !isInArrayAccess(lhs)) {
                    assign = true;
                }
            }
            node.getLhs().accept(this, data);
            assign = false;
            return null;
        }

        public Object visit(IRFieldAccess node, BasicBlock b) {
            // The instance is visited with assign cleared, so in a.b.c = v only the outer access
            // is a write and a.b is a read.
            boolean savedAssign = assign;
            assign = false;
            if (node.getInstance() != null) {
                node.getInstance().accept(this, b);
            }
            assign = savedAssign;

            IRLocation instance = node.getInstance();
            if (instance instanceof IRDereference) {
                instance = ((IRDereference) instance).getBase();
            }

            if (instance != null && instance.isVarAccess() &&
                    (instance.getAnnotation(SSA_VAR_KEY) != null)) {
                // The check above guarantees the base is annotated, as PhiKey requires. The same
                // field of a different base version gets a different key.
                PhiKey key = new PhiKey(node.getFieldResolution(), instance);
                SSAVar var;
                if (assign) {
                    var = SSAVar.newVar(node, key, b);
                } else {
                    var = SSAVar.getVar(node, key, b);
                }
                if (var == null) {
                    return null;
                }

                node.annotate(SSA_VAR_KEY, var);
            }

            return null;
        }

        /**
         * After the normal traversal, each argument that is an annotated variable, or a field of
         * an annotated variable base, has its version passed to SSAVar.clearChildren for this
         * block. Other arguments are skipped.
         */
        public Object visit(IRFunCall call, BasicBlock block) {
            Object result = super.visit(call, block);
            List<IRLocation> args = call.getArglist();
            for (IRLocation loc : args) {
                SSAVar var = null;
                if (loc.isVarAccess()) {
                    var = loc.getVarAccess().getAnnotation(SSA_VAR_KEY);
                } else if (loc.isFieldAccess()) {
                    IRFieldAccess access = loc.getFieldAccess();
                    IRLocation instance = access.getInstance();
                    if (instance == null || !instance.isVarAccess()) {
                        continue;
                    }
                    if (instance.getVarAccess().getAnnotation(SSA_VAR_KEY) == null) {
                        continue;
                    }
                    PhiKey key = new PhiKey(access.getFieldResolution(),
                            instance.getVarAccess());
                    var = SSAVar.getVar(access, key, block);
                }
                if (var != null) {
                    SSAVar.clearChildren(var, block);
                }
            }
            return result;
        }

        public Object visit(IRAlternativeFunCall call, BasicBlock data) {
            return visit((IRFunCall) call, data);
        }

        private static final boolean DEEP_FIELD_SSA = false;
    }

    /**
     * Identifies a field slot by the field plus the SSA version of its base variable. equals and
     * hashCode use both parts, so the key works in hashed maps and sets such as the def sites in
     * insertPhiForFields. The constructor requires the access to carry SSA_VAR_KEY.
     */
    protected static class PhiKey implements SSADeclHolder {
        private FieldMeta meta;
        private SSAVar var;

        PhiKey(FieldMeta fieldResolution, IRLocation access) {
            this.meta = fieldResolution;
            this.var = access.getAnnotation(SSA_VAR_KEY);
            assert this.var != null;
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PhiKey)) {
                return false;
            }

            final PhiKey phiKey = (PhiKey) o;

            if (!meta.equals(phiKey.meta)) {
                return false;
            }
            if (!var.equals(phiKey.var)) {
                return false;
            }

            return true;
        }

        public int hashCode() {
            int result = meta.hashCode();
            // Combines both parts with the multiplier 29, matching the fields that equals
            // compares.
            result = 29 * result + var.hashCode();
            return result;
        }

        public FieldMeta getMeta() {
            return meta;
        }

        /**
         * Both setters change fields that hashCode uses, so calling them while a key is stored in
         * a hashed map or set breaks lookup there.
         */
        public void setMeta(FieldMeta meta) {
            this.meta = meta;
        }

        public SSAVar getVar() {
            return var;
        }

        public void setVar(SSAVar var) {
            this.var = var;
        }
    }
}
