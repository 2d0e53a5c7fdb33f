package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.Ref;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * <code>Debug</code> is used to print internal state during <code>ConstantPropagator</code>
 * analysis.
 */
class Debug {
  /**
   * Disabled by default with no stream, so every write is a no-op until enabled; out is only used
   * when enabled is true.
   */
  private boolean enabled = false;
  private boolean verbose = false;
  private PrintStream out = null;

  /** Returns true if <code>Debug</code> is enabled. */
  boolean enabled() {
    return enabled;
  }

  /** Returns true if verbose output is enabled. */
  boolean verbose() {
    return verbose;
  }

  /** Print message, optionally prefixed with the current thread id. */
  synchronized void write(String txt, boolean includeThreadId) {
    if (enabled && txt != null) {
      // The leading newline is printed before the thread id, so "\n--- State" gives a blank line
      // and then "[7] --- State".
      if (txt.startsWith("\n")) {
        out.print('\n');
        txt = txt.substring(1);
      }
      if (includeThreadId) {
        long tid = Thread.currentThread().getId();
        out.print('[');
        out.print(tid);
        out.print("] ");
      }
      out.println(txt);
    }
  }

  /** Print message prefixed with the current thread id. */
  synchronized void write(String txt) {
    write(txt, true);
  }

  /** Print the string form of an object, optionally prefixed with the current thread id. */
  synchronized void write(Object obj, boolean includeThreadId) {
    write(obj.toString(), includeThreadId);
  }

  /**
   * Each key and value is printed on its own line without a thread id.
   */
  private synchronized void write(Map map) {
    Set<Map.Entry> set = map.entrySet();
    for(Map.Entry entry : set) {
      write("key=", false);
      write(entry.getKey(), false);
      write("value=", false);
      write(entry.getValue(), false);
    }
  }

  synchronized void stateOfWorldPart1(ConcurrentMap<Ref<IRFunCall>,
      List<FunMeta>> resolvedTargets) {
    if (enabled) {
      write("\n--- State of the World ---");
      write("Resolved targets:");
      write(resolvedTargets);
    }
  }

  synchronized void stateOfWorldPart2(ConstantPropagator.Worker worker,
      BackEnd backEnd) {
    // Checked here so the program model map is only fetched when output is on.
    if (enabled) {
      write(worker.workerName + " backend model attributes:");
      write(backEnd.getProgramModel().getMap(worker.getLatticeAttr()));
    }
  }
}
