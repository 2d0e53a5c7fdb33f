package cn.com.solbevel.scan.analyzer;

import cn.com.solbevel.java.progress.ProgressUtil;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.util.fset.FSet;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of an Analyzer that uses visitors. This could be extended to
 * do some fancier multi-pass magic, or just for-each-function to visit the whole
 * program.
 */
public abstract class VisitingAnalyzer extends Analyzer
{
  /** The function universe, used to initialize the work queue */
  protected FSet<FunMeta> universe;
  /** Name of the proportion used for a progress bar for this analysis */
  protected ProgressUtil.Proportion proportion;

  /**
   * Construct with the specified universe
   * @param universe  the universe of the program to run the analysis over
   *                  (面向方法分析时是所有的方法,面向地址分析时是包含跳转信息的方法)
   */

  public VisitingAnalyzer(ProgressUtil.Proportion proportion, @NotNull final FSet<FunMeta> universe)
  {
    // The universe set is stored by reference. Subclasses read it to size progress and to drive
    // the visits.
    this.proportion = proportion;
    this.universe = universe;
  }

  /**
   * Run this analyzer. This is intentionally void/setter style; results are
   * stored elsewhere rather than returned.
   */
  public void run()
  {
    // Initialization phase
    this.initialize();

    // The order is initialize, visits, complete, then end progress. An exception from the visits
    // skips complete and ProgressUtil.end, because there is no finally block.
    this.runFunctionVisits();

    // Completion phase
    this.complete();

    // End the progress indicator.
    ProgressUtil.end();
  }

  /**
   * Prepare the work queue and run the analysis. This is a rather generic
   * method, and implementing code may need to do a lot of special stuff wherein.
   */
  protected abstract void runFunctionVisits();

  /**
   * Initialize the Analyzer. A no-op method to override.
   */
  protected void initialize() {}

  /**
   * Complete the analysis, do last-minute cleanup, etc.
   */
  protected void complete() {}

  /**
   * Handle an exception thrown by an analysis. This could log it, add it to a 
   * bucket to show once the analysis gets finished, or simply eat it. 
   */
  protected abstract void threadExceptionHandler(Throwable exception, FunMeta ufm);
}
