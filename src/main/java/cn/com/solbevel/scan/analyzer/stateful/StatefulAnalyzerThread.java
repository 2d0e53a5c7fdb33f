/*
 * Runs the stateful rule machines of one function's language over that function's basic blocks, as
 * a time-limited job driven by its owning analyzer. analyze() first rejects blacklisted functions
 * and those with no language or machines. Under the owner's read lock it takes any requeue reasons
 * and snapshots the incoming states and generated transitions for the function. It then traverses
 * the body with two state sets and, under the write lock, pushes the updated models back. The
 * public add methods record issues, summary edges and incoming states into the owner's models, and
 * analyze() finally returns the functions the owner queued for requeue.
 */
package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.java.rules.StatefulRule;
import cn.com.solbevel.messaging.Message;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.TimeLimitExceededException;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.stateful.ast.GeneratableRuleNode;
import cn.com.solbevel.scan.analyzer.stateful.metadata.GeneratedTransition;
import cn.com.solbevel.scan.analyzer.stateful.metadata.IncomingState;
import cn.com.solbevel.scan.analyzer.stateful.report.ComputationHistory;
import cn.com.solbevel.scan.analyzer.stateful.report.StorableHistory;
import cn.com.solbevel.scan.analyzer.vuln.StatefulVulnerability;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.SCAUtil;
import cn.com.solbevel.scan.util.TimeLimit;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FLinkedHashSet;
import cn.com.solbevel.util.fset.FSet;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;

import org.jetbrains.annotations.NotNull;

/**
 * One thread's worth of intraprocedural control flow analysis: visit a single function.
 *
 */
public class StatefulAnalyzerThread implements TimeLimit.TimeLimitedJob {
  private static final boolean DEBUG_FUNCTION = false;
  private static final boolean SKIP_JSP = false;
  /**
   * Per-function limit passed to TimeLimit.startTask when the traversal begins.
   */
  private static final long MAX_FUNCTION_TIME = 600000;
  /**
   * Throw bound for the block traverser; Integer.MAX_VALUE widened to long.
   */
  private static final long MAX_THROWS = Integer.MAX_VALUE;
  /**
   * Bound on visits per block, handed to the traverser with MAX_THROWS.
   */
  private static final long MAX_BLOCK_VISITS = 20;
  
  /**
   * If set, only this function (by simple name) prints debugging info.
   */
  private static final String FUNCTION_TO_DEBUG = null;
  
  private final BackEnd backend;
  private final StatefulAnalyzer cfa;
  private final FunMeta meta;
  private final IRFunDecl decl;
  
  /**
   * Only assigned on a re-visit, from the requeue reasons; it both filters the machines and scopes
   * the model reads and updates.
   */
  private Set<String> rules;
  /**
   * Snapshot taken under the read lock in analyze(); getIncomingStates reads from it, so it is
   * only usable after that point.
   */
  private Multimap<String, IncomingState> profile;
  /**
   * Set by the TimeLimit callback and reset in startFunction; checkTimeExpired turns it into an
   * exception.
   */
  private boolean timeExpired = false;
  private long startTime;
  /**
   * Snapshot of generated transitions for this function, taken together with profile so both
   * reflect the same model state.
   */
  private Multimap<MachineState, GeneratedTransition> summaryEdgeSnapshot;

  /** Vulnerabilities found by this thread, keyed by their history, used to drop duplicates. */ 
  private final Map<StorableHistory, StatefulVulnerability> uniqueIssues = new HashMap<StorableHistory, StatefulVulnerability>();
  
  /**
   * Collects this thread's debug output, which analyze() renders once in its finally block.
   */
  private final ControlflowDebug.ThreadLogger debug = ControlflowDebug.mkThreadLogger();
  
  StatefulAnalyzerThread(@NotNull FunMeta fm, @NotNull IRFunDecl decl,
                                @NotNull StatefulAnalyzer owner) {
    this.backend = BackEnd.getInstance();
    this.meta = fm;
    this.decl = decl;
    this.cfa = owner;
  }

  /**
   * Called when the time limit for this function is up.
   */
  @Override public void timeExpired() {
    // Only raises the flag; the traversal stops when checkTimeExpired is next called.
    timeExpired = true;
  }
  
  /**
   * Throws only when the flag is set and the profiler has timeouts enabled; analyze() catches the
   * exception and blacklists the function.
   */
  public void checkTimeExpired() {
    if (timeExpired && Profiler.isEnableTimeOut()) {
      throw new TimeLimitExceededException(new Message(Message.INTERNAL_WARNING, "Control flow time limit exceeded"));
    }
  }

  public boolean isInterprocedural() {
    return StatefulAnalyzer.INTERPROCEDURAL;
  }

  public boolean shouldPrintDebuggingInfo() {
    // With FUNCTION_TO_DEBUG null this always returns true; otherwise only a case-insensitive
    // simple-name match prints.
    if (FUNCTION_TO_DEBUG != null && !meta.getSimpleName().equalsIgnoreCase(FUNCTION_TO_DEBUG)) {
      return false;
    }
    return true;
  }
  
  @NotNull public FunMeta getFunMeta() {
    return this.meta;
  }

  @NotNull public IRFunDecl getFunDecl() {
    return decl;
  }

  public BasicBlock getBodyBlock() {
    return decl.getBody().getBasicBlock();
  }

  /**
   * Guava's Multimap.get returns an empty collection, not null, for a rule with no recorded
   * states.
   */
  @NotNull public Collection<IncomingState> getIncomingStates(String ruleID) {
    return this.profile.get(ruleID);
  }

  public void debugLog(ControlflowDebug which, String text, ANSICodes code) {
    if (which.enabled()) {
      this.debug.log(text, code);
    }
  }

  public void debugLog(ControlflowDebug which, String text) {
    debugLog(which, text, null); 
  }
  
  /** Get summary edges from the summary graph for a given MachineState. */
  @NotNull Collection<GeneratedTransition> getSummaryEdges(@NotNull MachineState state) {
    // Reads the snapshot, not the live model, so edges added during this visit are not seen here.
    return summaryEdgeSnapshot.get(state);
  }

  /**
   * Returns the functions to requeue after this visit, or an empty set when the function is
   * skipped or nothing needed re-running.
   */
  @NotNull Set<FunMeta> analyze() {
    // Don't need to process this function if blacklisted.
    if (!shouldVisitFunction(meta)) return Collections.emptySet();

    final Language lang = meta.getSourceLanguage();
    if (lang == null) return Collections.emptySet();  // invalid language; skip it

    if (lang.isJsp() && SKIP_JSP) return Collections.emptySet();
    Timer.incrementCounter("StatefulAnalyzer.functionVisits");

    final String msg = "Control flow analysis visiting function " +
      Tools.externalizeFunctionName(meta, true);

    debug.log("==> " + msg + " starting\n", ANSICodes.GS);
    try (Timer.Handle ignored = Timer.push("CA.visit")) {
      final FSet<Machine> machines0 = StatefulAnalyzer.getMachines(lang);
      if (machines0.isEmpty()) return Collections.emptySet();

      FSet<Machine> machines = machines0;
      // Decides between a first visit and a re-visit limited to requeued rules.
      final boolean beenVisited = this.cfa.hasVisited(this.meta);
      final ReadWriteLock stateReadWriteLock = this.cfa.getStateReadWriteLock();

      // The read lock keeps the snapshots consistent with writers, which hold the write lock in
      // update().
      stateReadWriteLock.readLock().lock();
      try {

        // Find out what the rules might have been that this function was requeued for.
        // Taking them clears the associated requeue model entry.
        if (beenVisited) {
          this.rules = this.cfa.getRequeuesModel().takeReasons(this.meta);
          // No reasons means nothing changed for this function; finally still marks it visited,
          // but takeRequeues is skipped.
          if (SCAUtil.isEmpty(this.rules)) {
            return Collections.emptySet(); // fast-path
          }
        }

        this.profile = cfa.getIncomingStateModel().getIncomingStates(this.meta, this.rules);
        this.summaryEdgeSnapshot = cfa.getGeneratedTransitionModel().getGeneratedTransitions(this.meta, this.rules);

      } finally {
        stateReadWriteLock.readLock().unlock();
      }

      if (beenVisited) {
        // Re-visit: only run the machines for the rules this function was requeued for
        machines = filterByRuleID(machines, this.rules);

        if (machines.isEmpty()) return Collections.emptySet();
        // Old results for these rules are cleared so the re-run reports them afresh rather than
        // adding to them.
        this.cfa.clearExistingVulnerabilities(this.meta, this.rules);
        this.cfa.writeRuleProfilingData(this.meta, this.rules);
        MessageManager.logVerbose("Re-visit: " + meta.getCanonicalName());
      }

      visitFunction(machines);

    } catch (OutOfMemoryError e2) {
      MessageManager.error("控制流分析异常:" + meta.getCanonicalName(), e2);
      cfa.blacklist(meta);
      Timer.incrementCounter("Controlflow.TooComplex.Space");
    } catch (TimeLimitExceededException e) {
      MessageManager.error("控制流分析异常:" + meta.getCanonicalName(), e);
      cfa.blacklist(meta);
      Timer.incrementCounter("Controlflow.TooComplex.Time");
    } catch (Throwable t) {
      MessageManager.error("控制流分析异常:" + meta.getCanonicalName(), t);
    } finally {
      // Runs on every path, including early returns and failures, so a later call always takes the
      // re-visit path.
      this.cfa.markVisited(this.meta);
      debug.log(msg + " complete");
      debug.render();
    }

    return this.cfa.getRequeuesModel().takeRequeues(this.meta);
  }

  /**
   * Keeps the input order; machines without a rule are dropped.
   */
  @NotNull private FSet<Machine> filterByRuleID(@NotNull FSet<Machine> machines,
                                                @NotNull Set<String> ruleIDs) {
    FSet<Machine> result = FLinkedHashSet.emptySet();
    for (Machine curr : machines) {
      StatefulRule rule = curr.getRule();
      if (rule != null && ruleIDs.contains(rule.getRuleID())) {
        result = result.with(curr);
      }
    }
    return result;
  }

  /** Return true if the function is visitable. It's not visitable if: blacklisted. */
  private boolean shouldVisitFunction(FunMeta fm) {
    if (this.cfa.isBlackListed(fm)) {
      MessageManager.logVerbose(String.format("Skipping blacklisted function %s.", fm.getCanonicalName()));
      return false;
    }
    return true;
  }

  /** Do analysis of a single function.
  * @param rules The Machines to run over the function
  */
  private void visitFunction(@NotNull FSet<Machine> rules) {
    if (decl.getBody() == null) return; // A function with no body, bail.
    // Builds the basic blocks that the next check expects to be stored on the body.
    decl.getBasicBlockGraph(); // for side-effect
    if (decl.getBody().getBasicBlock() == null) {
      MessageManager.warnInternal("Function " + decl.getName() + " does not have stored basic blocks");
      return; // Internal error. Bail.
    }

    startFunction();

    try {
      final BasicBlockTraverser bbt =  new BasicBlockTraverser(new StatefulVisitor(this, decl),
                                                               "ControlFlow",
                                                               MAX_THROWS, MAX_BLOCK_VISITS);
      final ArrayList<Machine> sortedMachines = new ArrayList<Machine>(rules);
      // Sorting by rule ID gives both state sets the same machine order on every run.
      Collections.sort(sortedMachines, (o1, o2) -> Util.compare(o1.getRule().getRuleID(), o2.getRule().getRuleID(), 1));
      // The two state sets differ only in the boolean flag; both are passed to the traverser
      // together.
      final StateSet stateSet = new StateSet(this, sortedMachines, decl, true);
      final StateSet stateSet2 = new StateSet(this, sortedMachines, decl, false);

      bbt.visitFunctionBody(decl.getBody(), stateSet, stateSet2);

      // Reached only if the traversal returns normally, so a failed visit pushes no model updates;
      // endFunction still runs.
      update();

    } finally {
      endFunction();
    }
  }

  private void startFunction() {
    if (ControlflowDebug.PROFILE_FUNCTIONS.enabled()) {
      startTime = System.currentTimeMillis();
    }
    // Logs the result of StatefulAnalyzer.trackPaths for this function before the clock starts.
    MessageManager.logVerbose("Tracking for " + this.meta + ": " + StatefulAnalyzer.trackPaths(meta));

    timeExpired = false;
    // Registers this job so TimeLimit can call timeExpired once MAX_FUNCTION_TIME passes.
    TimeLimit.startTask(this, MAX_FUNCTION_TIME);
  }

  private void endFunction() {
    // Unregisters the job whether the traversal finished or threw.
    TimeLimit.endTask(this, true);
    if (ControlflowDebug.PROFILE_FUNCTIONS.enabled()) {
      this.cfa.writeFunctionProfile(this.meta, startTime);
    }
  }

  /**
   * mkVulnerability returns null for a duplicate history, and then nothing is reported.
   */
  public void addIssue(StatefulRule rule, ComputationHistory history) {
    StatefulVulnerability vuln = mkVulnerability(rule, history);
    if (vuln != null ) {
      addIssue(vuln);
    }
  }

  private void addIssue(@NotNull StatefulVulnerability vuln) {
    this.cfa.addIssueFor(meta, vuln);
  }

  public void addSummaryTransition(MachineState from, MachineState to, GeneratableRuleNode node, BindingMap bm) {
    Machine machine = from.getMachine();
    StatefulRule rule = machine.getRule();
    // Summaries only matter across calls, so nothing is stored when analysis is intraprocedural or
    // the rule is local-only.
    if (!StatefulAnalyzer.INTERPROCEDURAL || rule.isLocalOnly()) {
      // Don't generate a summary for non-interprocedural edge.
      return;
    }
    // A dead state looping onto itself carries no information for callers.
    if (from == to && to.isDead()) {
      // Dead edge -> don't generated a summary.
      return;
    }

    // The edge carries the binding map's history so later reports can trace through this function.
    final GeneratedTransition edge = new GeneratedTransition(from, to, node, bm.getHistory());

    this.cfa.getGeneratedTransitionModel().add(this.meta, edge);
  }

  private void update() {
    final ReadWriteLock stateReadWriteLock = this.cfa.getStateReadWriteLock();
    // The write lock excludes the snapshot reads in analyze() while the models are updated.
    stateReadWriteLock.writeLock().lock();
    try {
      updateIncomingState();
      updateSummary();
    } finally {
      stateReadWriteLock.writeLock().unlock();
    }
  }

  private void updateIncomingState() {
    this.cfa.getIncomingStateModel().update(this.meta, this.rules);
  }

  private void updateSummary() {
    this.cfa.getGeneratedTransitionModel().update(this.meta, this.rules);
  }

  public void addIncomingState(StatefulRule rule, IncomingState ss) {
    // Same gating as summary edges: incoming states serve only interprocedural, non-local rules.
    if (!StatefulAnalyzer.INTERPROCEDURAL || rule.isLocalOnly()) {
      return;
    }

    FunMeta callee = ss.getFunMeta();

    // Only record incoming states for callees whose definition is available.
    if (callee.definitionAvailable()) {
      this.cfa.getIncomingStateModel().add(this.meta, ss);
    }
  }

  /**
   * Wraps the history in a StorableHistory and asks the owner to check it against this thread's
   * uniqueIssues map, returning null when it is a duplicate.
   */
  public StatefulVulnerability mkVulnerability(StatefulRule rule, ComputationHistory ch) {
    MessageManager.log("vuln creation - (1) - " + ch.getEnclosingFunction().getCanonicalName());
    StorableHistory history = new StorableHistory(ch);
    StatefulVulnerability vuln = new StatefulVulnerability(rule, history);
    return this.cfa.isUniqueVuln(vuln, this.uniqueIssues) ? vuln : null;
  }
}
