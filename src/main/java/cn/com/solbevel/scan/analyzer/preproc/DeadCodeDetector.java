package cn.com.solbevel.scan.analyzer.preproc;

import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.scan.Main;
import cn.com.solbevel.scan.analyzer.constants.BooleanConstant;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.ConstantValueResolver;
import cn.com.solbevel.scan.analyzer.constants.IntegerConstant;
import cn.com.solbevel.scan.analyzer.util.CfgRenderer;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;
import cn.com.solbevel.scan.analyzer.util.SsiGen;
import cn.com.solbevel.scan.ir.nodes.IRConditional;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.metadata.FunMeta;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple analysis of basic block graphs, detecting blocks that are unreachable
 * because a branch predicate resolves to a constant. Branches are reevaluated
 * repeatedly until no further successor links are removed.
 */
public class DeadCodeDetector {
    /**
     * Per-function flag that is true only while run() is processing that function; isRunning()
     * reads it.
     */
    private static final Map<FunMeta, Boolean> RUNNING_MAP = new ConcurrentHashMap<>();
    private static final boolean IGNORE_TRIVIAL_PREDICATES = true;
    private static final boolean DEBUG = false;
    private static final boolean SKIP_DEAD_CODE_ELIM = false;

    public static void enable() {
        runDeadCode = true;
    }

    public static boolean isRunning(FunMeta meta) {
        Boolean result = RUNNING_MAP.get(meta);

        if (result != null && result) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Proceeds only after enable() has been called and when isSkipDeadCode() returns true.
     */
    public static void run(IRFunDecl func, BasicBlockGraph cfg) {
        if (SKIP_DEAD_CODE_ELIM) {
            return;
        }

        if (!runDeadCode) {
            return;
        }

        if (!SkyCSharpConfig.isSkipDeadCode()) {
            return;
        }

        FunMeta funMeta = func.findFunMeta();
        Boolean running;

        try {
            // ConcurrentHashMap rejects null keys, so findFunMeta() must not return null here. The
            // assert rejects a nested run on the same function.
            running = RUNNING_MAP.put(funMeta, true);
            assert running == null || !running;

            runInternal(func, cfg);
        } finally {
            // Reset even when the pass throws, so isRunning() does not stay true.
            RUNNING_MAP.put(funMeta, false);
        }
    }

    public static void printDotFile(IRFunDecl func, String name, int step) {
        if (DEBUG) {
            func.getBody().getBasicBlock().getBasicBlockGraph().printToFile(name, Main.STDERR);
        }
    }

    public static void printDotSsiFile(IRFunDecl func, NstSpliceSsi ssi, int step) {
        if (DEBUG) {
            String fn = func.getName() + ".ssi." + step + ".dot";
            try (PrintStream out = new PrintStream(new FileOutputStream(fn));) {
                CfgRenderer.renderDot(
                    out,
                    func.getBasicBlockGraph(),
                    new NstSpliceSsi.BlockRenderer(ssi)
                );
            } catch (Exception ex) {
                // debug output only; failures are ignored
            }
        }
    }

    /**
     * Run the pass on a basic block graph, iterating until no branch can be
     * cut any more.
     */
    private static void runInternal(IRFunDecl func, BasicBlockGraph cfg) {
        // no need to check these since, well, they can't be predicated at all
        if (cfg.size() <= 1) {
            return;
        }

        // locate the blocks whose state may change when constant folding occurs
        LinkedHashSet<BasicBlock> liveSet = new LinkedHashSet<>();
        // The LinkedHashSet keeps the root first in live, which checkClosure relies on. live is
        // collected once, before any cut.
        findReachables(cfg.getRootBlock(), liveSet);

        ArrayList<BasicBlock> live = new ArrayList<>(liveSet);
        ArrayList<BasicBlock> dead = func.getAnnotation(BasicBlock.UNREACHABLES_KEY);

        BasicBlock fosterHome = BasicBlock.createDummyDeadBlock();

        int step = 0;
        printDotFile(func, "orig", step);

        // iterated constant folding
        while (true) {
            // The graph is compacted and SSI rebuilt every round, because each cut changes which
            // definitions reach a predicate and may make more predicates constant.
            cfg.compact();

            printDotFile(func, "compact", step);

            NstSpliceSsi ssa = SsiGen.run(
                ConstantValueResolver.getConservativeBuilder(func),
                false,
                cfg
            );

            printDotSsiFile(func, ssa, step);

            ConstantValueResolver cvr = new DeadCodeCVR(ssa, func);

            boolean changed = runPass(fosterHome, live, cvr);

            // A round that removes no link is the fixpoint. Every other round removed at least one
            // successor link.
            if (!changed) {
                // no changes processed in this run, terminate
                assert checkClosure(live);

                // put the new unreachables snapshot back
                func.annotate(BasicBlock.UNREACHABLES_KEY, dead);

                printDotFile(func, "return", step);
                break;
            }

            step++;
            printDotFile(func, "cut", step);

            BasicBlock.fixupAfterRestructure(live, dead);

            // mark the SSI dirty
            func.resetSsiAndSsa();
        }
    }

    /**
     * Validate that the set {@code blocks} is closed over the basic block graph
     * rooted at {@code blocks[0]}.
     */
    private static boolean checkClosure(List<BasicBlock> blocks) {
        // Always returns true so it can sit inside an assert; the nested asserts do the checking.
        HashSet<BasicBlock> reachables = new HashSet<>();
        findReachables(blocks.get(0), reachables);

        assert reachables.size() == blocks.size() :
            reachables.size() + " != " + blocks.size();

        for (BasicBlock b : blocks) {
            assert reachables.contains(b);
        }

        return true;
    }

    /**
     * Recursive depth-first walk, so stack depth grows with the longest acyclic path.
     */
    private static void findReachables(BasicBlock b, HashSet<BasicBlock> s) {
        if (s.contains(b)) {
            return;
        }

        s.add(b);

        for (BasicBlock succ : b.getSuccs()) {
            findReachables(succ, s);
        }
    }

    private static boolean runPass(BasicBlock fosterHome, List<BasicBlock> live,
        ConstantValueResolver cvr) {
        boolean changed = false;

        for (BasicBlock b : live) {
            // |= rather than ||, so every live block is examined even after a change in this
            // round.
            changed |= checkCondition(fosterHome, b, cvr);
        }

        return changed;
    }

    /**
     * Tries to evaluate the branch condition at the end of {@code b}. If it
     * resolves to a single truth value, the untaken successor is unlinked.
     *
     * @return whether a successor link of this block was removed
     */
    private static boolean checkCondition(BasicBlock fosterHome, BasicBlock b,
        ConstantValueResolver cvr) {
        // Only a two-way block can lose a branch.
        if (b.getSuccs().size() != 2) {
            return false;
        }

        IRStatement last = b.getEndStmt();

        if (!(last instanceof IRConditional)) {
            return false;
        }

        // a throw_if doesn't obey the normal rules for conditionals, so it is
        // left alone
        if (last instanceof IRIfThen) {
            IRIfThen then = (IRIfThen) last;

            if (then.isThrowIf()) {
                return false;
            }
        }

        IRConditional branch = (IRConditional) last;
        Set<ConstantValue> cvs = cvr.getAllConstantValues(branch.getPredicate());

        // No known value means the predicate can't be decided.
        if (cvs.isEmpty()) {
            return false;
        }

        int resolvedTrue = 0, resolvedFalse = 0;

        for (ConstantValue cv : cvs) {
            if (cv instanceof BooleanConstant) {
                if (((BooleanConstant) cv).getValue()) {
                    resolvedTrue++;
                } else {
                    resolvedFalse++;
                }
            } else if (cv instanceof IntegerConstant) {
                // Integers follow nonzero-is-true. For example, {1, 5} counts two trues and cuts
                // the false edge.
                if (((IntegerConstant) cv).longValue() != 0) {
                    resolvedTrue++;
                } else {
                    resolvedFalse++;
                }
            } else {
                // Any other kind of constant leaves the branch alone.
                return false;
            }
        }

        if (resolvedTrue > 0 && resolvedFalse > 0) {
            // some paths could be true, and some paths could be false
            return false;
        }

        // Past the mixed check and with a non-empty set, exactly one count is nonzero, so this
        // picks the single reachable side.
        boolean isTrue = resolvedTrue > 0 && resolvedFalse == 0;
        BasicBlock unlinked = isTrue ? branch.getFalseBlock() : branch.getTrueBlock();

        b.removeSuccLink(unlinked);

        // With IGNORE_TRIVIAL_PREDICATES, a literal predicate still cuts the edge but doesn't flag
        // the cut block as a dead leader.
        if (!IGNORE_TRIVIAL_PREDICATES || !isTrivialPredicate(branch.getPredicate())) {
            unlinked.setIsDeadLeader(true);
        }

        return true;
    }

    private static boolean isTrivialPredicate(IRExpression e) {
        return e instanceof IRLiteralExp;
    }

    private static boolean runDeadCode = false;
}
