package cn.com.solbevel.scan.util;

import cn.com.solbevel.messaging.MessageManager;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * A global, timer-based control for time-limited actions, to let them know if they have
 * exceeded their allotted time and need to wrap up gracefully.
 * 
 */

public class TimeLimit {
  /**
   * Time-intervals
   */
  public static final long SECONDS = 1000;
  /**
   * All intervals are in milliseconds, as Timer.schedule expects: MINUTES is 60000 and HOURS is
   * 3600000.
   */
  public static final long MINUTES = 60 * SECONDS;
  public static final long HOURS = 60 * MINUTES;

  /**
   * Schedules a background notification of the given job once the given time
   * limit has elapsed, unless {@link #endTask} is called for the job before.
   * Jobs are told apart by identity; a job must not be started again before
   * its previous task has been ended.
   */
  public static void startTask(final TimeLimitedJob job, long duration) {
    // The map entry is not removed when the task fires, so endTask must run before the same job is
    // started again.
    TripTask tt = new TripTask(job);
    // This check only runs when assertions are enabled.
    assert ! TASKMAP.containsKey(job);
    TASKMAP.put(job, tt);
    TIMER.schedule(tt, duration);
  }

  /**
   * Ends the timer-task. May be sent many times during the execution of a job, but,
   * when finished with all timing operations, should be called with "purge" set to
   * true.
   */
  public static void endTask(final TimeLimitedJob job, boolean purge) {
    TripTask tt = TASKMAP.remove(job);
    if (tt != null) tt.cancel();

    // removes cancelled tasks from the timer's queue
    if (purge) TIMER.purge();
  }

  /**
   * The typed interface that will receive a timeExpired callback.  Tasks
   * which set this up before using the task-timer to measure timeouts MUST
   * implement this interface.
   */
  public static interface TimeLimitedJob {
    /** The job has elapsed its given time limit. */
    public void timeExpired();
  }

  private static class TripTask extends TimerTask {
    public TripTask(final TimeLimitedJob job) {
      this.job = job;
    }

    @Override
    public void run() {
      // safety-net to ensure we don't fall or hang on an uncaught exception in the run
      // method
      try {
        // The job is null once cancel has run.
        if (this.job != null) job.timeExpired();
      } catch (final Throwable t) {
        // Catching everything keeps the single Timer thread alive. An exception escaping run would
        // end the Timer, and every later schedule would fail.
        MessageManager.warnInternal("Unexpected exception in timer task", t);
      }
    }

    @Override
    public boolean cancel() {

      // break link from job
      this.job = null;

      // do superclass thang
      return super.cancel();
    }

    private TimeLimitedJob job;
  }

  /**
   * The timer runs as a daemon, so pending limits do not keep the JVM alive. One thread runs all
   * callbacks in turn.
   */
  private final static java.util.Timer TIMER = new java.util.Timer("time out control", true);
  /**
   * An identity map keeps jobs apart even when they override equals. It is synchronized because
   * callers and the timer thread both reach it.
   */
  private final static Map<TimeLimitedJob, TripTask> TASKMAP =
    Collections.synchronizedMap(new IdentityHashMap<TimeLimitedJob, TripTask>());

}
