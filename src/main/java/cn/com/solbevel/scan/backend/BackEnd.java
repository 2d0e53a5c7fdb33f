/*
 * Drives one whole static-analysis run over a list of compilation-unit references, through a
 * single process-wide instance. analyze loads every unit into the back-end name table, then runs
 * phase zero (annotation passes, reaching types, call-graph build, scripts, transformers, constant
 * propagation and a second reaching-types pass), then phase one (content, config and per-function
 * analyzers), then phase four (collecting, resolving and filtering findings). The shared state is
 * the results set, the append-only list of loaded units, the filter list and a static time-expired
 * flag. That flag is checked between steps and turns a timeout into an exit error. Most per-unit
 * and per-function work goes through Parallelizer, and a failure on one item is reported while the
 * others go on.
 */
package cn.com.solbevel.scan.backend;

import cn.com.solbevel.java.ast.ASTNodeVulnerability;
import cn.com.solbevel.java.cache.CacheManagerService;
import cn.com.solbevel.java.common.ReloadingConfigHolder;
import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.java.common.SkyException;
import cn.com.solbevel.java.config.ConfigFileAnalyzer;
import cn.com.solbevel.java.content.ContentScanner;
import cn.com.solbevel.java.progress.ProgressUtil;
import cn.com.solbevel.java.progress.TimeUtil;
import cn.com.solbevel.java.rules.label.LabelAccess;
import cn.com.solbevel.java.rules.script.ScriptManager;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.java.util.ProjectUtil;
import cn.com.solbevel.messaging.Message;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.Analyzer;
import cn.com.solbevel.scan.analyzer.callgraph.CallGraphBuilder;
import cn.com.solbevel.scan.analyzer.callgraph.JavaWSCGBuilder;
import cn.com.solbevel.scan.analyzer.constants.ConstantPropagator;
import cn.com.solbevel.scan.analyzer.preproc.DeadCodeDetector;
import cn.com.solbevel.scan.analyzer.semantic.SemanticAnalyzer;
import cn.com.solbevel.scan.analyzer.stateful.StatefulAnalyzer;
import cn.com.solbevel.scan.analyzer.stateful.nullptr.NullPtrAnalyzer;
import cn.com.solbevel.scan.analyzer.structural.StructuralAnalyzer;
import cn.com.solbevel.scan.analyzer.taint.EntryPointAnalyzer;
import cn.com.solbevel.scan.analyzer.taint.TaintPropagationAnalyzer;
import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;
import cn.com.solbevel.scan.backend.data.Lifetime;
import cn.com.solbevel.scan.backend.data.ProgramModel;
import cn.com.solbevel.scan.cmd.ExitError;
import cn.com.solbevel.scan.cmd.SCAExitCode;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.transformer.TransformerProcessor;
import cn.com.solbevel.scan.ir.util.CuResolver;
import cn.com.solbevel.scan.ir.util.IRValidator;
import cn.com.solbevel.scan.ir.util.Resolver;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.BackEndNameTable;
import cn.com.solbevel.scan.metadata.BackEndNameTableFixups;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.scan.util.TimeLimit;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.scan.util.collections.FCollectors;
import cn.com.solbevel.scan.util.collections.LockingMap;
import cn.com.solbevel.scan.util.collections.LockingSet;
import cn.com.solbevel.util.FilePath;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;

/**
 * Implements the time-limited job callback so that TimeLimit can set the static expiry flag; the
 * only instance is created through initialize.
 */
public class BackEnd implements TimeLimit.TimeLimitedJob {
  private static final int NUM_CCONNECTORS = 1;
  private static final int NUM_ZCONNECTORS = 1;
  /**
   * Static, so every instance and the static check methods share one flag; setTimeExpired can
   * replace the object itself.
   */
  private static AtomicBoolean timeExpired = new AtomicBoolean(false);
  private final boolean validateNst;
  /**
   * Findings from all phases: doPhaseFour adds AST-level results, the result filters shrink it,
   * and getFinalResults drains it.
   */
  private final Set<Vulnerability> results;
  private final ProgramModel programModel;
  private final CallGraphBuilder callGraphBuilder;
  private final List<Filter> filters;
  /**
   * Per-thread switch read by getNameTable and getNsts; it starts FALSE on every thread, so a
   * thread sees the current table and list unless it sets the flag itself.
   */
  ThreadLocal<Boolean> useOldNsts;
  /**
   * Guards only the read-then-append of nsts in addCompilationUnit, so each unit's recorded index
   * matches its position in the list.
   */
  private final ReentrantLock nstsLock;
  private final TransformerProcessor.Listener transformerListener;
  private final AnalysisStatusDispatcher dispatcher;
  private static BackEnd INSTANCE;
  private LabelAccess labels;
  private List<Pattern> functionBlacklistPatterns;
  private FList<FunMeta> universe;
  private int cvc4Timeout;
  private int zchaffTimeout;
  private LockingMap<IRRef<? extends IRNode>, IRRef<? extends IRNode>> nstRefMap;
  private Set<FilePath> vulnPaths;
  private Map<Vulnerability, String> changeCategoryIdMap;
  /**
   * Replaced by a new list on each append rather than changed in place; volatile, so getNsts on
   * any thread sees the latest list without taking nstsLock.
   */
  private volatile FList<IRCompilationUnit> nsts;
  private FList<IRCompilationUnit> oldNsts;

  /**
   * Must run once before getInstance is used; when assertions are enabled, a second call fails the
   * assert.
   */
  public static void initialize() throws InitializationException {
    assert INSTANCE == null;

    INSTANCE = new BackEnd();
  }

  /**
   * Returns null until initialize has run.
   */
  public static BackEnd getInstance() {
    return INSTANCE;
  }

  /**
   * Once gotOutOfMemoryError sets this, every later out-of-memory report and every
   * isThrewAbortedAndThrow call ends the run.
   */
  private volatile boolean threwAborted;
  private int outOfMemoryCount;

  private BackEnd() throws InitializationException {
    changeCategoryIdMap = new ConcurrentHashMap<>();
    threwAborted = false;
    outOfMemoryCount = 0;

    // Fixed to false, so addCompilationUnit never runs IRValidator and doPhaseZero never takes its
    // early return.
    validateNst = false;

    dispatcher = new AnalysisStatusDispatcher();

    labels = new LabelAccess(this);

    programModel = new ProgramModel();

    filters = new ArrayList<>();

    functionBlacklistPatterns = null;
    universe = null;

    nstRefMap = new LockingMap<>();
    results = new LockingSet<>();

    nsts = FTreeList.emptyList();
    nstsLock = new ReentrantLock();

    oldNsts = null;
    useOldNsts =
      new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
          return Boolean.FALSE;
        }
      };

    cvc4Timeout = -1;
    zchaffTimeout = -1;

    // The anonymous listener registers itself with TransformerProcessor in its instance
    // initializer, while this constructor is still running. It reads the callGraphBuilder field
    // when a callback arrives, not when the listener is created.
    transformerListener =
      new TransformerProcessor.Listener() {
        private final Set<FunMeta> complete;

        {
          TransformerProcessor.registerListener(this);

          // A synchronized set, so concurrent transformed callbacks share one record. add returns
          // true only the first time a FunMeta is seen, so each function is revisited in the call
          // graph at most once.
          complete = Collections.synchronizedSet(new HashSet<>());
        }

        @Override
        public void transformed(IRFunDecl func) {
          FunMeta fm = func.findFunMeta();
          // Declarations without function metadata are ignored.
          if (fm == null) {
            return;
          }

          if (complete.add(fm)) {
            callGraphBuilder.revisit(func);
          }
        }
      };

    callGraphBuilder = new CallGraphBuilder(this);
  }

  public LabelAccess getLabels() {
    return labels;
  }

  public Set<Vulnerability> getResults() {
    return results;
  }

  /**
   * Copies the current findings and then empties the shared set, so a second call returns an empty
   * list unless new results were added in between.
   */
  public List<Vulnerability> getFinalResults() {
    List<Vulnerability> list = new ArrayList<>(results);
    results.clear();
    return (list);
  }

  public FList<FunMeta> getUniverse() {
    return universe;
  }

  public void setUniverse(FList<FunMeta> universe) {
    this.universe = universe;
  }

  /**
   * Loads one unit into the back-end name table and returns the type metadata from that load. The
   * finalize, load, append and resolve steps all hold the name table's monitor, so two units never
   * interleave their loading and resolution; complete runs after the monitor is released.
   */
  public List<TypeMeta> addCompilationUnit(IRCompilationUnit nst) {
  	List<TypeMeta> out = null;
  	synchronized (NameTable.getBACKEND())
		{
		  /*
		   * finalize the children of the cu before loading it into the
		   * nametable and resolving it
		   */
		  nst.finalizeChildren();
		
		  // add the nst to the nametable...
		  out = NameTable.getBACKEND().load(nst);
		
		  int index;
		  nstsLock.lock();
		  try {
		    // The index is the list size before the append, so the first unit loaded gets 0, the
		    // second 1, and so on.
		    index = nsts.size();
		    nsts = nsts.withLast(nst);
		  } finally {
		    nstsLock.unlock();
		  }
		
		  // note the cu's index in the master list
		  nst.setIndexInMasterList(index);
		
		  // ... & resolve its contents
		  nst.accept(new CuResolver(), null);
		}

    if (validateNst) {
      nst.childrenAccept(new IRValidator(), null);
    }

    nst.complete();

    return out;
  }

  public CallGraphBuilder getCallGraphBuilder() {
    return callGraphBuilder;
  }

  /**
   * Returns the old name table only on a thread whose useOldNsts flag is TRUE; on every other
   * thread it returns the back-end table.
   */
  public BackEndNameTable getNameTable() {
    if (useOldNsts.get()) {
      return NameTable.getOldNameTable();
    }
    return NameTable.getBACKEND();
  }

  public AnalysisStatusDispatcher getDispatcher() {
    return dispatcher;
  }

  public ProgramModel getProgramModel() {
    return programModel;
  }

  public Map<Vulnerability, String> getChangeCategoryIdMap() {
    return changeCategoryIdMap;
  }

  /**
   * Runs each ResultFilter, in list order, over the live results set. Every filter that shrank the
   * set is removed from the filter list, so a later call runs only the filters that removed
   * nothing or failed. Filters that are not result filters are skipped but still counted in index.
   * An exception is logged as a warning, and the loop goes on with the next filter.
   */
  private void runResultFilters() {
    int origSize = results.size();

    LoggerUtil.getLogger().info("缺陷过滤前:" + origSize + " 缺陷");
    LoggerUtil.getLogger().info("缺陷过滤开始……");

    int index = 0;
    for (Iterator<Filter> iterator = filters.iterator(); iterator.hasNext(); ) {
      index = index + 1;

      Filter filter = iterator.next();
      try {
        if (!(filter instanceof ResultFilter)) {
          continue;
        }

        LoggerUtil.getLogger().info("缺陷过滤 " + index);
        int oldSize = results.size();
        ((ResultFilter) filter).filter(results, this);
        int newSize = results.size();
        // When nothing was removed, the filter stays in the list and the loop moves to the next
        // one.
        if (oldSize == newSize) {
          continue;
        }

        // For example, a filter that cuts 120 results to 100 reports 20 here and is then dropped
        // from the list.
        MessageManager.logVerbose(
          "Filter "
            + ((ResultFilter) filter).name()
            + " filtered "
            + (oldSize - newSize)
            + " results");

          LoggerUtil.getLogger().info("缺陷过滤" + index + " 过滤 " + (oldSize - newSize) + " 缺陷");

          // Removing through the iterator lets the list change during the loop without a
          // ConcurrentModificationException.
          iterator.remove();
      } catch (Exception e) {
        MessageManager.warning(1025, e);

          LoggerUtil.getLogger().info("缺陷过滤异常:" + index, e);
      }
    }

    // Counts the drop across all filters; for example, 120 before and 95 after reports 25.
    MessageManager.log("Filtered " + (origSize - results.size()) + " results");

    LoggerUtil.getLogger().info("缺陷过滤完成:" + (origSize - results.size()) + " 缺陷");
  }

  public void addFilter(Filter filter) {
    filters.add(filter);
  }

  /**
   * The thread-local switch chooses between the old list and the current one.
   */
  public FList<IRCompilationUnit> getNsts() {
    if (useOldNsts.get()) return oldNsts;
    else return nsts;
  }

  /**
   * Adds the standard filters and initializes the back-end name table, returning null on success.
   * Any exception is reported and turned into an ExitError with the generic-failure code, so
   * analyze never reaches phase zero after a failed initialization.
   */
  private String initializeEngine() {
    boolean success = false;
    try {
      initializeFilters();
      NameTable.initBackend();
      success = true;
      return null;
    } catch (Exception t) {
      MessageManager.error(1041, t);
      throw new ExitError(SCAExitCode.GENERIC_FAILURE);
    }
  }

  /**
   * Keys of the per-analyzer function sets built by initializeIncrementalUniverseMap and read by
   * doPhaseOne.
   */
  private static enum PhaseOneAnalyzerName {
    SEMANTIC,
    STRUCTURAL,
    NULLPTR,
    BUFFER,
    STATEFUL,
    ENTRYPOINT,
    TAINTPROPAGATION,
  }

  /**
   * Runs the project-wide content scan, then the config-file analyzer, then the function-level
   * analyzers in a fixed order, each given its own set from the map. Failures in config analysis,
   * Errors included, are logged and swallowed; failures in the other analyzers propagate. The
   * method-data cache is initialized after the stateful analyzer and before the entry-point and
   * taint analyzers.
   */
  private void doPhaseOne(Map<PhaseOneAnalyzerName, FSet<FunMeta>> incrementalUniverseMap) {
    SkyCSharpProject skyCSharpProject = ProjectUtil.getProject();
    TimeUtil.start(TimeUtil.Part.CONTENT);
    new ContentScanner(skyCSharpProject).runScanner();
    TimeUtil.end();
    TimeUtil.start(TimeUtil.Part.CONFIG);
	  try {
		  ConfigFileAnalyzer configFileAnalyzer = new ConfigFileAnalyzer(skyCSharpProject);
		  runAnalyzer(configFileAnalyzer);
	  } catch (Throwable t) {
		  LoggerUtil.getLogger().error("配置缺陷检测:", t);
	  }
    TimeUtil.end();
    int max = 0;
    // Records the largest set size as the phase-one universe counter. With the map from
    // initializeIncrementalUniverseMap, every key shares one set, so this is that set's size.
    for (FSet<FunMeta> fms : incrementalUniverseMap.values()) max = Math.max(fms.size(), max);
    Timer.setCounter("PhaseOneUniverse", max);

    runAnalyzer(new SemanticAnalyzer(ProgressUtil.Proportion.SEMANTIC, incrementalUniverseMap.get(PhaseOneAnalyzerName.SEMANTIC)));

    runAnalyzer(new StructuralAnalyzer(ProgressUtil.Proportion.STRUCTURAL, incrementalUniverseMap.get(PhaseOneAnalyzerName.STRUCTURAL)));

    runAnalyzer(new NullPtrAnalyzer(ProgressUtil.Proportion.NULLPTR, incrementalUniverseMap.get(PhaseOneAnalyzerName.NULLPTR)));
    
    runAnalyzer(new StatefulAnalyzer(ProgressUtil.Proportion.STATEFUL, incrementalUniverseMap.get(PhaseOneAnalyzerName.STATEFUL)));

    // 初始化方法数据缓存
    CacheManagerService.initMethodDataCache();

    runAnalyzer(new EntryPointAnalyzer(ProgressUtil.Proportion.ENTRYPOINT, incrementalUniverseMap.get(PhaseOneAnalyzerName.ENTRYPOINT)));
    runAnalyzer(new TaintPropagationAnalyzer(ProgressUtil.Proportion.TAINTPROPAGATION, incrementalUniverseMap.get(PhaseOneAnalyzerName.TAINTPROPAGATION)));
  }

  @SneakyThrows
  private void runAnalyzer(@NotNull Analyzer analyzer) {
	  try (Timer.Handle timerHandle = Timer.push(analyzer.getName())) {
		  // 如果已经记录过超时 则跳过分析
		  if(ReloadingConfigHolder.isAnalysisEnd()){
			  LoggerUtil.getLogger().error("分析超时,"+analyzer.getName()+"分析被跳过");
		  } else {
			  analyzer.run();
		  }
	  }
    // Runs after the timer handle closes, and also for a skipped analyzer, but not when run
    // throws.
    analyzer.expireProgramModelData();
  }


  /**
   * Adds the AST-level findings to results, resolves them, signals that issue creation is
   * finished, logs the count, and runs the result filters last so they see the resolved set.
   */
  private void doPhaseFour() {
    /*
     * collect the AST-level results
     */
    results.addAll(ASTNodeVulnerability.getAstNodeVulnerabilitys());
    Vulnerability.doFinalResolution(results);

    /* signal completion of the set of issues */
    Vulnerability.issueCreationComplete();

    /* report on the number of vulnerabilities */
    MessageManager.log("Analysis found " + results.size() + " vulns");

    /* allow filters to eliminate results */
    runResultFilters();
  }

  /**
   * Entry point for a whole scan. Each phase's finally expires that phase's program-model data,
   * and for phases zero and four fires a status event, even when the phase fails.
   * TimeLimit.endTask always runs at the end. A timeout found by checkTimeExpired between phases
   * throws ExitError and skips the remaining phases.
   */
  @SneakyThrows
  public void analyze(List<IRRef<IRCompilationUnit>> compilationUnits) {

      try (Timer.Handle timer = Timer.push("BackEnd.Analyze")) {

      // The returned string is passed on to doPhaseZero.
      final String savedRulePackVersionString = initializeEngine();

    // 初始化fundecl缓存
    CacheManagerService.initFunDeclCache();

      // 第零阶段
      try (Timer.Handle ignored = Timer.push("PHASE_ZERO")) {
        doPhaseZero(compilationUnits, savedRulePackVersionString);
      } finally {
        dispatcher.fireEvent(AnalysisStatusDispatcher.Event.PHASE_ZERO_COMPLETE);
        programModel.expire(Lifetime.PHASE_ZERO);
      }

      // Stops with a timed-out exit here if TimeLimit flagged expiry during phase zero.
      checkTimeExpired();

    // 标识Java Web服务
    runGuarded(4, 1034, "", JavaWSCGBuilder::markJavaWebServices);

    // 第一阶段
    Map<PhaseOneAnalyzerName, FSet<FunMeta>> incrementalUniverseMap = initializeIncrementalUniverseMap();
    try (Timer.Handle ignored = Timer.push("PHASE_ONE_TWO")) {
      // 开始本批代码记录
      TimeUtil.start(TimeUtil.Part.SEVENTEENTH);
      doPhaseOne(incrementalUniverseMap);
    } finally {
      programModel.expire(Lifetime.PHASE_ONE);
      // 结束本批代码记录
      TimeUtil.end();
    }

    // The same check runs before findings are collected, so an expired run never reaches the
    // result filters.
    checkTimeExpired();

    // 第四阶段
    try (Timer.Handle ignored = Timer.push("PHASE_FOUR")) {
      doPhaseFour();
    } finally {
      programModel.expire(Lifetime.PHASE_FOUR);
      dispatcher.fireEvent(AnalysisStatusDispatcher.Event.ANALYSIS_SCANNED);
    }

      }finally{
          TimeLimit.endTask(this, true);
      }
  }

  /**
   * Builds one set of phase-one-analyzable functions from universe and maps every key to it.
   * universe must already be set through setUniverse; if it is null, stream() throws a
   * NullPointerException.
   */
  private Map<PhaseOneAnalyzerName, FSet<FunMeta>> initializeIncrementalUniverseMap() {
    Map<PhaseOneAnalyzerName, FSet<FunMeta>> incrementalUniverseMap = new HashMap<>();
    // Every analyzer key maps to the same set instance. BUFFER gets an entry, but doPhaseOne
    // starts no analyzer for it.
    FSet<FunMeta> originalUniverse = universe.stream().filter(this::phaseOneAnalyzable).collect(FCollectors.toSet());
    for (PhaseOneAnalyzerName analyzerName : PhaseOneAnalyzerName.values()) {
      incrementalUniverseMap.put(analyzerName, originalUniverse);
    }
    return incrementalUniverseMap;
  }

  /**
   * Keeps a function only when it is not inlined, its definition is available and it has a real
   * source location. An inlined function, or one with a null location, is left out of every
   * phase-one analyzer.
   */
  private boolean phaseOneAnalyzable(FunMeta fm) {
    if (fm.isInlined()) {
      return false;
    }

    SourceLocation sloc = fm.getSourceLocation();
    if (!fm.definitionAvailable() || sloc == null || !sloc.isReal()) {
      return false;
    }
    return true;
  }


  /**
   * Appends six filters in order, and runResultFilters applies the result filters among them in
   * that order. Each call to initializeEngine appends them again.
   */
  private void initializeFilters() {
    filters.add(new ConfigurableOverlapFilter());
    filters.add(new LocaleDependentComparisonFilter());
    filters.add(new ASPXFileFilter());
    filters.add(new SafeFunctionResultFilter());
    filters.add(new DisableTagResultFilter());
    filters.add(new InternalCategoryFilter());
  }

  /**
   * Loads one referenced unit and reports any failure instead of throwing, so the parallel load
   * goes on with the other units. A null node gives an internal warning and nothing is loaded. The
   * progress click is in finally, so every reference advances progress once, whether it loaded or
   * failed.
   */
  private void loadNst(IRRef<IRCompilationUnit> curef, AtomicInteger completed, AtomicInteger hurdle, int stepSize) {
    try {
      final IRCompilationUnit nst = curef.getNode();
      if (nst == null) {
        // the reference holds no compilation unit
        MessageManager.warnInternal(20391);
        return;
      }

      addCompilationUnit(nst);
    } catch (SkyException fe) {
        LoggerUtil.getLogger().error("", fe);
      MessageManager.handleException(fe);
    } catch (Exception t) {

      // Takes the path from the unit's file when it is known, else "<unknown>", and puts it into
      // the error message.
      String path;
      if (curef.getCompilationUnitNstFile() == null) {
        path = "<unknown>";
      } else {
        path = curef.getCompilationUnitNstFile().getPath();
      }
        MessageManager
        .handleException(
            new Message(Message.ERROR, 1029, path),
            t);
    } finally {
      ProgressUtil.click();

    }

    // Runs after every reference, failed ones included, and passes the shared counter and hurdle
    // that time the periodic progress messages.
    Parallelizer.reportProgress("Loaded nametable with ", completed, " compilation units", hurdle, stepSize);
  }

  private void loadNsts(Collection<IRRef<IRCompilationUnit>> curefs) {
    TimeUtil.start(TimeUtil.Part.FIFTH);
    ProgressUtil.start(ProgressUtil.Proportion.FIFTH, curefs.size());
    // put a baseline in place, and increment it
    final int stepSize = curefs.size() / 4;
    final AtomicInteger completed = new AtomicInteger();
    final AtomicInteger hurdle = new AtomicInteger(stepSize);
    MessageManager.logStatus("Loading nametable with " + curefs.size() + " compilation units");
    // Units load in parallel; addCompilationUnit serializes the name-table work on the table's
    // monitor.
    Parallelizer.multithreadP0(
      "MBJ",
      "NameTableLoading",
      curefs,
      (curef) -> loadNst(curef, completed, hurdle, stepSize),
      this::exceptionP0);
    // The AST cache is closed only after all units have been loaded.
    CacheManagerService.closeASTCache();
    ProgressUtil.end();
    TimeUtil.end();
  }

  /**
   * Does all the preparation before phase one. Loading always ends by marking the name table
   * complete and expiring resolver data, even if loading failed. The annotation passes, fixups,
   * scripts, reaching types and call-graph build share one try. A failure there is reported, not
   * rethrown, and the steps after the try still run: transformers, call-target caching, constant
   * propagation, enabling dead-code detection, a full reset, a second reaching-types pass and
   * recaching.
   */
  private void doPhaseZero(List<IRRef<IRCompilationUnit>> compilationUnits, String savedRulePackVersionString) {
    try {
      TimeUtil.start(TimeUtil.Part.FOURTH);
      try {
        loadNsts(compilationUnits);
      } finally {
        // Runs even when loading throws, so later steps see a table marked complete.
        NameTable.getBACKEND().setComplete(true);
        Resolver.expireData();
      }

      if (validateNst) {
        return;
      }

      checkTimeExpired();

      TimeUtil.start(TimeUtil.Part.SIXTH);
      // The first annotation pass runs over every loaded unit before the name-table fixups; the
      // second pass comes after the pre-script step.
      Parallelizer.multithreadP0(
        "ZSCDY",
        "Annotations1",
        getNsts(),
        IRCompilationUnit::postFixUpAnnotationsPass1,
        this::exceptionP0);
      TimeUtil.end();

      BackEndNameTableFixups.runFixups(NameTable.getBACKEND(), getNsts());

      // 执行分析引擎，更新规则或字典

      try {
    	  // Failures in the pre-script step, Errors included, are only logged, so a broken rule
    	  // script does not stop phase zero.
    	  SkyCSharpProject skyCSharpProject = ProjectUtil.getProject();
        ScriptManager scriptManager = new ScriptManager(skyCSharpProject);
        scriptManager.pre();
      } catch (Throwable t) {
          LoggerUtil.getLogger().error("加载规则动态修改异常:",t);
      }

      checkTimeExpired();

      TimeUtil.start(TimeUtil.Part.SEVENTH);
      Parallelizer.multithreadP0(
        "ZSCDE",
        "Annotations2",
        getNsts(),
        IRCompilationUnit::postFixUpAnnotationsPass2,
        this::exceptionP0);
      TimeUtil.end();

      checkTimeExpired();

      runReachingTypes();

      // Builds the call graph over the same units, after reaching types.
      buildCallGraph();

      checkTimeExpired();

      // 执行分析引擎，规则脚本
      labels.beginScriptPhase();
      // The finally makes sure endScriptPhase follows beginScriptPhase even when a script throws.
      try {
        SkyCSharpProject skyCSharpProject = ProjectUtil.getProject();
        ScriptManager scriptManager = new ScriptManager(skyCSharpProject);
        scriptManager.mid();
        scriptManager.scriptInRule();
      } finally {
        labels.endScriptPhase();
      }

      // Reached only when every earlier step in this try succeeded.
      callGraphBuilder.computeInferredConstants();
    } catch (SkyException fe) {
      MessageManager.handleException(fe);
    } catch (Exception t) {
        LoggerUtil.getLogger().error("类型追踪有误："+t.toString(),t);
      MessageManager.handleException(
          new Message(
              Message.ERROR, 1009, "<unknown>"),
          t);
    } finally {
      // Ends the timing that was started with FOURTH at the top.
      TimeUtil.end();
    }

    // Runs even if the call-graph work above failed, since that failure was reported and not
    // rethrown.
    runNstTransformers();

    cacheCallTargets();

    checkTimeExpired();

    TimeUtil.start(TimeUtil.Part.TWELFTH);
    // Propagates constants over the built call graph; dead-code detection is enabled only after
    // this.
    ConstantPropagator.analyze(callGraphBuilder);
    TimeUtil.end();

    /*
     * dead code elimination can only be engaged after constants have been
     * propagated
     */
    DeadCodeDetector.enable();

    // Reset all the function data
    resetAllFunctionData();

    // Rerun reaching types and recache the call targets
    runReachingTypes();
    // The second reaching-types pass and the recaching run after the per-function reset, with
    // dead-code detection enabled.
    cacheCallTargets();
  }

  /**
   * Runs reaching types over every loaded unit in parallel, with one progress click per unit.
   */
  private void runReachingTypes() {
    TimeUtil.start(TimeUtil.Part.EIGHTH);
    ProgressUtil.start(ProgressUtil.Proportion.EIGHTH, getNsts().size());
    Parallelizer.multithreadP0("FDLZ", "PhaseZero", getNsts(), this::runReachingTypes, this::exceptionP0);
    ProgressUtil.end();
    TimeUtil.end();
  }

  /**
   * The click is in finally, so a failing unit still advances the count.
   */
  private void runReachingTypes(@NotNull IRCompilationUnit nst) {
    try {
      callGraphBuilder.runReachingTypes(nst);
    } finally {
      ProgressUtil.click();
    }
  }

  /**
   * Reports a failure on one compilation unit. A SkyException goes to its own handler; any other
   * failure is reported with the unit's platform-specific file path, or with an empty string when
   * the unit has no source info.
   */
  private void exceptionP0(Throwable e, IRCompilationUnit nst) {
    if (e instanceof SkyException) {
      MessageManager.handleException((SkyException) e);
    } else if (nst.getSourceInfo() == null) {
      MessageManager.error(1009, e, "");
    } else {
      MessageManager.error(
        1009,
        e,
        nst.getSourceInfo().getFile().getPlatformSpecificString());
    }
  }

  /**
   * Reports a failure on any other work item. A SkyException goes to its own handler; anything
   * else is reported without naming the item.
   */
  private <A> void exceptionP0(Throwable e, A context) {
    if (e instanceof SkyException) {
      MessageManager.handleException((SkyException) e);
    } else {
      MessageManager.error(1038, e);
    }
  }

  /**
   * callGraphBuilder.complete is in finally, so it runs even when the parallel build throws;
   * progress end and timing end are skipped in that case.
   */
  private void buildCallGraph() {
    TimeUtil.start(TimeUtil.Part.NINTH);
    ProgressUtil.start(ProgressUtil.Proportion.NINTH, getNsts().size());
    try {
      Parallelizer.multithreadP0("FDTG", "PhaseZero", getNsts(), this::doCallGraphBuild, this::exceptionP0);
    } finally {
      callGraphBuilder.complete();
    }
    ProgressUtil.end();
    TimeUtil.end();
  }

  /**
   * The progress click is in finally, so each unit counts once even on failure.
   */
  private void doCallGraphBuild(IRCompilationUnit nst) {
    try {
      callGraphBuilder.run(nst);
    } finally {
      ProgressUtil.click();
    }
  }

  /**
   * Runs TransformerProcessor.process on every defined function in parallel. The
   * transform-lifetime program-model data is expired, and progress and timing are closed, even if
   * this throws.
   */
  private void runNstTransformers() {
    try {
      TimeUtil.start(TimeUtil.Part.TENTH);
      ProgressUtil.start(ProgressUtil.Proportion.TENTH, callGraphBuilder.getAllDefinedFunctions().size());
      Parallelizer.multithreadP0(
              "NstTransformer",
              "PreTransform",
              callGraphBuilder.getAllDefinedFunctions(),
              TransformerProcessor::process,
              this::exceptionP0);
    } finally {
      programModel.expire(Lifetime.NST_TRANSFORM);
      ProgressUtil.end();
      TimeUtil.end();
    }
  }

  /**
   * Recomputes the cached call targets of every defined function in parallel; doPhaseZero calls it
   * once after the transformers and again after the reset.
   */
  private void cacheCallTargets() {
    Parallelizer.multithreadP0("CallTargets", "PreTransform", callGraphBuilder.getAllDefinedFunctions(), this::cacheCallTargets, this::exceptionP0);
  }

  /**
   * Functions without a declaration are skipped. Old targets are cleared first, new ones are
   * cached next, and only then is the declaration marked as having its targets set.
   */
  private void cacheCallTargets(FunMeta fm) {
    IRFunDecl decl = fm.getDecl();
    if (decl != null) {
      decl.resetCallTargets();

      callGraphBuilder.cacheCallTargets(decl);

      decl.noteCallTargetsSet();
    }
  }

  private void resetAllFunctionData() {
    Parallelizer.multithreadP0("FunctionReset", "PhaseZero", callGraphBuilder.getAllDefinedFunctions(), this::resetAllData, this::exceptionP0);
  }

  /**
   * Functions without a declaration are skipped; the others have their post-transform state reset.
   */
  private void resetAllData(FunMeta fm) {
    IRFunDecl decl = fm.getDecl();
    if (decl != null) {
      decl.resetAfterTransforms();
    }
  }

  /**
   * Runs r and reports instead of throwing: a SkyException through its own handler, any other
   * Exception as a message with the given level and code. Errors are not caught.
   */
  public static void runGuarded(int logLevel, int scaMessageCode, Runnable r) {
    try {
      r.run();
    } catch (SkyException ex) {
      MessageManager.handleException(ex);
    } catch (Exception t) {
      MessageManager.handleException(new Message(logLevel, scaMessageCode), t);
    }
  }

  /**
   * Like the plain form, but the message names the symbol's source file, or "unknown" when the
   * symbol has no location. The symbol must not be null, since its location is read.
   */
  public static void runGuarded(
          int logLevel, int scaMessageCode, Symbol messageParamSymbol, Runnable r) {
    try {
      r.run();
    } catch (SkyException e) {
      MessageManager.handleException(e);
    } catch (Exception t) {
      String f, p = "unknown";

      SourceLocation si = messageParamSymbol.getSourceLocation();
      if (si != null) {
        f = si.getFile().getPlatformSpecificString();
      } else {
        f = p;
      }
      MessageManager.handleException(new Message(logLevel, scaMessageCode, f), t);
    }
  }

  /** Run with a string parameter */
  public static void runGuarded(
          int logLevel, int scaMessageCode, String messageParam, Runnable r) {
    try {
      r.run();
    } catch (SkyException e) {
      MessageManager.handleException(e);
    } catch (Exception t) {
      // analyze uses this form with an empty parameter when marking web services.
      MessageManager.handleException(new Message(logLevel, scaMessageCode, messageParam), t);
    }
  }

  /** run with an array of message parameters */
  public static void runGuarded(
          int logLevel, int scaMessageCode, String[] messageParams, Runnable r) {
    try {
      r.run();
    } catch (SkyException e) {
      MessageManager.handleException(e);
    } catch (Exception t) {
      MessageManager.handleException(new Message(logLevel, scaMessageCode, messageParams), t);
    }
  }

  /**
   * Throws a generic-failure ExitError once an out-of-memory abort has been recorded; otherwise
   * does nothing.
   */
  public void isThrewAbortedAndThrow() {
    if (threwAborted) {
      throw new ExitError(SCAExitCode.GENERIC_FAILURE);
    }
  }

  /**
   * Synchronized, so the count and the abort flag change together. Each report adds one to the
   * count, and the run aborts once the count exceeds the MemoryErrorLimit setting, default 10.
   * With that default, the eleventh report sets threwAborted and throws, and every later report
   * throws at once.
   */
  public synchronized void gotOutOfMemoryError(OutOfMemoryError ome) {
    if (threwAborted) {
      throw new ExitError(SCAExitCode.GENERIC_FAILURE);
    }

    outOfMemoryCount++;
    LoggerUtil.getLogger().error("内存不足",ome);
    if (outOfMemoryCount > ReloadingConfigHolder.getScanConfiguration()
            .getInt("MemoryErrorLimit", 10)) {
      threwAborted = true;
      MessageManager.error(1105);
      throw new ExitError(SCAExitCode.GENERIC_FAILURE);
    }

  }

  public static boolean isTimeExpired() {
    return timeExpired.get();
  }

  /**
   * Once the shared flag is set, logs an error and the thread dumps, then throws a timed-out
   * ExitError; otherwise returns.
   */
  public static void checkTimeExpired() {
    if (timeExpired.get()) {
      MessageManager.error(1042);
      MessageManager.warnInternal(20394, Timer.getThreadDumps());
      throw new ExitError(SCAExitCode.TIMEDOUT);
    }
  }

  /**
   * TimeLimit callback that only sets the flag, so the scan stops at the next checkTimeExpired
   * call, not at once.
   */
  @Override
  public void timeExpired() {
    timeExpired.set(true);
  }

  public Set<FilePath> getVulnPaths() {
    return vulnPaths;
  }

  public void setVulnPaths(Set<FilePath> vulnPaths) {
    this.vulnPaths = vulnPaths;
  }

	public static AtomicBoolean getTimeExpired() {
		return timeExpired;
	}

	/**
	 * Replaces the shared flag object; code still holding the old object from getTimeExpired keeps
	 * reading the old one.
	 */
	public static void setTimeExpired(AtomicBoolean timeExpired) {
		BackEnd.timeExpired = timeExpired;
	}
}
