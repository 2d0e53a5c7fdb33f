package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.Main;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Debug flags for the control-flow analysis, and loggers for its output.
 */
public enum ControlflowDebug {
  /**
   * Each flag is one letter, and case matters: 'B' and 'b' turn on different output.
   */
  PRINT_BM_INPUT_ALWAYS('a'),
  PRINT_BB_ENTRY('B'),
  PRINT_BM_INPUT('b'),
  PRINT_STATE_CHANGE('c'),
  DUMP_MACHINES_AFTER_ANALYSIS('D'),
  PRINT_DESCENT('d'),
  PROFILE_RULES('P'),
  PROFILE_FUNCTIONS('p'),
  PRINT_SS_INPUT('s'),
  SHOW_UPDATED_MACHINES('M'),
  SHOW_RAW_SUMMARY_TRANSITIONS('T'),
  SHOW_QUEUE_REASONS('Q');


  ControlflowDebug(char c) {
    this.c = c;
  }

  private final char c;
  private static String DEBUG_FLAGS;
  private static final boolean PRETTY_PRINT = false;
  private static final boolean PRINT_STDERR = false;
  private static PrintStream out;

  // The setting has the form "<flags>,<file>"; without a comma debugging is off.
  static {
    String prop = "";
    int comma = prop.indexOf(',');
    if (comma == -1) {
      DEBUG_FLAGS = "";
      out = null;
    }
    else {
      // For "Bc,cf.log" the flags are "Bc" (PRINT_BB_ENTRY, PRINT_STATE_CHANGE) and output goes to
      // cf.log.
      DEBUG_FLAGS = prop.substring(0, comma);
      String debugFile = prop.substring(comma + 1);
      PrintStream stream;
      try {
        stream = new PrintStream(debugFile);
      } catch (IOException e) {
        MessageManager.warnInternal("Cannot create file " + debugFile, e);
        stream = null;
      }
      out = stream;
    }
  }

  public boolean enabled() {
    if (DEBUG_FLAGS.indexOf(c) != -1)
      return true;
    else
      return false;
  }

  public static ThreadLogger mkThreadLogger() {
    // No flags gives a logger that drops everything; flags with a file buffer to the file; flags
    // without one buffer to the scan log.
    return DEBUG_FLAGS.isEmpty() ? new ThreadLogger() : out != null ? new FileLogger() : new ScanLogLogger();
  }

  /**
   * Log immediately the text line formed using {@code line}, to the output mechanism
   * only if something is enabled.
   *
   * @param line the debugging text to output
   */
  public synchronized static void logImmediately(@NotNull String line) {
    // The file takes priority; the scan log is used only when some flag is set.
    if (out != null) {
      out.println(line);
    } else {
      if (DEBUG_FLAGS.isEmpty()) return;
      MessageManager.log(line);
    }
    if (PRINT_STDERR) Main.STDERR.println(line);
  }

  /**
   * A {@link ThreadLogger} should be able to accumulate messages for later
   * rendering and output, possibly after modifying the output.
   */
  public static class ThreadLogger {
    public void log(String text) {}

    public void log(String text, ANSICodes code) {}

    /**
     * Goes through the synchronized static render so one logger's buffered lines are not
     * interleaved with other threads.
     */
    public final void render() {
      ControlflowDebug.render(this);
    }

    protected void renderVisit() {}
  }

  private synchronized static void render(@NotNull ThreadLogger visit) {
    visit.renderVisit();
  }

  private static class FileLogger extends ThreadLogger {
    private final List<String> text = new ArrayList<String>();

    @Override
    public void log(String text) {
      log(text, null);
    }

    @Override
    public void log(String text, ANSICodes code) {
      if(PRETTY_PRINT && code != null)
        text = code + text + ANSICodes.E;
      this.text.add(text);
    }

    @Override
    protected void renderVisit() {
      for(String line : text) {
        println(line);
        if (PRINT_STDERR) Main.STDERR.println(line);
      }
      // Clearing stops a second render from repeating lines.
      text.clear();
    }

    protected void println(String line) {
      // mkThreadLogger creates a FileLogger only when out is non-null.
      out.println(line);
    }
  }

  /**
   * Buffers like FileLogger but sends each line to the scan log.
   */
  private static class ScanLogLogger extends FileLogger {
    @Override
    protected void println(String line) {
      MessageManager.log(line);
    }
  }
}
