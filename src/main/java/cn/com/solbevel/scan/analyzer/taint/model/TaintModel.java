/*
 * Central store for the taint analysis. It keeps three kinds of per-function or per-global state:
 * profiles, global taint, and access-path limits. It also builds the nodes, links and issues that
 * make up taint graphs. Callers read a function's behaviour through getProfile or getProfiles,
 * which pair a lazily built automatic profile with the latest generated one, optionally cut to an
 * access-path limit. Analysis publishes results through updateProfile, and every factory method
 * runs its path through checkFeasibility first. getIssues then prepares the profiles, sets
 * inIssueCalc and returns an iterator that walks issues one function at a time. The clear methods
 * release state once each, and Limiters and AccessPathLimit hold the bounds that cut access paths
 * and call edges.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.java.cache.CacheManagerService;
import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.rules.DataflowPassthroughRule;
import cn.com.solbevel.java.rules.Sink;
import cn.com.solbevel.java.rules.TaintConditionEvaluator;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.java.rules.label.PlacedLabel;
import cn.com.solbevel.java.rules.structural.AbstractSinkStructuralRule;
import cn.com.solbevel.java.rules.structural.AbstractTaintStructuralRule;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.analyzer.callgraph.FunPointerCallTarget;
import cn.com.solbevel.scan.analyzer.preproc.SSAVar;
import cn.com.solbevel.scan.analyzer.taint.model.taintpath.CallTPN;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.backend.data.Lifetime;
import cn.com.solbevel.scan.backend.data.ModelKey;
import cn.com.solbevel.scan.backend.data.ProgramModel;
import cn.com.solbevel.scan.backend.data.ReadWriteDataSource;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.CallGraphEdge;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.InternalFunMeta;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.Canonicalizer;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.scan.util.Twin;
import cn.com.solbevel.scan.util.collections.GMultiMap;
import cn.com.solbevel.scan.util.collections.LockingMap;
import cn.com.solbevel.scan.util.collections.LockingSet;
import cn.com.solbevel.scan.util.collections.ThreadSafe;
import cn.com.solbevel.scan.util.serialization.BackEndSerializable;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FMap;

import com.google.common.collect.MapMaker;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"PackageVisibleField", "FinalClass"})
public final class TaintModel
{
	public static final boolean DISABLE_GLOBAL_TAINT = false;
	private static final boolean DO_FEASIBILITY_CHECK = false;

	private static final boolean COMPRESS_DATA = true;
	// Lowest maxIndirectionLevel an AccessPathLimit accepts. The constructor throws below it, and
	// tighten never lowers indirection below 1.
	private static final int MIN_INDIRECTION_LEVEL = 1;

	private static final boolean IC_DEBUG = false;
	// Model keys for per-function profile data and issue sets, kept for the issue-calculation
	// lifetime.
	public static final ModelKey<FunMeta, GeneratedFunctionProfile.Data> PROFILE_DATA_FILE_KEY =
			ProgramModel.mkKey("TaintModel.ProfileDataFile", Lifetime.ISSUE_CALCULATION);
	public static final ModelKey<FunMeta, Set<Issue>> ISSUES_DATA_FILE_KEY =
			ProgramModel.mkKey("TaintModel.IssuesDataFile", Lifetime.ISSUE_CALCULATION);

	// Per-function structural-match data, kept only for the lifetime of the taint-analysis visits.
	private static final ModelKey<FunMeta, ReadWriteDataSource> STRUCTURAL_MATCH_DATA_FILE_KEY =
			ProgramModel.mkKey("TaintModel.StructuralMatchDataFile", Lifetime.TAINT_ANALYSIS_VISITS);

	// Set by the constructor and returned by getInstance, so getInstance yields null until a
	// TaintModel has been built.
	private static TaintModel localInstance = null;

	private final BackEnd backEnd;
	public final Debug debug = new Debug();

	// Automatic or builtin profiles, created on first request by getAutoProfile. Nothing here
	// replaces an entry once made; only clearAll empties the map.
	private final ConcurrentMap<FunMeta, FunctionProfile> autoProfiles = new ConcurrentHashMap<FunMeta, FunctionProfile>();
	// Generated profiles produced by analysis and replaced by updateProfile. Batch readers take
	// immutableView snapshots so that every function in one batch is read from the same state.
	private final LockingMap<FunMeta, GeneratedFunctionProfile> genProfiles = new LockingMap<FunMeta, GeneratedFunctionProfile>();
	private GlobalModel globalModel = new GlobalModel();

	// Per-function analysis limits. A function with no entry reads as the default analysis limit
	// through getPathLimit, and clearVisitData empties the map.
	private final ConcurrentMap<FunMeta, AccessPathLimit> pathLimits = new ConcurrentHashMap<FunMeta, AccessPathLimit>();

	// Guava weakKeys maps compare keys by identity, so a memo hit needs the very same TaintPath
	// object. An entry disappears once that path is no longer referenced elsewhere.
	private final Map<TaintPath, Boolean> infeasibilityMemo = new MapMaker().weakKeys().makeMap();

	// Call-type strings that checkFollowEdge has already reported, so each call type is warned
	// about only once. The set is static, so it is shared by every instance, and clearVisitData
	// empties it.
	private static final Set<String> WARNED_INDIRECT_LIMIT = new LockingSet<String>();

	// Once set, neither flag is reset anywhere in this class. Later clear calls therefore do
	// nothing, even if data was added again after the first clear.
	private boolean visitDataCleared = false;
	private boolean profileDataCleared = false;

	// Set to true by getIssues; nothing in this class sets it back to false.
	private AtomicBoolean inIssueCalc = new AtomicBoolean(false);

	// Orders functions by unique name, then by source location (missing locations first)
	public static final Comparator<FunMeta> COMPARATOR_FUN_META = (o1, o2) -> {
		int result = o1.getUniqueName().compareTo(o2.getUniqueName());
		if (result != 0)
		{
			return result;
		}
		SourceInfo s1 = o1.getSourceLocation();
		SourceInfo s2 = o2.getSourceLocation();
		// A function with no source location sorts before one that has a location. Two functions
		// with the same name and no location compare equal.
		if (s1 == null && s2 != null)
		{
			return -1;
		}
		if (s2 == null && s1 != null)
		{
			return 1;
		}
		if (s1 == null)
		{
			return 0;
		}
		return s1.compareTo(s2);
	};

	// The assertion guards against a second construction only when assertions are enabled.
	// Otherwise a second construction silently replaces the shared instance.
	public TaintModel()
	{
		backEnd = BackEnd.getInstance();
		assert (localInstance == null);
		localInstance = this;
	}

	public static TaintModel getInstance()
	{
		return localInstance;
	}

	// Drops state that only matters while functions are being visited: the feasibility memo, the
	// path limits and the per-call-type warnings.
	public void clearVisitData()
	{
		if (!visitDataCleared)
		{
			infeasibilityMemo.clear();
			pathLimits.clear();
			WARNED_INDIRECT_LIMIT.clear();
			visitDataCleared = true;
		}
	}

	// Calls clearVisitData first so that both groups are released. It then drops all profiles and
	// global taint and closes the method data cache.
	public void clearAll()
	{
		clearVisitData();

		if (!profileDataCleared)
		{
			autoProfiles.clear();
			genProfiles.clear();
			globalModel.clear();
			CacheManagerService.closeMethodDataCache();
			profileDataCleared = true;
		}
	}

	@NotNull
	@ThreadSafe
	public Map<FunMeta, FunctionProfile> getProfiles(Collection<FunMeta> functions, AccessPathLimit localLimits)
	{
		List<FunMeta> defAvails = functions.stream()
		                                   .filter(FunMeta::definitionAvailable)
		                                   .collect(Collectors.toList());
		Map<FunMeta, GeneratedFunctionProfile> existingGens = new HashMap<>();
		// The snapshot is skipped entirely when no function has an available definition.
		if (!defAvails.isEmpty())
		{
			FMap<FunMeta, GeneratedFunctionProfile> snapshot = genProfiles.immutableView();
			for (FunMeta fm : defAvails)
			{
				GeneratedFunctionProfile gfp = snapshot.get(fm);
				if (gfp != null)
				{
					existingGens.put(fm, gfp);
				}
			}
		}
		Map<FunMeta, FunctionProfile> result = new HashMap<>(functions.size());
		for (FunMeta function : functions)
		{
			FunctionProfile auto = getAutoProfile(function);
			GeneratedFunctionProfile gen = existingGens.get(function);
			FunctionProfile prof;
			// Three cases: no generated profile gives the automatic profile alone; no limit gives
			// auto plus the full generated profile; otherwise auto plus the generated profile cut
			// to localLimits. The limit narrows only the generated part, never the automatic one.
			if (gen == null)
			{
				prof = auto;
			}
			else if (localLimits == null)
			{
				prof = new CompositeFunctionProfile(auto, gen);
			}
			else
			{
				prof = new CompositeFunctionProfile(auto, GeneratedFunctionProfile.getLimitedProfile(gen, localLimits));
			}
			result.put(function, prof);
		}
		return result;
	}

	@NotNull
	@ThreadSafe
	public FunctionProfile getProfile(FunMeta fm, AccessPathLimit limit)
	{
		FunctionProfile auto = getAutoProfile(fm);
		if (!fm.definitionAvailable())
		{
			return auto;
		}
		GeneratedFunctionProfile gen = genProfiles.get(fm);
		if (gen == null)
		{
			return auto;
		}
		else if (limit == null)
		{
			return new CompositeFunctionProfile(auto, gen);
		}
		else
		{
			return new CompositeFunctionProfile(auto, GeneratedFunctionProfile.getLimitedProfile(gen, limit));
		}
	}

	@NotNull
	@ThreadSafe
	private FunctionProfile getAutoProfile(FunMeta function)
	{
		return autoProfiles.computeIfAbsent(function, (key) -> {
			FunctionProfile auto = null;
			if (key instanceof InternalFunMeta)
			{
				auto = new BuiltinFunctionProfile((InternalFunMeta) function);
			}
			else
			{
				auto = new AutoFunctionProfile(function);
			}
			return auto;
		});
	}

	@Nullable
	@ThreadSafe
	GeneratedFunctionProfile getGeneratedProfile(FunMeta fm)
	{
		return genProfiles.get(fm);
	}

	@ThreadSafe
	public Map<AccessPath, ? extends Node> getTaintForGlobal(StorageMeta global)
	{
		return globalModel.getTaintForGlobal(global);
	}

	@ThreadSafe
	public Set<StorageMeta> addTaintToGlobal(FunMeta function, List<Triple<StorageMeta, AccessPath, Link>> globTaints, Debug.Visit debug)
	{
		return globalModel.updateGlobalTaint(function, globTaints, debug);
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	@ThreadSafe
	public boolean updateProfile(FunMeta function, GeneratedFunctionProfile gp)
	{
		GeneratedFunctionProfile old = genProfiles.put(function, gp);
		if (Timer.isEnabled())
		{
			List<Pair<ParameterLocation, Node>> sourcesForRender = gp.getSourcesForRender();
			Timer.changeCounter("GeneratedFunctionProfile.sources", sourcesForRender.size());
			for (Pair<ParameterLocation, Node> sourceEntry : sourcesForRender)
			{
				Timer.changeCounter("GeneratedFunctionProfile.sourcesDepth", sourceEntry.getRight().getDepth());
			}
			List<Pair<ParameterLocation, Node>> sinksForRender = gp.getSinksForRender();
			Timer.changeCounter("GeneratedFunctionProfile.sinks", sinksForRender.size());
			for (Pair<ParameterLocation, Node> sinkEntry : sinksForRender)
			{
				Timer.changeCounter("GeneratedFunctionProfile.sinksDepth", sinkEntry.getRight().getDepth());
			}
			List<Pair<Twin<ParameterLocation>, PassthroughNode>> passthroughsForRender = gp.getPassthroughsForRender();
			Timer.changeCounter("GeneratedFunctionProfile.passthroughs", passthroughsForRender.size());
			for (Pair<Twin<ParameterLocation>, PassthroughNode> passthroughEntry : passthroughsForRender)
			{
				Timer.changeCounter("GeneratedFunctionProfile.passthroughsDepth", passthroughEntry.getRight().getDepth());
			}
		}
		// gp is stored only after the map already points at it. The replaced profile is cleared
		// only after that, yet it is still passed below.
		gp.store();
		if (old != null)
		{
			old.clear();
		}
		return GeneratedFunctionProfile.shouldRevisitCallers(old, gp);
	}

	@ThreadSafe
	public GeneratedFunctionProfile makeProfile(FunMeta fun)
	{
		AccessPathLimit sourceL = Limiters.DEFAULT_PROFILE_ACCESS_PATH_LIMIT;
		AccessPathLimit sinkL = Limiters.DEFAULT_PROFILE_ACCESS_PATH_LIMIT;
		AccessPathLimit ptL = Limiters.DEFAULT_PROFILE_ACCESS_PATH_LIMIT;
		GeneratedFunctionProfile existing = genProfiles.get(fun);
		if (existing != null)
		{
			sourceL = existing.sourceLimit;
			sinkL = existing.sinkLimit;
			ptL = existing.passthroughLimit;
		}
		return new GeneratedFunctionProfile(fun, sourceL, sinkL, ptL);
	}

	@ThreadSafe
	public AccessPathLimit getPathLimit(FunMeta function)
	{
		return Parallelizer.competitiveCacheStore(pathLimits, function, Limiters.DEFAULT_ANALYSIS_ACCESS_PATH_LIMIT);
	}

	@ThreadSafe
	public void setPathLimit(FunMeta function, AccessPathLimit limit)
	{
		pathLimits.put(function, limit);
	}

	@ThreadSafe
	public Node getTargetNode(TargetedLink link)
	{
		GeneratedFunctionProfile p = genProfiles.get(link.getTargetFunction());
		if (p == null)
		{
			return null;
		}
		else
		{
			return p.getTargetNode(link);
		}
	}

	@ThreadSafe
	public SinkNode makeSinkNode(Link link)
	{
		return new SingleLinkSinkNode(link);
	}

	@ThreadSafe
	public SourceNode makeSourceNode(Link link)
	{
		return new SingleLinkSourceNode(link);
	}

	@ThreadSafe
	public PassthroughNode makePassthroughNode(TaintPath p)
	{
		checkFeasibility(p);
		return new SimplePassthroughNode(p);
	}

	@ThreadSafe
	public Link makeGlobalLink(Node target, StorageMeta owner, AccessPath path, TaintPath subPath)
	{
		checkFeasibility(subPath);
		if (target instanceof TerminalNode)
		{
			return new TerminalLink((TerminalNode) target, subPath);
		}
		else
		{
			return new SMTargetedLink(owner, path, subPath, target.getDepth());
		}
	}

	@ThreadSafe
	public Link makeCallLink(Node node, FunMeta owner, ParameterLocation on, TaintPath subPath)
	{
		checkFeasibility(subPath);
		if (node instanceof TerminalNode)
		{
			return new TerminalLink((TerminalNode) node, subPath);
		}
		else
		{
			return new TargetedLink(owner, on, node.getType(), subPath, node.getDepth());
		}
	}

	@ThreadSafe
	public Link makeStructuralMatchSourceLink(AbstractTaintStructuralRule rule, TaintPath subPath)
	{
		checkFeasibility(subPath);
		StructuralSourceNode n = new StructuralSourceNode(rule);
		return new TerminalLink(n, subPath);
	}

	@ThreadSafe
	public Link makeStructuralMatchSinkLink(AbstractSinkStructuralRule rule,
	                                        TaintPath subPath,
	                                        TaintConditionEvaluator.PartialEvaluation condition,
	                                        AccessPath accessPath)
	{
		checkFeasibility(subPath);
		// Sinks for these three rule IDs also carry the access path, so matches of one such rule
		// at different paths stay distinct. Every other rule gets a node whose equality depends on
		// the rule only.
		String ruleID = rule.getRuleID();
		if ("D537E910-AF7B-456B-A9D8-1F63AC13BF79".equals(ruleID)
				|| "C77BBE3D-03AF-44D8-A2A9-3021E658201C".equals(ruleID)
				|| "12F82DEA-54F2-4701-AB85-427180046419".equals(ruleID))
		{
			final StructuralSinkNode n;
			n = new MybatisAndIbatisStructuralSinkNode(rule, condition, accessPath);
			return new StructuralSinkTerminalLink(n, subPath, condition);
		}
		else
		{
			StructuralSinkNode n = new StructuralSinkNode(rule, condition);
			return new StructuralSinkTerminalLink(n, subPath, condition);
		}
	}

	@Nullable
	@ThreadSafe
	public Node getTaintForGlobalTarget(SMTargetedLink smTargetedLink)
	{
		return globalModel.getTaintForGlobalTarget(smTargetedLink);
	}

	@ThreadSafe
	public static StructuralMatchEntryPoint makeStructuralMatchEntryPoint(AbstractTaintStructuralRule rule,
	                                                                      ParameterLocation ploc,
	                                                                      PlacedLabel label)
	{
		return new StructuralMatchEntryPoint(rule, ploc, label);
	}

	@ThreadSafe
	public Issue makeIssue(Link source, Link sink, TaintPath subPath)
	{
		TaintPath combined = new TaintPath();
		combined.addAll(source.getTaintPath());
		combined.addAll(subPath);
		combined.addAll(sink.getTaintPath());
		checkFeasibility(combined);
		return new Issue(source, sink, subPath);
	}

	@ThreadSafe
	public boolean inIssueCalc()
	{
		return inIssueCalc.get();
	}

	public Pair<Integer, Iterator<Issue>> getIssues()
	{
		// In debug mode each profile is sorted for a repeatable order; otherwise each profile has
		// its hash keys set. Either step runs before any issue is read.
		if (IC_DEBUG)
		{
			sortProfiles();
		}
		else
		{
			setProfileHashKeys();
		}
		inIssueCalc.set(true);
		FMap<FunMeta, GeneratedFunctionProfile> snapshot = genProfiles.immutableView();
		// Keys come in snapshot order, and are sorted by name and location only in debug mode.
		ArrayList<FunMeta> keyList = new ArrayList<>(snapshot.keySet());
		if (IC_DEBUG)
		{
			Collections.sort(keyList, COMPARATOR_FUN_META);
		}
		int totalIssues = 0;
		// The total is the sum of getIssueCount over the snapshot, computed before iteration
		// starts. The iterator itself later fetches each profile from the live map.
		for (FunMeta key : keyList)
		{
			totalIssues += snapshot.get(key).getIssueCount();
		}
		Timer.changeCounter("Taint.Model.roots", totalIssues);
		return Pair.of(totalIssues, new IssueIterator(keyList));
	}

	private void sortProfiles()
	{
		for (GeneratedFunctionProfile gfp : genProfiles.values())
		{
			gfp.sort();
		}
	}

	private void setProfileHashKeys()
	{
		for (GeneratedFunctionProfile gfp : genProfiles.values())
		{
			gfp.setHashKeys();
		}
	}

	public void getProfileLimitSummary2()
	{
		// Writes a debug report only when a limit-data path is configured and the file opens. An
		// empty path or an open failure returns silently. The report lists profiles with any limit
		// flag set, then functions whose path limit differs from the default.
		String path = SkyCSharpConfig.getLimitDataDebugPath();
		PrintStream out = null;
		if (path.length() > 0)
		{
			try
			{
				out = new PrintStream(path);
			}
			catch (FileNotFoundException fe)
			{
				return;
			}
		}
		if (out == null)
		{
			return;
		}
		TreeMap<FunMeta, GeneratedFunctionProfile> debugGenProfiles = new TreeMap<>();
		for (Map.Entry<FunMeta, GeneratedFunctionProfile> entry : genProfiles.entrySet())
		{
			FunMeta funMeta = entry.getKey();
			GeneratedFunctionProfile gfp = entry.getValue();
			if (gfp.isLimitedSinks() || gfp.isLimitedSources() || gfp.isLimitedPassthroughs() || gfp.isLimitedChainDepths() || gfp.isLimitedPassthroughChainDepths())
			{
				debugGenProfiles.put(funMeta, gfp);
			}
		}
		TreeMap<FunMeta, AccessPathLimit> debugPathLimits = new TreeMap<>();
		for (Map.Entry<FunMeta, AccessPathLimit> entry : pathLimits.entrySet())
		{
			FunMeta funMeta = entry.getKey();
			AccessPathLimit accessPathLimit = entry.getValue();
			// The reference test works as a value test because AccessPathLimit.mk and readResolve
			// hand out canonical instances.
			if (accessPathLimit != Limiters.DEFAULT_ANALYSIS_ACCESS_PATH_LIMIT)
			{
				debugPathLimits.put(funMeta, accessPathLimit);
			}
		}
		for (Map.Entry<FunMeta, GeneratedFunctionProfile> entry : debugGenProfiles.entrySet())
		{
			FunMeta funMeta = entry.getKey();
			GeneratedFunctionProfile gfp = entry.getValue();
			out.println("FunctionData Limit: " + funMeta.getCanonicalName());
			out.println("FunctionData Limit: " + funMeta.getSourceLocation());
			out.println(gfp.getRenderSummary());
			out.println();
			out.println();
		}
		for (Map.Entry<FunMeta, AccessPathLimit> entry : debugPathLimits.entrySet())
		{
			FunMeta funMeta = entry.getKey();
			AccessPathLimit accessPathLimit = entry.getValue();
			out.println("Path Limit: " + funMeta.getCanonicalName() + ":" + accessPathLimit);
			out.println("FunctionData Limit: " + funMeta.getSourceLocation());
			out.println(accessPathLimit);
			out.println();
			out.println();
		}
		out.close();
	}

	private static final String FUNCTIONDATALIMIT = "FunctionData Limit: ";
	private static final String PATHLIMIT = "Path Limit: ";

	public void getProfileLimitSummary3()
	{
		// Same file pattern as getProfileLimitSummary2, but dumps all global taint. The output is
		// ordered by storage, then access path, then function, and each function's links are
		// printed in their natural order.
		String path = SkyCSharpConfig.getGlobalDataDebugPath();
		PrintStream out = null;
		if (path.length() > 0)
		{
			try
			{
				out = new PrintStream(path);
			}
			catch (FileNotFoundException fe)
			{
				return;
			}
		}
		if (out == null)
		{
			return;
		}
		Map<StorageMeta, GlobalProfile> globalProfiles = new TreeMap<>(globalModel.getGlobalProfiles());
		for (Map.Entry<StorageMeta, GlobalProfile> globalEntry : globalProfiles.entrySet())
		{
			StorageMeta storageMeta = globalEntry.getKey();
			out.println("storageMeta:" + storageMeta);
			out.println();
			out.println();
			GlobalProfile globalProfile = globalEntry.getValue();
			out.println("globalProfile:");
			out.println();
			out.println();
			Map<AccessPath, GlobalProfile.GlobalTaintNode> data = new TreeMap<>(globalProfile.getData());
			for (Map.Entry<AccessPath, GlobalProfile.GlobalTaintNode> taintEntry : data.entrySet())
			{
				AccessPath accessPath = taintEntry.getKey();
				out.println("accessPath:" + accessPath);
				out.println();
				GlobalProfile.GlobalTaintNode globalTaintNode = taintEntry.getValue();
				int depth = globalTaintNode.getDepth();
				out.println("depth:" + depth);
				out.println();
				out.println("functionAndlinks:");
				out.println();
				Map<FunMeta, Pair<Integer, List<Link>>> functionAndlinks = new TreeMap<>(globalTaintNode.getFunctionAndlinks());
				for (Map.Entry<FunMeta, Pair<Integer, List<Link>>> funEntry : functionAndlinks.entrySet())
				{
					FunMeta funMeta = funEntry.getKey();
					out.println("funMeta:" + funMeta.getCanonicalName());
					out.println();
					Pair<Integer, List<Link>> depthsAndlinks = funEntry.getValue();
					int depths = depthsAndlinks.getLeft();
					out.println("depths:" + depths);
					out.println();
					out.println("links:");
					out.println();
					List<Link> links = depthsAndlinks.getRight();
					Collections.sort(links);
					for (Link link : links)
					{
						out.println(link);
					}
				}
				out.println();
			}
			out.println();
			out.println();
			out.println();
			out.println();
		}
		out.close();
	}

	public void getProfileLimitSummary4()
	{
		// Writes every global's access-path data to the method data cache, in storage order.
		Map<StorageMeta, GlobalProfile> globalProfiles = new TreeMap<>(globalModel.getGlobalProfiles());
		for (Map.Entry<StorageMeta, GlobalProfile> globalEntry : globalProfiles.entrySet())
		{
			StorageMeta storageMeta = globalEntry.getKey();
			GlobalProfile globalProfile = globalEntry.getValue();
			Map<AccessPath, GlobalProfile.GlobalTaintNode> data = globalProfile.getData();
			CacheManagerService.writeGlobalData(storageMeta, data);
		}
	}

	public ProfileLimitSummary getProfileLimitSummary()
	{
		// A profile with several limit flags counts in each matching column. paths counts stored
		// limits that are not the canonical default, and globals counts limited global profiles.
		int profilesWithLimitedSinks = 0;
		int profilesWithLimitedSources = 0;
		int profilesWithLimitedPassthroughs = 0;
		int profilesWithLimitedChainDepths = 0;
		int profilesWithLimitedPassthroughChainDepths = 0;
		for (GeneratedFunctionProfile gfp : genProfiles.values())
		{
			if (gfp.isLimitedSinks())
			{
				profilesWithLimitedSinks++;
			}
			if (gfp.isLimitedSources())
			{
				profilesWithLimitedSources++;
			}
			if (gfp.isLimitedPassthroughs())
			{
				profilesWithLimitedPassthroughs++;
			}
			if (gfp.isLimitedChainDepths())
			{
				profilesWithLimitedChainDepths++;
			}
			if (gfp.isLimitedPassthroughChainDepths())
			{
				profilesWithLimitedPassthroughChainDepths++;
			}
		}

		int profilesWithTightenedLimits = 0;
		for (AccessPathLimit limit : pathLimits.values())
		{
			if (limit != Limiters.DEFAULT_ANALYSIS_ACCESS_PATH_LIMIT)
			{
				profilesWithTightenedLimits++;
			}
		}
		int limitedGlobal = 0;
		for (GlobalProfile global : globalModel.getGlobalProfiles().values())
		{
			if (global.isLimited())
			{
				limitedGlobal++;
			}
		}
		return new ProfileLimitSummary(
				profilesWithLimitedSinks, profilesWithLimitedSources, profilesWithLimitedPassthroughs,
				profilesWithLimitedChainDepths, profilesWithLimitedPassthroughChainDepths, profilesWithTightenedLimits, limitedGlobal);
	}

	@ThreadSafe
	public void checkFeasibility(TaintPath path)
	{
		if (DO_FEASIBILITY_CHECK && (path.size() > 1))
		{
			Boolean isInfeasible = infeasibilityMemo.get(path);
			if (isInfeasible == null)
			{
				GMultiMap<SSAVar, TypeMeta> instanceTypes = new GMultiMap<SSAVar, TypeMeta>(LinkedHashSet.class);
				pathLoop:
				for (TaintPathNode tpn : path)
				{
					if (tpn instanceof CallTPN)
					{
						CallTPN callTPN = (CallTPN) tpn;
						IRLocation thisInstance;
						try
						{
							// Call nodes without a THIS argument, such as static calls, add no
							// type fact and are skipped.
							thisInstance = Parameter.getArgument(callTPN.nst.get(), Parameter.THIS);
						}
						catch (Parameter.NoSuchArgumentException e)
						{
							thisInstance = null;
						}
						if (thisInstance == null)
						{
							continue;
						}

						SSAVar ssaVar = thisInstance.getSSAVar();
						CallGraphEdge call = callTPN.call;
						// A receiver without an SSA variable, or a node without a call edge, gives
						// no type to compare.
						if ((ssaVar == null) || (call == null))
						{
							continue;
						}

						TypeMeta enclosingType = call.getCallee().getEnclosingType();
						Collection<TypeMeta> previousTypes = instanceTypes.getCollection(ssaVar);
						instanceTypes.putIntoCollection(ssaVar, enclosingType);

						if (previousTypes != null)
						{
							for (TypeMeta prev : previousTypes)
							{
								boolean incompatibleTypes = (!enclosingType.isA(prev) && !prev.isA(enclosingType));
								if (incompatibleTypes)
								{
									// This looks for a subtype other than prev that is also below
									// enclosingType. One object could then be both types, so the
									// path is kept.
									Set<TypeMeta> subs1 = new HashSet<TypeMeta>(prev.getAllSubs());
									Set<TypeMeta> subs2 = new HashSet<TypeMeta>(enclosingType.getAllSubs());
									subs1.remove(prev);
									subs1.retainAll(subs2);
									boolean possibleMultipleInheritance = !subs1.isEmpty();
									if (!possibleMultipleInheritance)
									{
										// The first conflict proves the whole path infeasible, so
										// the labelled break ends the scan.
										infeasibilityMemo.put(path, isInfeasible = true);
										break pathLoop;
									}
								}
							}
						}
					}
				}
				// Still null only when no conflict was found on any call node.
				if (isInfeasible == null)
				{
					infeasibilityMemo.put(path, isInfeasible = false);
				}
			}
			if (isInfeasible)
			{
				throw new InfeasiblePathException(path);
			}
		}
	}

	// Nullable reference holder. WeakRef returns null once its object has been collected, while
	// HardRef returns the same object every time.
	private interface Ref<T>
	{
		@Nullable
		public T get();
	}

	private static class WeakRef<T>
			implements Ref<T>
	{
		private final WeakReference<T> ref;

		private WeakRef(T obj)
		{
			ref = new WeakReference<T>(obj);
		}

		@Override
		@Nullable
		public T get()
		{
			return ref.get();
		}
	}

	private static class HardRef<T>
			implements Ref<T>
	{
		@NotNull
		private final T obj;

		private HardRef(@NotNull T obj)
		{
			this.obj = obj;
		}

		@Override
		@NotNull
		public T get()
		{
			return obj;
		}
	}

	// One reported flow: the starting source link, the starting sink link and the sub-path joining
	// them. The constructor rejects a null sink or sub-path, but accepts a null source.
	public static final class Issue
			implements Comparable<Issue>, BackEndSerializable
	{
		public final Link startSource;
		public final Link startSink;
		public final TaintPath subPath;

		Issue(Link source, Link sink, TaintPath subPath)
		{
			if (sink == null)
			{
				throw new NullPointerException();
			}
			if (subPath == null)
			{
				throw new NullPointerException();
			}

			startSource = source;
			startSink = sink;
			this.subPath = subPath;
			// Trims the very TaintPath object passed in, which the issue also keeps.
			subPath.trimToSize();
		}

		/**
		 * equals, hashCode and compareTo all use the same three fields. compareTo orders by
		 * source, then sink, then sub-path.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if ((o == null) || (getClass() != o.getClass()))
			{
				return false;
			}

			Issue issue = (Issue) o;

			if (!startSink.equals(issue.startSink))
			{
				return false;
			}
			if (!startSource.equals(issue.startSource))
			{
				return false;
			}
			if (!subPath.equals(issue.subPath))
			{
				return false;
			}

			return true;
		}

		@Override
		public int hashCode()
		{
			int result = startSource.hashCode();
			result = 31 * result + startSink.hashCode();
			result = 31 * result + subPath.hashCode();
			return result;
		}

		@Override
		public int compareTo(@NotNull Issue o)
		{
			int result = startSource.compareTo(o.startSource);
			if (result != 0)
			{
				return result;
			}
			result = startSink.compareTo(o.startSink);
			if (result != 0)
			{
				return result;
			}
			result = subPath.compareTo(o.subPath);
			return result;
		}

		@Override
		public String toString()
		{
			return "[Issue " + startSource + " :: " + startSink + "]";
		}
	}

	// Lazy walk over the listed functions, copying each profile's issues into a list that is
	// sorted only in debug mode. Methods are synchronized so the iterator can be shared between
	// threads. next returns null instead of throwing once the iterator is exhausted.
	private final class IssueIterator
			implements Iterator<Issue>
	{
		private final Iterator<FunMeta> funs;
		private Iterator<Issue> cur;

		private IssueIterator(List<FunMeta> funList)
		{
			funs = funList.iterator();
			cur = null;
		}

		@Override
		public synchronized boolean hasNext()
		{
			if ((cur == null) || !cur.hasNext())
			{
				if (!funs.hasNext())
				{
					return false;
				}

				// Keeps advancing until it reaches a function that has issues or runs out of
				// functions. cur may therefore end as an empty iterator, which the final hasNext
				// reports.
				do
				{
					// Reads the live map, not the snapshot getIssues counted.
					GeneratedFunctionProfile profile = genProfiles.get(funs.next());
					ArrayList<TaintModel.Issue> issues = new ArrayList<Issue>(profile.getIssues());
					if (TaintModel.IC_DEBUG)
					{
						Collections.sort(issues);
					}
					cur = issues.iterator();
					if (cur.hasNext())
					{
						break;
					}
				}
				while (funs.hasNext());
			}
			return cur.hasNext();
		}

		@Override
		public synchronized Issue next()
		{
			return hasNext() ? cur.next() : null;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	// Terminal source created for a structural rule match, with depth 0. Equality and hash use the
	// rule only. compareTo orders first by class name, so different terminal kinds sort apart, and
	// then by rule.
	private static class StructuralSourceNode
			implements SourceTerminal, BackEndSerializable
	{

		public final AbstractTaintStructuralRule rule;

		public StructuralSourceNode(AbstractTaintStructuralRule rule)
		{
			this.rule = rule;
		}

		@Override
		public AbstractTaintStructuralRule getRule()
		{
			return rule;
		}

		@Override
		public NodeType getType()
		{
			return NodeType.SOURCE;
		}

		@Override
		public int getDepth()
		{
			return 0;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if ((o == null) || (getClass() != o.getClass()))
			{
				return false;
			}

			StructuralSourceNode that = (StructuralSourceNode) o;
			return rule.equals(that.rule);
		}

		@Override
		public int hashCode()
		{
			return rule.hashCode();
		}

		@Override
		public int compareTo(@NotNull TerminalNode o)
		{
			if (this == o)
			{
				return 0;
			}
			int fieldcmp;
			if ((fieldcmp = Util.compare(getClass().getName(), o.getClass().getName(), 1)) != 0)
			{
				return fieldcmp;
			}
			if ((fieldcmp = Util.compare(getRule(), o.getRule(), 1)) != 0)
			{
				return fieldcmp;
			}
			return 0;
		}
	}

	// Terminal entry point created for a structural rule at a parameter location, with an attached
	// label. equals and hashCode use the rule and the location.
	public static class StructuralMatchEntryPoint
			implements EntryPoint, BackEndSerializable
	{
		private final AbstractTaintStructuralRule rule;
		private final ParameterLocation ploc;
		private final PlacedLabel label;

		private StructuralMatchEntryPoint(AbstractTaintStructuralRule rule, ParameterLocation ploc, PlacedLabel label)
		{
			this.rule = rule;
			this.ploc = ploc;
			this.label = label;
		}

		@Override
		public ParameterLocation getInput()
		{
			return ploc;
		}

		@Override
		public AbstractTaintStructuralRule getRule()
		{
			return rule;
		}

		public PlacedLabel getLabel()
		{
			return label;
		}

		@Override
		public NodeType getType()
		{
			return NodeType.ENTRY;
		}

		@Override
		public int getDepth()
		{
			return 0;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if ((o == null) || (getClass() != o.getClass()))
			{
				return false;
			}

			StructuralMatchEntryPoint that = (StructuralMatchEntryPoint) o;

			if (!ploc.equals(that.ploc))
			{
				return false;
			}
			if (!rule.equals(that.rule))
			{
				return false;
			}

			return true;
		}

		@Override
		public int hashCode()
		{
			int result = rule.hashCode();
			result = 31 * result + ploc.hashCode();
			return result;
		}

		@Override
		public int compareTo(@NotNull TerminalNode o)
		{
			if (this == o)
			{
				return 0;
			}
			int cmp;
			if ((cmp = Util.compare(getClass().getName(), o.getClass().getName(), 1)) != 0)
			{
				return cmp;
			}
			// The class names already matched, so o is a StructuralMatchEntryPoint at this point.
			StructuralMatchEntryPoint mepo = (StructuralMatchEntryPoint) o;
			if ((cmp = Util.compare(rule, mepo.rule, 1)) != 0)
			{
				return cmp;
			}
			if ((cmp = Util.compare(ploc, mepo.ploc, 1)) != 0)
			{
				return cmp;
			}
			if ((cmp = Util.compare(label, mepo.label, 1)) != 0)
			{
				return cmp;
			}
			return 0;
		}
	}

	// Terminal sink for a structural rule, carrying the partial condition evaluation that gates
	// it. getSink returns null because no Sink object backs it. setRule can replace the rule after
	// construction.
	static class StructuralSinkNode
			implements SinkTerminal, BackEndSerializable
	{
		private AbstractSinkStructuralRule rule;
		private final TaintConditionEvaluator.PartialEvaluation flagCheck;

		StructuralSinkNode(AbstractSinkStructuralRule rule, TaintConditionEvaluator.PartialEvaluation flagCheck)
		{
			this.rule = rule;
			this.flagCheck = flagCheck;
		}

		@Override
		public AbstractSinkStructuralRule getRule()
		{
			return rule;
		}

		@Override
		public Sink getSink()
		{
			return null;
		}

		@Override
		public TaintConditionEvaluator.PartialEvaluation getFlagCheck()
		{
			return flagCheck;
		}

		@Override
		public NodeType getType()
		{
			return NodeType.SINK;
		}

		@Override
		public int getDepth()
		{
			return 0;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if ((o == null) || (getClass() != o.getClass()))
			{
				return false;
			}

			StructuralSinkNode that = (StructuralSinkNode) o;
			return rule.equals(that.rule);
		}

		@Override
		public int hashCode()
		{
			return rule.hashCode();
		}

		@Override
		public int compareTo(@NotNull TerminalNode o)
		{
			if (this == o)
			{
				return 0;
			}
			int cmp;
			if ((cmp = Util.compare(getClass().getName(), o.getClass().getName(), 1)) != 0)
			{
				return cmp;
			}

			StructuralSinkNode ssno = (StructuralSinkNode) o;
			if ((cmp = Util.compare(rule, ssno.rule, 1)) != 0)
			{
				return cmp;
			}
			if ((cmp = Util.compare(flagCheck, ssno.flagCheck, 1)) != 0)
			{
				return cmp;
			}
			return 0;
		}

		public void setRule(AbstractSinkStructuralRule rule)
		{
			this.rule = rule;
		}
	}

	// Sink node used for the three rule IDs chosen in makeStructuralMatchSinkLink. It adds the
	// access path to equality, hash and ordering.
	public static class MybatisAndIbatisStructuralSinkNode
			extends StructuralSinkNode
	{
		public final AccessPath accessPath;

		MybatisAndIbatisStructuralSinkNode(AbstractSinkStructuralRule rule,
		                                   TaintConditionEvaluator.PartialEvaluation flagCheck,
		                                   AccessPath accessPath)
		{
			super(rule, flagCheck);
			this.accessPath = accessPath;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if ((o == null) || (getClass() != o.getClass()))
			{
				return false;
			}

			MybatisAndIbatisStructuralSinkNode that = (MybatisAndIbatisStructuralSinkNode) o;
			if (accessPath == null && that.accessPath != null)
			{
				return false;
			}
			if (!(getRule().equals(that.getRule())))
			{
				return false;
			}
			if (!(accessPath.equals(that.accessPath)))
			{
				return false;
			}

			return true;
		}

		@Override
		public int hashCode()
		{
			return getRule().hashCode() + 31 * accessPath.hashCode();
		}

		@Override
		public int compareTo(@NotNull TerminalNode o)
		{
			if (this == o)
			{
				return 0;
			}
			int cmp;
			if ((cmp = Util.compare(getClass().getName(), o.getClass().getName(), 1)) != 0)
			{
				return cmp;
			}

			MybatisAndIbatisStructuralSinkNode ssno = (MybatisAndIbatisStructuralSinkNode) o;
			if ((cmp = Util.compare(getRule(), ssno.getRule(), 1)) != 0)
			{
				return cmp;
			}
			if ((cmp = Util.compare(getFlagCheck(), ssno.getFlagCheck(), 1)) != 0)
			{
				return cmp;
			}

			if ((cmp = Util.compare(accessPath, ssno.accessPath, 1)) != 0)
			{
				return cmp;
			}

			return 0;
		}
	}

	// Terminal link that also exposes the sink's partial condition through getConditional.
	private static final class StructuralSinkTerminalLink
			extends TerminalLink
	{
		private final TaintConditionEvaluator.PartialEvaluation condition;

		public StructuralSinkTerminalLink(StructuralSinkNode n, TaintPath subPath, TaintConditionEvaluator.PartialEvaluation condition)
		{
			super(n, subPath);
			this.condition = condition;
		}

		@Override
		public TaintConditionEvaluator.PartialEvaluation getConditional()
		{
			return condition;
		}
	}

	// Sink node wrapping exactly one link, with a depth one more than that link's depth.
	// getHashKey throws, so this node cannot be used where hash keys are required.
	private static class SingleLinkSinkNode
			implements SinkNode, BackEndSerializable
	{
		private final Link link;

		public SingleLinkSinkNode(Link link)
		{
			if (link == null)
			{
				throw new NullPointerException();
			}
			this.link = link;
		}

		@Override
		public int getDepth()
		{
			return link.getDepth() + 1;
		}

		@Override
		public Iterator<Link> iterator()
		{
			return Collections.singletonList(link).iterator();
		}

		@Override
		public LinkedNode.HashKey getHashKey()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public NodeType getType()
		{
			return NodeType.SINK;
		}

		@Override
		public String toString()
		{
			return "[SingleLinkSink " + link.toString() + "]";
		}
	}

	// Source counterpart of SingleLinkSinkNode, with the same depth rule and the same unsupported
	// getHashKey.
	private static class SingleLinkSourceNode
			implements SourceNode, BackEndSerializable
	{
		private final Link link;

		public SingleLinkSourceNode(Link link)
		{
			if (link == null)
			{
				throw new NullPointerException();
			}
			this.link = link;
		}

		@Override
		public int getDepth()
		{
			return link.getDepth() + 1;
		}

		@Override
		public Iterator<Link> iterator()
		{
			return Collections.singletonList(link).iterator();
		}

		@Override
		public LinkedNode.HashKey getHashKey()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public NodeType getType()
		{
			return NodeType.SOURCE;
		}

		@Override
		public String toString()
		{
			return "[SingleLinkSource " + link.toString() + "]";
		}
	}

	// Counts built by getProfileLimitSummary. paths is the number of functions with a non-default
	// path limit, and globals is the number of limited global profiles.
	public static class ProfileLimitSummary
	{
		public final int sinks;
		public final int sources;
		public final int passes;
		public final int chainDepths;
		public final int passthruChainDepths;
		public final int paths;
		public final int globals;

		private ProfileLimitSummary(int sinks,
		                            int sources,
		                            int passes,
		                            int chainDepths,
		                            int passthruChainDepths,
		                            int paths,
		                            int globals)
		{
			this.sinks = sinks;
			this.sources = sources;
			this.passes = passes;
			this.chainDepths = chainDepths;
			this.passthruChainDepths = passthruChainDepths;
			this.paths = paths;
			this.globals = globals;
		}
	}

	// Passthrough defined only by its sub-path. It counts as aliasing only when every node on the
	// path aliases, so an empty path counts as aliasing. Depth is the sub-path depth plus one, and
	// there is no rule.
	public static class SimplePassthroughNode
			implements PassthroughNode, BackEndSerializable
	{
		private final TaintPath subPath;
		private final boolean isAliasing;

		public SimplePassthroughNode(TaintPath subPath)
		{
			this.subPath = subPath;
			subPath.trimToSize();
			boolean als = true;
			for (TaintPathNode tpn : subPath)
			{
				if (!tpn.isAliasing())
				{
					als = false;
				}
			}
			isAliasing = als;
		}

		@Override
		public TaintFlagTransformation getFlagOps()
		{
			return subPath.getFlagOps();
		}

		@Override
		public TaintPath getSubPath()
		{
			return subPath;
		}

		@Override
		public int getDepth()
		{
			return subPath.getDepth() + 1;
		}

		@Override
		public DataflowPassthroughRule getRule()
		{
			return null;
		}

		@Override
		public float getConfidence()
		{
			return subPath.getConfidence();
		}

		@Override
		public boolean isAliasing()
		{
			return isAliasing;
		}

		@Override
		public String toString()
		{
			return "[SimplePassThrough " + subPath.toString() + "]";
		}
	}

	// Runnable that deletes each given data source in order when it runs.
	private static final class FileCleaner
			implements Runnable
	{
		private final Iterable<ReadWriteDataSource> work;

		private FileCleaner(Iterable<ReadWriteDataSource> datafiles)
		{
			work = datafiles;
		}

		@Override
		public void run()
		{
			for (ReadWriteDataSource pdf : work)
			{
				pdf.delete();
			}
		}
	}

	// Immutable bounds on access paths. Instances come only from mk and readResolve, which return
	// canonical objects, so equal limits are also the same object.
	public final static class AccessPathLimit
			implements Comparable<AccessPathLimit>, BackEndSerializable
	{
		public static AccessPathLimit mk(int maxFieldDepth, int maxIndirectionLevel, boolean allowArrayIndices)
		{
			return canonicalizer.get(new AccessPathLimit(maxFieldDepth, maxIndirectionLevel, allowArrayIndices));
		}

		public final int maxFieldDepth;
		public final int maxIndirectionLevel;
		public final boolean allowArrayIndices;

		/**
		 * fieldDepth must be 0 or more and indirection at least MIN_INDIRECTION_LEVEL, otherwise
		 * IllegalArgumentException is thrown.
		 */
		private AccessPathLimit(int maxFieldDepth, int maxIndirectionLevel, boolean allowArrayIndices)
		{
			if (maxFieldDepth < 0)
			{
				throw new IllegalArgumentException();
			}
			if (maxIndirectionLevel < TaintModel.MIN_INDIRECTION_LEVEL)
			{
				throw new IllegalArgumentException();
			}

			this.maxFieldDepth = maxFieldDepth;
			this.maxIndirectionLevel = maxIndirectionLevel;
			this.allowArrayIndices = allowArrayIndices;
		}

		/**
		 * Loosens nothing. Each call lowers whichever of field depth and indirection is larger,
		 * and drops array indices first when indirection is under 3. Starting from (5,4,true):
		 * (4,4,true), (3,4,true), (3,3,true), (2,3,true), (2,2,true), (1,2,true), (1,2,false),
		 * (1,1,false), (0,1,false). After that the result equals the input.
		 */
		public AccessPathLimit tighten()
		{
			final AccessPathLimit result;
			if (maxIndirectionLevel > maxFieldDepth)
			{
				if (maxIndirectionLevel < 3 && allowArrayIndices)
				{
					result = mk(maxFieldDepth, maxIndirectionLevel, false);
				}
				else
				{
					result = mk(maxFieldDepth, Math.max(maxIndirectionLevel - 1, 1), allowArrayIndices);
				}
			}
			else
			{
				result = mk(Math.max(maxFieldDepth - 1, 0), maxIndirectionLevel, allowArrayIndices);
			}
			assert result.compareTo(this) <= 0;
			return result;
		}

		/**
		 * Deserialized copies are swapped for the canonical instance so that reference comparisons
		 * keep working.
		 */
		private Object readResolve()
		{
			return canonicalizer.get(this);
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if ((o == null) || (getClass() != o.getClass()))
			{
				return false;
			}

			AccessPathLimit that = (AccessPathLimit) o;

			if (allowArrayIndices != that.allowArrayIndices)
			{
				return false;
			}
			if (maxFieldDepth != that.maxFieldDepth)
			{
				return false;
			}
			if (maxIndirectionLevel != that.maxIndirectionLevel)
			{
				return false;
			}

			return true;
		}

		@Override
		public int hashCode()
		{
			int result = maxFieldDepth;
			result = 31 * result + maxIndirectionLevel;
			result = 31 * result + (allowArrayIndices ? 1 : 0);
			return result;
		}

		@Override
		public String toString()
		{
			return "maxFieldDepth: " + maxFieldDepth
					+ ", maxIndirectionLevel: " + maxIndirectionLevel
					+ ", allowArrayIndices: " + allowArrayIndices;
		}

		@Override
		public int compareTo(@NotNull AccessPathLimit that)
		{
			// Field depth is compared first, then indirection, and allowing array indices ranks
			// above forbidding them. The subtraction cannot overflow, since both values are
			// non-negative.
			int result = maxFieldDepth - that.maxFieldDepth;
			if (result != 0)
			{
				return result;
			}
			result = maxIndirectionLevel - that.maxIndirectionLevel;
			if (result != 0)
			{
				return result;
			}
			if (allowArrayIndices != that.allowArrayIndices)
			{
				return allowArrayIndices ? 1 : -1;
			}
			return 0;
		}

		private static Canonicalizer<AccessPathLimit> canonicalizer = new Canonicalizer<AccessPathLimit>();
	}

	// Unchecked, so it passes through every factory method up to whoever handles infeasible paths.
	// The message is the path's string form.
	public static class InfeasiblePathException
			extends RuntimeException
	{
		private TaintPath path;

		public InfeasiblePathException(TaintPath path)
		{
			super(path.toString());
			this.path = path;
		}

		public TaintPath getPath()
		{
			return path;
		}
	}

	public static final class Limiters
	{
		public static final int MAX_CHAIN_DEPTH = 5;
		public static final int MAX_PASSTHROUGH_CHAIN_DEPTH = 4;
		public static final int MAX_FIELD_DEPTH = 4;
		public static final int MAX_REPEAT_FIELD_SELECTOR_DEPTH = 5;

		public static final int MAX_PASSTHROUGH = 32;
		public static final int MAX_SINK = 64 * 1024;
		public static final int MAX_SOURCE = 64 * 1024;
		public static final int MAX_NODES_FOR_GLOBAL = 64 * 1024;
		public static final int MAX_TAINT_DEF_FOR_VAR = 1000;
		public static final int MAX_TAINT_DEF_FOR_VAR_ABORT = 4000;
		public static final int MAX_FUN_PTRS_FOR_CALL = 30;
		public static final int MAX_INDIRECT_RESOLUTIONS_FOR_CALL = 128;

		public static final int MAX_PATHS = 5;

		public static final int MAX_SECONDARIES = 1;

		public static final int MAX_FUNCTION_VISITS = 50;

		/**
		 * The profile default is (4,3,true), one step tighter in both field depth and indirection
		 * than the analysis default of (5,4,true).
		 */
		public static final AccessPathLimit DEFAULT_PROFILE_ACCESS_PATH_LIMIT =
				AccessPathLimit.mk(Limiters.MAX_FIELD_DEPTH, 3, true);
		public static final AccessPathLimit DEFAULT_ANALYSIS_ACCESS_PATH_LIMIT =
				AccessPathLimit.mk(Limiters.MAX_FIELD_DEPTH + 1, 4, true);

		/**
		 * Returns null when the path is rejected or a global location is cut down to an empty
		 * path. It returns loc itself when nothing changed, and a new location otherwise.
		 */
		@ThreadSafe
		public static ParameterLocation checkLocation(Language context,
		                                              ParameterLocation loc,
		                                              AccessPathLimit limit,
		                                              int minFieldDepth)
		{
			AccessPath checked = checkAccessPath(context, loc.accessPath, limit, minFieldDepth);
			if (checked == null)
			{
				return null;
			}

			if ((loc.parameter == Parameter.GLOBALS) && (checked.size() == 0))
			{
				return null;
			}
			if (loc.accessPath.equals(checked))
			{
				return loc;
			}
			else
			{
				ParameterLocation result = new ParameterLocation(loc.parameter, checked);
				assert checkValidProfileLocation(result) : "Bad ParameterLocation: " + result.toString();
				return result;
			}
		}

		@ThreadSafe
		private static boolean checkValidProfileLocation(ParameterLocation pl)
		{
			// A global location is invalid when its path is empty, or when it holds nothing but a
			// leading dereference.
			if ((pl.parameter == Parameter.GLOBALS)
					&& ((pl.accessPath.getHead() != AccessPath.DEREFERENCE) ?
					(pl.accessPath.size() <= 0) : (pl.accessPath.size() <= 1)))
			{
				return false;
			}
			return true;
		}

		/**
		 * Returns null for paths with a repeated field selector. Otherwise it trims trailing
		 * selectors until at most max(limit.maxFieldDepth, minFieldDepth) fields remain, then
		 * strips indirection to the limit. Example: with limit depth 4 and minFieldDepth 6, a
		 * seven-field path is cut to six fields.
		 */
		@ThreadSafe
		public static AccessPath checkAccessPath(Language context,
		                                         AccessPath path,
		                                         AccessPathLimit limit,
		                                         int minFieldDepth)
		{
			if (path.hasRepeatedFieldSelector())
			{
				return null;
			}

			// Captured before trimming, because trimming can remove or expose a trailing
			// dereference.
			boolean endsInDeref = (path != AccessPath.IDENTITY) && (path.getTail() == AccessPath.DEREFERENCE);
			final int mdf = Math.max(limit.maxFieldDepth, minFieldDepth);
			while (path.getFieldCount() > mdf)
			{
				path = path.chopTail();
			}
			path = AccessPath.stripIndirection(path, limit.maxIndirectionLevel, limit.allowArrayIndices);

			// For languages without multiple indirection, the trailing dereference is made to
			// match the original: removed if the original had none, added back if it had one.
			if (!context.isMultipleIndirectionAllowed())
			{
				if (!endsInDeref)
				{
					while ((path != AccessPath.IDENTITY) && (path.getTail() == AccessPath.DEREFERENCE))
					{
						path = path.chopTail();
					}
				}
				else if ((path == AccessPath.IDENTITY) || (path.getTail() != AccessPath.DEREFERENCE))
				{
					path = path.compose(AccessPath.DEREFERENCE);
				}
			}

			return path;
		}

		@ThreadSafe
		public static boolean checkFollowEdge(CallTarget callTarget)
		{
			final boolean go;
			if (callTarget instanceof FunPointerCallTarget)
			{
				go = callTarget.getFamilySize() < Limiters.MAX_FUN_PTRS_FOR_CALL;
			}
			else
			{
				go = callTarget.getFamilyIndex() < Limiters.MAX_INDIRECT_RESOLUTIONS_FOR_CALL;
			}
			if (!go)
			{
				String callType = callTarget.getCallGraphEdge().getCallTypeString();
				if (WARNED_INDIRECT_LIMIT.add(callType))
				{
					MessageManager.verbose(1457, new Object[]{callType});
				}
			}
			return go;
		}
	}
}
