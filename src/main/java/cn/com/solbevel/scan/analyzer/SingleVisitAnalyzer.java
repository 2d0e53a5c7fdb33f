package cn.com.solbevel.scan.analyzer;

import cn.com.solbevel.java.progress.ProgressUtil;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.util.fset.FSet;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for analyses with a single visit to each function. There's no
 * need to write a special WorkQueue if we're only interested in single
 * visits to each function, just multiplex across all of them and be done
 * with it.
 */
public abstract class SingleVisitAnalyzer extends VisitingAnalyzer
{

    public SingleVisitAnalyzer(ProgressUtil.Proportion proportion,@NotNull FSet<FunMeta> universe) {
        super(proportion, universe);
    }

    /**
     * Progress is started with the universe size even when the universe is empty and no visits
     * run.
     */
    protected void runFunctionVisits()
    {
        // Start the progress directive...
        ProgressUtil.start(this.proportion, this.universe.size());

        // heavy multithreading!
        if (universe.isEmpty())
            return; //地址分析时可能没有方法
        // Each function in the universe is visited once. Nothing is rescheduled, since analyze
        // returns nothing.
        Parallelizer.multithreadP1(this.getName(), this.getPoolSize(), this.universe, this::analyze, this::threadExceptionHandler);

    }

    /**
     * Analyze a particular function. This will verify that the function actually
     * has some source and throw it at the overridable analyze body.
     *
     * <p><strong>
     * Most subclasses should just stuff all their analysis in via overriding
     * {@link #analyze(FunMeta, IRFunDecl)},
     * especially ones that need a lot of nearby methods that interact with the
     * instance they extend, or instance fields. If you need it to be static for
     * some reason, don't override the declaration and work from there, just
     * override {@link #analyze(FunMeta)} entirely.
     * </strong></p>
     */
    public void analyze(@NotNull final FunMeta ufm)
    {
        // The timer is closed by try-with-resources even when the analysis throws.
        try (Timer.TaskTimer t = new Timer.TaskTimer(ufm, this)) {
            {

                // Update progress for every function
                // Get the declaration object (tree) from the function meta
                ProgressUtil.click();
                // Progress was clicked above, so functions without a declaration are counted too.
                final IRFunDecl fdecl = ufm.getDecl();

                if(fdecl != null)
                {
                    // Dirty mode is always ended in finally, even if the analysis throws.
                    fdecl.beginAllowDirty();
                    try { this.analyze(ufm, fdecl); }
                    finally { fdecl.endAllowDirty(); }
                }
                // Nothing to check.
            }
        }
    }

    /**
     * Actually analyze a function after it's been checked for a nonNull decl,
     * and prepared for dirty use by {@link #analyze(FunMeta)}.
     */
    protected void analyze(
            @NotNull final FunMeta ufm, @NotNull final IRFunDecl fdecl)
    {

    }
}
