package cn.com.solbevel.scan.analyzer;

import cn.com.solbevel.scan.backend.BackEnd;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract base class for analyses
 */
public abstract class Analyzer
{
  /**
   * Whether or not to use multiple threads to analyze. If this is disabled,
   * everything will run serially.
   */
  public static final boolean MULTITHREADED = true;
  /** Backend for accessing program bits and bobs */
  protected final BackEnd backend;

  /** Create an analyzer against the BackEnd singleton */
  protected Analyzer() {this(BackEnd.getInstance());}
  /** Create an analyzer against a specified BackEnd */
  protected Analyzer(BackEnd backend) {this.backend = backend;}

  /** Name of the analyzer */
  @NotNull public abstract String getName();
  /** Directive of this analyzer */
  @NotNull public abstract String getDirective();

  /** Size of the thread pool to use */
  @NotNull protected abstract String getPoolSize();

  /** Expire ProgramModel entries used by this analysis */
  public abstract void expireProgramModelData();

  /** Run the analysis */
  public abstract void run();
}
