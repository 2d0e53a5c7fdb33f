package cn.com.solbevel.scan.analyzer;

import cn.com.solbevel.java.progress.ProgressUtil;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.scan.util.collections.ThreadSafe;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for analyses with multiple visits for some functions. This
 * extends the base class and allows different WorkQueue configurations.
 */
public abstract class MultiVisitAnalyzer extends VisitingAnalyzer
{
  /** Work queue for functions - re-adding items is OK, works like priority q */
  private Parallelizer.WorkQueue<FunMeta> queue = null;

  protected MultiVisitAnalyzer(ProgressUtil.Proportion proportion, @NotNull FSet<FunMeta> universe)
  {
    super(proportion, universe);
  }

  /** Create a new WorkQueue. */
  @NotNull protected abstract Parallelizer.WorkQueue<FunMeta> getNewQueue();

  /**
   * {@link #queue} is set once here, before the analysis tasks that read it
   * are started. The remaining size reported for progress may be a bit
   * inaccurate while tasks are running.
   */
  protected void runFunctionVisits()
  {
    // Start the progress directive...
    ProgressUtil.start(this.proportion);

    // Get the work queue
    queue = getNewQueue();

    // how many iterations have we run?
    visits = new AtomicInteger();

    // heavy multithreading!
    final int width = MULTITHREADED?Parallelizer.getNumberThreads(this.getPoolSize()):1;

    // Width is 1 only when MULTITHREADED is false; otherwise the pool size from getPoolSize sets
    // it. The queue is assigned above, before any task reads it.
    Parallelizer.multithreadRQ(this.getName(), width, queue, this::analyze, this::threadExceptionHandler);

  }

  /**
   * Count how many analysis tasks we've executed. Used mostly for progress
   * monitoring. Incremented in {@link #analyze(FunMeta)}.
   */
  private AtomicInteger visits;

  /**
   * Analyze a particular function. This will verify that the function actually
   * has some source and throw it at the abstract overridable analyze body.
   *
   * <p><strong>
   * Most subclasses should just stuff all their analysis in via overriding 
   * {@link #analyze(FunMeta, IRFunDecl)}.
   * </strong></p>
   *
   * <p>The set returned is the set of functions that should be re-scheduled
   * for another go in the analysis.</p>
   */
  @NotNull private Set<FunMeta> analyze(@NotNull final FunMeta ufm)
  {
    // The timer is closed by try-with-resources even when the analysis throws. The progress
    // counter is read again after incrementing, so under concurrency a multiple of 10 may be
    // reported twice or skipped.
    try (Timer.TaskTimer t = new Timer.TaskTimer(ufm, this)) {
      {
        // One more iteration!
        this.visits.incrementAndGet();

        // Update progress every 10 iterations - should be OK for multithreads
        if (this.visits.get()%10 == 0)
          ProgressUtil.change(this.getRemaining(), this.visits.get());

        // Get the declaration object (tree) from the function meta
        final IRFunDecl fdecl = ufm.getDecl();

        // A function with no declaration returns an empty set, so it reschedules nothing.
        if (fdecl != null)
        {
          // Dirty mode is always ended in finally, even if the analysis throws.
          fdecl.beginAllowDirty();
          try { return this.analyze(ufm, fdecl); }
          finally { fdecl.endAllowDirty(); }
        }

        // Nothing to check - send back an empty set
        else return FHashSet.emptySet();
      }
    }
  }

  /**
   * Actually analyze a function after it's been checked for a nonNull decl,
   * and prepared for dirty use by {@link #analyze(FunMeta)}.
   */
  @ThreadSafe @NotNull protected abstract Set<FunMeta> analyze(
        @NotNull final FunMeta ufm, @NotNull final IRFunDecl fdecl);

  /** The remaining/ready size of the work queue.
   * Handles the case where queue hasn't been initializd yet
   */
  private int getRemaining() {
    // Before the queue exists, the whole universe counts as remaining.
    return this.queue!=null ? this.queue.size() : this.universe.size();
  }
}
