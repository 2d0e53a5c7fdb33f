/*
 * Collects every rule loaded for a scan and sorts each one into a per-kind collection through
 * addRule. It also keeps loosely typed side tables in dataMap and the rule-set and category
 * bookkeeping that links rule sets to BugInfo descriptions. Function rules are matched lazily: the
 * public getRulesFor... methods go through one private lookup that first checks three concurrent
 * caches keyed by FunMeta, and otherwise scans functionRules and stores the sorted result. The
 * caches are dropped when a function rule is added, when a function changes, and when the
 * dispatcher fires ANALYSIS_SCANNED. Setup fills ruleSetPartList, idAndbugInfosMap and the check
 * settings, then calls buildRuleSetMap, then buildRuleSetNameAndSafeFunctionIdentifierListMap,
 * because each build step consumes its input list and sets it to null.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.common.EngineMode;
import cn.com.solbevel.java.results.BugInfo;
import cn.com.solbevel.java.rules.structural.CleanseFunctionRule;
import cn.com.solbevel.java.rules.structural.CleanseStructuralRule;
import cn.com.solbevel.java.rules.structural.EntrypointStructuralRule;
import cn.com.solbevel.java.rules.structural.LambdaCallStructuralRule;
import cn.com.solbevel.java.rules.structural.SinkFunctionStructuralRule;
import cn.com.solbevel.java.rules.structural.SinkStructuralRule;
import cn.com.solbevel.java.rules.structural.SourceFunctionStructuralRule;
import cn.com.solbevel.java.rules.structural.SourceStructuralRule;
import cn.com.solbevel.java.rules.structural.TransferFunctionStructuralRule;
import cn.com.solbevel.java.rules.structural.TransferStructuralRule;
import cn.com.solbevel.java.rules.structural.WriteStructuralRule;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.java.util.ProjectUtil;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.backend.AnalysisStatusDispatcher;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.UnknownFunMeta;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.scan.util.collections.IdentityHashSet;
import cn.com.solbevel.scan.util.collections.ThreadSafe;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * As a dispatcher listener it reacts only to ANALYSIS_SCANNED. It is Serializable, so every field
 * it holds, including the comparator inside functionRules, must be serializable too.
 */
public class RuleSet implements AnalysisStatusDispatcher.Listener,Serializable{
	

	/**
	 * Maps a rule-set name to the safe-function identifiers whose category belongs to that set. It
	 * stays empty until buildRuleSetNameAndSafeFunctionIdentifierListMap runs.
	 */
	private Map<String, List<Identifier>> ruleSetNameAndSafeFunctionIdentifierListMap = new HashMap<>();
	public Map<String, List<Identifier>> getRuleSetNameAndSafeFunctionIdentifierListMap() {
		return ruleSetNameAndSafeFunctionIdentifierListMap;
	}
	
	/**
	 * 构建完规则集map后才能调用
	 */
	public void buildRuleSetNameAndSafeFunctionIdentifierListMap(){
		// Each pending (categoryId, identifier) pair fans out to every rule-set name recorded for
		// that category by storeNameAndCategoryIds. For example, the pair ("C1", id) with the
		// category map {C1: [a, b]} appends id to the lists of both a and b.
		for (Pair<String, Identifier> pair : safeFunctionIdentifiers) {
			String categoryId = pair.getLeft();
			Identifier identifier = pair.getRight();
			List<String> tmpRuleSetNames = ruleSetCategoryIdAndNameMap.get(categoryId);
			if(tmpRuleSetNames == null)	//未被包含在内
				continue;
			for (String tmpRuleSetName:tmpRuleSetNames) {
				List<Identifier> safeFunctionIdentifierList = ruleSetNameAndSafeFunctionIdentifierListMap.get(tmpRuleSetName);
				// Lists are created the first time a rule-set name is seen, so names that never
				// receive an identifier have no entry and get returns null for them.
				if(safeFunctionIdentifierList == null){
					safeFunctionIdentifierList = new ArrayList<>();
					ruleSetNameAndSafeFunctionIdentifierListMap.put(tmpRuleSetName, safeFunctionIdentifierList);
				}
				safeFunctionIdentifierList.add(identifier);
			}
		}
		// The pending list is released once it has been distributed, so every
		// addSafeFunctionIdentifier call must come before this method, and the method can run only
		// once.
		safeFunctionIdentifiers=null;
	}
	
	/**
	 * Holds (categoryId, identifier) pairs in insertion order until the build method above
	 * distributes them by rule set.
	 */
	private List<Pair<String, Identifier>> safeFunctionIdentifiers = new ArrayList<>();
	public void addSafeFunctionIdentifier(String categoryId,Identifier identifier){
		safeFunctionIdentifiers.add(Pair.of(categoryId, identifier));
	}
	
	public List<String> getJslList(){
		return (List<String>)dataMap.get("jsl");
	}
	
	/**
	 * Side tables keyed by fixed strings. Each getter below casts its entry without a check, so an
	 * absent key returns null, and an entry of another shape fails only where the caller uses its
	 * elements.
	 */
	private Map<String, Object> dataMap = new HashMap<>();
	public Map<String, Object> getDataMap() {
		return dataMap;
	}
	@SuppressWarnings("unchecked")
	public List<String> getAndroidPrivilegePerms() {
		return (List<String>)dataMap.get("androidPrivilegePerms");
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getAndroidStandardReceiverActions() {
		return (List<String>)dataMap.get("androidStandardReceiverActions");
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getAndroidStandardActivityActions() {
		return (List<String>)dataMap.get("androidStandardActivityActions");
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getAndroidProtectedActions() {
		return (List<String>)dataMap.get("androidProtectedActions");
	}
	 
	@SuppressWarnings("unchecked")
	public Map<String, List<String>> getAndroidOptionalPermissionsMap() {
		return (Map<String, List<String>>)dataMap.get("androidOptionalPermissionsMap");
	}
	
	
	@SuppressWarnings("unchecked")
	public Map<String, List<String>> getAndroidMapOrSimple() {
		return (Map<String, List<String>>)dataMap.get("androidMapOrSimple");
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getAndroidCallbacks() {
		return (List<String>)dataMap.get("androidCallbacks");
	}
	
	private Map<String, String> androidMapApf = new HashMap<>();
	@SuppressWarnings("unchecked")
	public Map<String, List<String>> getAndroidMapApf() {
		return (Map<String, List<String>>)dataMap.get("androidMapApf");
	}
	
	public void setAndroidMapApf(Map<String, String> androidMapApf) {
		this.androidMapApf = androidMapApf;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, List<Map<String, Object>>> getAndroidMapApfOrs() {
		return (Map<String, List<Map<String, Object>>>)dataMap.get("androidMapApfOrs");
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, List<String>> getAndroidMapOrOver() {
		return (Map<String, List<String>>)dataMap.get("androidMapOrOver");
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getContentProviderWrite() {
		return (List<String>)dataMap.get("contentProviderWrite");
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getContentProviderRead() {
		return (List<String>)dataMap.get("contentProviderRead");
	}
	
	@SuppressWarnings("unchecked")
	public List<List<String>> getContentUriWrite() {
		return (List<List<String>>)dataMap.get("contentUriWrite");
	}
	
	@SuppressWarnings("unchecked")
	public List<List<String>> getContentUriRead() {
		return (List<List<String>>)dataMap.get("contentUriRead");
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getIntentsendingactivitys() {
		return (List<String>)dataMap.get("intentsendingactivitys");
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getIntentsendingservices() {
		return (List<String>)dataMap.get("intentsendingservices");
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getIntentsendingbroadcasts() {
		return (List<String>)dataMap.get("intentsendingbroadcasts");
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getIntentreceivingactions() {
		return (List<String>)dataMap.get("intentreceivingactions");
	}
	/**
	 * Keyed by rule id, so a later InternalRule with the same id replaces the earlier one.
	 */
	private Map<String, InternalRule> internalRules;
	/**
	 * Sorted by SKYRuleComparator. Each value is the identifier that decides which functions the
	 * key rule applies to.
	 */
	private SortedMap<SKYRule, Identifier> functionRules;
	private List<StructuralRule> structuralRules;
	private List<StringMatchRule> stringMatchRules;
	private List<MapRule> mapRules;
	private List<ListRule> listRules;
	private List<GlobalFieldRule> globalFieldRules;
	private List<GlobalClassRule> globalClassRules;
	/**
	 * getRuleById reads this map and getRuleCount counts it; addRule does not write to it.
	 */
	protected Map<String, SKYRule> rulesById;
	/**
	 * Identifiers checked in insertion order by isCovered.
	 */
	private List<Identifier> coverage;
	public InternalRule getInternalRule(String internalRuleID) {
		return internalRules.get(internalRuleID);
	}
	public SortedMap<SKYRule, Identifier> getFunctionRules() {
		return functionRules;
	}
	public Map<String, SKYRule> getIdAndrRuleMap(){
		return rulesById;
	}
	private List<String> checkCategoryIds =  new ArrayList<>();
	/**
	 * When true, buildRuleSetMap keeps category ids from every engine mode that appears in
	 * checkCategoryIds. When false it keeps only the id for the project's current engine mode.
	 */
	private boolean checkModel = false;
	public boolean isCheckModel() {
		return checkModel;
	}
	public List<String> getCheckCategoryIds() {
		return checkCategoryIds;
	}
	public void setCheckModel(boolean checkModel) {
		this.checkModel = checkModel;
	}
	
	/**
	 * Replaced as a whole by the setter, so callers holding the old map keep seeing the old
	 * contents.
	 */
	private Map<String, ControlflowActionPrototype> controlflowActionPrototypes = new HashMap<>();
	public Map<String, ControlflowActionPrototype> getControlflowActionPrototypes() {
	    return controlflowActionPrototypes;
	}
	public void setControlflowActionPrototypes(Map<String, ControlflowActionPrototype> controlflowActionPrototypes) {
	    this.controlflowActionPrototypes = controlflowActionPrototypes;
	}
	
    private List<StatefulRule> statefulRules;
    
    private List<ConfigRule> configRules;


    public List<StatefulRule> getAllStatefulRules(){
        return this.statefulRules;
    }
    
    public List<ConfigRule> getAllConfigRules(){
        return this.configRules;
    }

    private List<EntrypointStructuralRule> entrypointStructuralRules;
    private List<TransferStructuralRule> transferStructuralRules;
    private List<TransferFunctionStructuralRule> transferFunctionStructuralRules;
    private List<CleanseStructuralRule> cleanseStructuralRules;
    private List<CleanseFunctionRule> cleanseFunctionRules;
    private List<SourceStructuralRule> sourceStructuralRules;
    private List<SourceFunctionStructuralRule> sourceFunctionStructuralRules;
    private List<WriteStructuralRule> writeStructuralRules;
    private List<SinkStructuralRule> sinkStructuralRules;
    private List<SinkFunctionStructuralRule> sinkFunctionStructuralRules;
    private List<LambdaCallStructuralRule> lambdaCallStructuralRules;

    /**
     * Unfiltered rule list for each function. The cached list objects are the same ones handed
     * back to callers.
     */
    private ConcurrentMap<FunMeta, List<SKYRule>> funRuleCache;
    /**
     * Per function, one list for each filter class that has been queried.
     */
    private ConcurrentMap<FunMeta, ConcurrentMap<Class<? extends SKYRule>, List<SKYRule>>> funRuleCacheByType;
    /**
     * NonReturningMethodRule-only results for each function. It is filled either by a direct
     * lookup or by deriving from the other two caches.
     */
    private ConcurrentMap<FunMeta, List<SKYRule>> funRuleCacheNonReturning;
    
    public RuleSet()
    {
    	this.configRules = new ArrayList<>();
        this.statefulRules = new ArrayList<>();
        // The comparator orders function rules by rule id, so the scan in the private lookup, and
        // therefore its results, follow id order.
        this.functionRules = new TreeMap<SKYRule, Identifier>(new SKYRuleComparator());
        this.mapRules = new ArrayList<>();
        this.listRules = new ArrayList<>();
        this.globalFieldRules = new ArrayList<>();
        this.globalClassRules = new ArrayList<>();
        this.structuralRules = new ArrayList<>();
        this.stringMatchRules = new ArrayList<>();
        this.rulesById = new HashMap<>();
        this.coverage = new ArrayList<>();
        this.funRuleCache = new ConcurrentHashMap<>();
        this.funRuleCacheByType = new ConcurrentHashMap<>();
        this.funRuleCacheNonReturning = new ConcurrentHashMap<>();
        this.internalRules = new HashMap<>();
        
        this.entrypointStructuralRules = new ArrayList<>();
        this.transferStructuralRules = new ArrayList<>();
        this.transferFunctionStructuralRules = new ArrayList<>();
        this.cleanseStructuralRules = new ArrayList<>();
        this.cleanseFunctionRules = new ArrayList<>();
        this.sourceStructuralRules = new ArrayList<>();
        this.sourceFunctionStructuralRules = new ArrayList<>();
        this.sinkStructuralRules = new ArrayList<>();
        this.sinkFunctionStructuralRules = new ArrayList<>();
        this.writeStructuralRules = new ArrayList<>();
        this.lambdaCallStructuralRules = new ArrayList<>();
    }
    
    /**
     * Drops the unfiltered and per-type entries for one function so its next lookup rescans
     * functionRules. The entry in funRuleCacheNonReturning is left in place.
     */
    public void notifyFunctionChange(FunMeta fm) {
        funRuleCache.remove(fm);
        funRuleCacheByType.remove(fm);
    }

    /**
     * Every cached list was computed from functionRules, so all three caches must be emptied
     * whenever that map or the matching outcome changes.
     */
    public void clearAllCaches() {
        funRuleCache.clear();
        funRuleCacheByType.clear();
        funRuleCacheNonReturning.clear();
    }
    

    @Override
    public void eventFired(AnalysisStatusDispatcher.Event event) {
        // Other events are ignored. A finished scan invalidates matches that were computed against
        // the previous function metadata.
        if (event == AnalysisStatusDispatcher.Event.ANALYSIS_SCANNED) {
            clearAllCaches();
        }
    }


    /**
     * Counts rulesById, not the sum of the per-kind lists filled by addRule.
     */
    public int getRuleCount() {
        return this.rulesById.size();
    }


    public List<EntrypointStructuralRule> getEntrypointStructuralRules() { return this.entrypointStructuralRules;}

    public List<TransferStructuralRule> getTransferStructuralRules() {return this.transferStructuralRules;}

    public List<TransferFunctionStructuralRule> getTransferFunctionStructuralRules() {return this.transferFunctionStructuralRules;}

    public List<CleanseStructuralRule> getCleanseStructuralRules() { return this.cleanseStructuralRules;}

    public List<CleanseFunctionRule> getCleanseFunctionRules() { return this.cleanseFunctionRules;}

    public List<SourceStructuralRule> getSourceStructuralRules() {return this.sourceStructuralRules;}

    public List<SourceFunctionStructuralRule> getSourceFunctionStructuralRules() {return this.sourceFunctionStructuralRules;}

    public List<WriteStructuralRule> getWriteStructuralRules() {return this.writeStructuralRules;}

    public List<SinkStructuralRule> getSinkStructuralRules() { return this.sinkStructuralRules;}

    public List<SinkFunctionStructuralRule> getSinkFunctionStructuralRules() { return this.sinkFunctionStructuralRules;}
    
    public List<LambdaCallStructuralRule> getLambdaCallStructuralRules() { return this.lambdaCallStructuralRules;}

    public void addRule(SKYRule rule) {

        // The first matching instanceof wins. A rule that is an instance of several of these types
        // is stored only in the earliest branch's collection, so reordering the branches changes
        // where such rules land.
        if(rule instanceof FunctionRule) {

            FunctionRule fr = (FunctionRule) rule;
            this.functionRules.put(fr, fr.getMethodIdentifier());
            // New function rule changes results of some already cached queries.
            this.clearAllCaches();

        } else if(rule instanceof StringMatchRule) {

            this.stringMatchRules.add((StringMatchRule)rule);

        } else if(rule instanceof StructuralRule) {

            this.structuralRules.add((StructuralRule)rule);
        } else if(rule instanceof MapRule) {

            this.mapRules.add((MapRule) rule);
        } else if(rule instanceof ListRule) {
            this.listRules.add((ListRule) rule);
        } else if(rule instanceof GlobalFieldRule) {
            this.globalFieldRules.add((GlobalFieldRule) rule);
        } else if(rule instanceof GlobalClassRule) {
            this.globalClassRules.add((GlobalClassRule)rule);
        } else if(rule instanceof StatefulRule) {
            this.statefulRules.add((StatefulRule)rule);
        } else if (rule instanceof ConfigRule) {
        	this.configRules.add((ConfigRule)rule);
        } else if(rule instanceof EntrypointStructuralRule) {
            this.entrypointStructuralRules.add((EntrypointStructuralRule)rule);        
        } else if(rule instanceof TransferStructuralRule) {
            this.transferStructuralRules.add((TransferStructuralRule)rule);
        } else if(rule instanceof TransferFunctionStructuralRule) {
            this.transferFunctionStructuralRules.add((TransferFunctionStructuralRule)rule);
        } else if (rule instanceof CleanseStructuralRule) {
            this.cleanseStructuralRules.add((CleanseStructuralRule)rule);
        } else if (rule instanceof CleanseFunctionRule) {
            this.cleanseFunctionRules.add((CleanseFunctionRule)rule);
        } else if(rule instanceof SourceStructuralRule) {
            this.sourceStructuralRules.add((SourceStructuralRule)rule);
        } else if(rule instanceof SourceFunctionStructuralRule) {
            this.sourceFunctionStructuralRules.add((SourceFunctionStructuralRule)rule);
        } else if(rule instanceof WriteStructuralRule) {
            this.writeStructuralRules.add((WriteStructuralRule)rule);
        } else if (rule instanceof SinkStructuralRule) {
            this.sinkStructuralRules.add((SinkStructuralRule)rule);
        } else if (rule instanceof SinkFunctionStructuralRule) {
            this.sinkFunctionStructuralRules.add((SinkFunctionStructuralRule)rule);
        } else if(rule instanceof InternalRule) {
            InternalRule internalRule = ((InternalRule) rule);
            internalRules.put(internalRule.getRuleID(), internalRule);
        } else if (rule instanceof LambdaCallStructuralRule){
        	this.lambdaCallStructuralRules.add((LambdaCallStructuralRule)rule);
        } else if(rule instanceof ObsoleteRule) {
        	// Obsolete rule. Ignore.
        } else {
        	// Unknown rule types are logged by id and dropped rather than thrown, so loading
        	// continues.
        	LoggerUtil.getLogger().error("错误的规则类型:" + rule.getRuleID());
        }
    }
    
    public void addCoverageIdentifier(Identifier i) {
        this.coverage.add(i);
    }

    public void addCoverageIdentifiers(Collection<? extends Identifier> c) {
        this.coverage.addAll(c);
    }

    public List<StringMatchRule> getAllStringMatchRules() {
        return this.stringMatchRules;
    }


    /**
     * Filters the shared unfiltered list per call, so the result is a fresh list that is never
     * cached itself. A null function yields an immutable empty list.
     */
    @NotNull
    @ThreadSafe
    public List<SKYRule> getDataflowRulesForFunction(FunMeta function) {
        if(function == null)
            return Collections.emptyList();

        return getRulesForFunction(function).stream().filter(SKYRule::isDataflowRule).collect(Collectors.toList());
    }


    public List<StructuralRule> getAllStructuralRules()
    {
        return this.structuralRules;
    }

    public List<SemanticRule> getSemanticRulesForFunction(FunMeta function)
    {
        // A new LinkedList is returned on every call, even for a null function, so callers may
        // modify it without touching the cache.
        LinkedList<SemanticRule> result = new LinkedList<SemanticRule>();
        if(function == null)
            return result;

        // The filtered lookup already limits the list to SemanticRule subclasses. The instanceof
        // check below only narrows the element type for the result.
        List<SKYRule> all = getRulesForFunction(function, SemanticRule.class);
        for(SKYRule rule : all)
            if(rule instanceof SemanticRule)
                result.add((SemanticRule)rule);
        return result;
    }

    public SKYRule getRuleById(String id) {
        return rulesById.get(id);
    }


    public List<MapRule> getAllMapRules() {
        return this.mapRules;
    }

    public List<ListRule> getAllListRules() {
        return this.listRules;
    }

    public List<GlobalFieldRule> getAllGlobalFieldRules() {
        return this.globalFieldRules;
    }

    public List<GlobalClassRule> getAllGlobalClassRules() {
        return this.globalClassRules;
    }

    public List<SKYRule> getRulesForFunCall(IRFunCall funCall, Class<? extends SKYRule> filterClass) {
        // Resolves the call through the call graph and maps each CallTarget to its FunMeta, in the
        // order the builder returns them.
        List<FunMeta> resolutions = convert(BackEnd.getInstance().getCallGraphBuilder().getAllTargetsForCall(funCall), CallTarget::getTarget);

        // With one target, the cached list for that function is returned directly and must not be
        // mutated.
        if (resolutions.size() == 1) {
            return getRulesForFunction(resolutions.get(0), filterClass);
        } else {
            // With several targets, rules are merged in first-seen order and duplicates are
            // removed by equals. For example, targets A [r1, r2] and B [r2, r3] give [r1, r2, r3].
            // Zero targets give an empty list.
            Set<SKYRule> rules = new LinkedHashSet<>();
            for (FunMeta resolved : resolutions) {
                rules.addAll(getRulesForFunction(resolved, filterClass));
            }
            return new ArrayList<>(rules);
        }
    }

    /**
     * Maps each element through converter into a new list of the same length and order.
     */
    private <R,I> List<R> convert(List<I> input, Function<I, R> converter) {
        List<R> out = Lists.newArrayList();
        for (I element : input) {
            out.add(converter.apply(element));
        }
        return out;
    }

    /**
     * Gets rules for a function that are (or are subclass of) filterClass. If filterClass is null, then it returns
     * all rules.
     */
    @NotNull
    @ThreadSafe
    public List<SKYRule> getRulesForFunction(FunMeta function, Class<? extends SKYRule> filterClass)
    {
        // The returned list may be the cache's own instance and is shared between callers and
        // threads, so it must be treated as read-only.
        return getRulesForFunction(function, false, filterClass);
    }

    @NotNull
    @ThreadSafe
    public List<SKYRule> getRulesForFunction(FunMeta function)
    {
        return getRulesForFunction(function, false, null);
    }


    public List<SKYRule> getNonreturningRulesForFunction(FunMeta function, Class<? extends SKYRule> filterClass)
    {
        // Only NonReturningMethodRule instances are returned, and results are cached separately
        // from the other two caches.
        return getRulesForFunction(function, true, filterClass);
    }

    /**
     * Returns null on a miss, which is distinct from an empty list, because empty results are
     * cached too. Only the private lookup decides to compute on null.
     */
    private List<SKYRule> funCacheRead(FunMeta function, boolean nonreturningOnly, Class<? extends SKYRule> filterClass) {

        // nonreturning rules are their own special case
        if(nonreturningOnly) {
            if(this.funRuleCacheNonReturning.containsKey(function))
                return this.funRuleCacheNonReturning.get(function);
            // try to recover from other caches
            List<SKYRule> nonRetList = funCacheRead(function, false, NonReturningMethodRule.class);
            if(nonRetList != null) {
                // if we found the results for "only non returning" in the filtered cache, cache them
                List<SKYRule> result = new ArrayList<>(nonRetList.size());
                result.addAll(nonRetList);
                funCacheStore(function, true, null, result);
                return result;
            }

            if(this.funRuleCache.containsKey(function)) {
                // if we found results for "everything" in the nonfiltered list, convert them and cache
                List<SKYRule> result = new ArrayList<>();
                for(SKYRule unfilteredRule : this.funRuleCache.get(function)) {
                    if(unfilteredRule instanceof NonReturningMethodRule)
                        result.add(unfilteredRule);
                }
                funCacheStore(function, true, null, result);
                return result;
            }

            return null;
        }

        // An unfiltered query can be answered only from funRuleCache.
        if(filterClass == null) {
            if(this.funRuleCache.containsKey(function))
                return this.funRuleCache.get(function);
        }
        else {
            // this is a filtered query
            if(this.funRuleCacheByType.containsKey(function)) {
                Map<Class<? extends SKYRule>, List<SKYRule>> typeMap;
                typeMap = this.funRuleCacheByType.get(function);
                if(typeMap.containsKey(filterClass))
                    return typeMap.get(filterClass);
            }

            // cache miss; maybe the non-filtered version is already present
            if(this.funRuleCache.containsKey(function)) {
                // filter manually, then, and cache the result
                List<SKYRule> filteredResult = filtered(this.funRuleCache.get(function), filterClass);
                funCacheStore(function, false, filterClass, filteredResult);
                return filteredResult;
            }
        }

        return null;
    }

    /**
     * Picks the target cache by the same rules funCacheRead uses to look there, so a stored list
     * is found by the matching read.
     */
    private void funCacheStore(FunMeta function, boolean nonreturningOnly, Class<? extends SKYRule> filterClass, List<SKYRule> value) {
        if(nonreturningOnly)
            this.funRuleCacheNonReturning.put(function, value);
        else if(filterClass == null)
            this.funRuleCache.put(function, value);
        else {
            // computeIfAbsent creates the inner map atomically, so concurrent stores for different
            // filter classes of one function do not replace each other's inner map.
            Map<Class<? extends SKYRule>, List<SKYRule>> typeMap = this.funRuleCacheByType.computeIfAbsent(function, key -> new ConcurrentHashMap<>());
            typeMap.put(filterClass, value);
        }
    }

    /**
     * With a null filter the input list itself is returned, not a copy. Otherwise a new trimmed
     * list holds the rules whose runtime class is filterClass or one of its subclasses.
     */
    private static List<SKYRule> filtered(List<SKYRule> in, Class<? extends SKYRule> filterClass) {
        if(filterClass == null)
            return in;
        ArrayList<SKYRule> filteredList = new ArrayList<>();
        for(SKYRule rule : in) {
            if(filterClass.isAssignableFrom(rule.getClass()))
                filteredList.add(rule);
        }
        filteredList.trimToSize();
        return filteredList;
    }

    /**
     * Adds matches into a caller-supplied set; the public path passes a TreeSet, so order and
     * de-duplication come from SKYRuleComparator. The visited set is identity based and makes a
     * repeated function a no-op.
     */
    private void getRulesForFunction(FunMeta function, Set<? super SKYRule> result, IdentityHashSet<FunMeta> visited,
                                     boolean nonreturningOnly,
                                     Class<? extends SKYRule> filterClass)
    {
        if(!visited.add(function)) {
            return;
        }

        // A cache hit is merged without rescanning.
        List<SKYRule> cached = funCacheRead(function, nonreturningOnly, filterClass);
        if(cached != null) {
            result.addAll(cached);
            return;
        }

        // On a miss, every function rule is examined, so the cost grows with the number of
        // function rules.
        for(Map.Entry<SKYRule, Identifier> entry : functionRules.entrySet()) {
            SKYRule rule = entry.getKey();
            Identifier identifier = entry.getValue();
            Boolean matches = null;

            if(nonreturningOnly && !(rule instanceof NonReturningMethodRule))
                continue;

            if(filterClass != null && !filterClass.isAssignableFrom(rule.getClass()))
                continue;

            // identifier.matches is evaluated only after the cheap type filters have passed.
            if(matches == null)
                matches = identifier.matches(function);

            if(!matches)
                continue;

            result.add(rule);
        }


    }

    @NotNull
    @ThreadSafe
    private List<SKYRule> getRulesForFunction(FunMeta function,
                                              boolean nonreturningOnly,
                                              Class<? extends SKYRule> filterClass)
    {
        // Null and unknown functions get an immutable empty list that is not cached.
        if(function == null || function instanceof UnknownFunMeta)
            return Collections.emptyList();

        List<SKYRule> result;

        // Check the cache.
        result = funCacheRead(function, nonreturningOnly, filterClass);
        if(result != null)
            return result;

        // try-with-resources closes the timer handle even if matching throws.
        try(Timer.Handle ignored = Timer.push("RuleSet.getRulesForFunction")) {
            // sorted by rule id, without duplicates
            Set<SKYRule> rulesForFunction = new TreeSet<>(new SKYRuleComparator());

            getRulesForFunction(function, rulesForFunction, new IdentityHashSet<>(), nonreturningOnly,
                                filterClass);

            // Copies the sorted set into a list so the cached value keeps id order and supports
            // indexed access.
            result = new ArrayList<SKYRule>(rulesForFunction);

            // If two threads miss at the same time, each scans, and the later put replaces the
            // earlier list.
            funCacheStore(function, nonreturningOnly, filterClass, result);

            return result;
        }
    }

    /**
     * Returns true on the first coverage identifier that matches, and false when coverage is
     * empty.
     */
    public boolean isCovered(FunMeta func) {
        for(Identifier id : coverage) {
            if(id.matches(func))
                return true;
        }

        return false;
    }


    public List<NullPtrRule> getNullPointerRulesForFunction(FunMeta function)
    {

        // As with semantic rules, a new mutable LinkedList is returned on every call, filled from
        // the NullPtrRule-filtered lookup.
        LinkedList<NullPtrRule> result = new LinkedList<NullPtrRule>();


        if(function == null)
            return result;

        List<SKYRule> all = getRulesForFunction(function, NullPtrRule.class);


        for(SKYRule rule : all)
            if(rule instanceof NullPtrRule)
                result.add((NullPtrRule)rule);

        return result;
    }
    

    /**
     * Maps a category id to its BugInfo. buildRuleSetMap uses it to drop category ids that have no
     * description.
     */
    private Map<String, BugInfo> idAndbugInfosMap = new HashMap<>();
    public Map<String, BugInfo> getIdAndbugInfosMap() {
		return idAndbugInfosMap;
	}
    
    /**
     * Consumed by buildRuleSetMap and set to null there, so the getter returns null afterwards.
     */
    private List<RuleSetPart> ruleSetPartList = new ArrayList<>();
	public List<RuleSetPart> getRuleSetPartList() {
		return ruleSetPartList;
	}
	
    /**
     * Maps a rule-set name to its category ids. storeNameAndCategoryIds fills it together with the
     * reverse map below.
     */
    private Map<String, List<String>> ruleSetNameAndCategoryIdsMap = new HashMap<>();
    public Map<String, List<String>> getRuleSetNameAndCategoryIdsMap() {
    	return ruleSetNameAndCategoryIdsMap;
    }
    
    /**
     * Maps a category id to every rule-set name stored for it.
     * buildRuleSetNameAndSafeFunctionIdentifierListMap reads it to fan out safe functions.
     */
    private Map<String, List<String>> ruleSetCategoryIdAndNameMap = new HashMap<>();
    public Map<String, List<String>> getRuleSetCategoryIdAndNameMap() {
		return ruleSetCategoryIdAndNameMap;
	}
    
	public BugInfo getBugInfoByRuleSetName(String ruleSetName) {
		// Only the first category id is used. A set that mixes several standards reports the
		// description of the first one.
		List<String> categoryIds = ruleSetNameAndCategoryIdsMap.get(ruleSetName);
		if(categoryIds == null || categoryIds.size() == 0){
			LoggerUtil.getLogger().error(ruleSetName + ":对应的分类id不存在");
			return null;
		}
		String categoryId = categoryIds.get(0);
		BugInfo bugInfo = idAndbugInfosMap.get(categoryId);
		if(bugInfo == null)
			LoggerUtil.getLogger().error(categoryId + ":对应的知识库描述不存在");
		return bugInfo;
	}
	
	/**
	 * Logs and returns null when the id has no description, so callers must handle null.
	 */
	public BugInfo getBugInfoByCategoryId(String categoryId) {
		BugInfo bugInfo = idAndbugInfosMap.get(categoryId);
		if(bugInfo == null)
			LoggerUtil.getLogger().error(categoryId + ":对应的知识库描述不存在");
		return bugInfo;
	}

	
	/**
	 * 构建规则集名称与分类Id的map
	 */
	public void buildRuleSetMap() {
		List<RuleSetPart> ruleSetPartList = getRuleSetPartList();
		Map<String, BugInfo> idAndbugInfosMap = getIdAndbugInfosMap();
		// A BugInfo under this fixed id is added before any filtering, so that id always passes
		// the description checks below.
		idAndbugInfosMap.put("02000000060000", new BugInfo("02000000060000"));
		List<String> checkCategoryIds = getCheckCategoryIds();
		if(isCheckModel()){
			LoggerUtil.getLogger().info("模板中的分类ids:" + checkCategoryIds.toString());
		}
		List<String> categoryIds = null;
		for (RuleSetPart ruleSetPart : ruleSetPartList) {
			String name = ruleSetPart.getName();
			Map<EngineMode, String> modeAndCategoryIdMap = ruleSetPart.getModeAndCategoryIdMap();
			categoryIds = null;
			// The part named internal_rule takes the ids of all its modes, without template or
			// description checks. An empty mode map leaves it out.
			if("internal_rule".equals(name)){
				if(modeAndCategoryIdMap.size() >0 ) {
					categoryIds = new ArrayList<>(modeAndCategoryIdMap.values());
				}
			}else if(isCheckModel()){
				// Template mode example: a part {M1: "A", M2: "B"} with check list ["A", "B"] and
				// a description for A only gives ["A"].
				for (EngineMode engineMode : EngineMode.values()) {
					String categoryId = modeAndCategoryIdMap.get(engineMode);
					if(categoryId == null)  //此模式下无分类id
						continue;
					if(!checkCategoryIds.contains(categoryId))	//模板中无此分类
						continue;
					if(!idAndbugInfosMap.containsKey(categoryId)) //知识库描述中无此id
						continue;
					if(categoryIds == null){
						categoryIds = new ArrayList<>(1);
					}
					categoryIds.add(categoryId);
				}
			}else{
				// Normal mode keeps at most one id: the one for the project's engine mode, and
				// only if it has a description.
				EngineMode engineMode = ProjectUtil.getProject().getEngineMode();
				String categoryId = modeAndCategoryIdMap.get(engineMode);
				if(categoryId == null)  //此模式下无分类id
					continue;
				if(!idAndbugInfosMap.containsKey(categoryId)) //知识库描述中无此id
					continue;
				if(categoryIds == null){
					categoryIds = new ArrayList<>(1);
				}
				categoryIds.add(categoryId);
			}
			// Parts left without any id get no entry in either map.
			if(categoryIds == null)
				continue;
			storeNameAndCategoryIds(name, categoryIds);
		}
		if(isCheckModel()){//如果是模板模式,需要提取所有的自定义分类
			List<String> allCategoryIds = new ArrayList<>(checkCategoryIds);
			// Keeps only check-list ids that no rule-set part has claimed.
			allCategoryIds.removeAll(ruleSetCategoryIdAndNameMap.keySet());
			for (String categoryId : allCategoryIds) {
				if(categoryId.startsWith("03000020")){ //自定义规则集
					categoryIds = new ArrayList<>(1);
					categoryIds.add(categoryId);
					// Unclaimed ids with this prefix become their own one-id rule set under the
					// synthetic name custom_<id>.
					String name = "custom_"+categoryId;
					storeNameAndCategoryIds(name, categoryIds);
				}
			}
		}
		
		// Releases the parts list, so this method can run only once, after ruleSetPartList is
		// complete.
		this.ruleSetPartList = null;
	}

	/**
	 * 为maps赋值
	 */
	private void storeNameAndCategoryIds(String name, List<String> categoryIds) {
		// put replaces any earlier list stored for the same name, while the loop below appends the
		// name to the reverse lists, so storing a name twice leaves it listed twice there.
		ruleSetNameAndCategoryIdsMap.put(name,categoryIds);
		if(categoryIds.size()>1){
			LoggerUtil.getLogger().info("存在多个标准混合检测的情况:" + categoryIds.toString());
		}
		List<String> ruleSetNames = null;
		for (String categoryId : categoryIds) {
			ruleSetNames = ruleSetCategoryIdAndNameMap.get(categoryId);
			if(ruleSetNames == null){
				ruleSetNames = new ArrayList<>();
				ruleSetCategoryIdAndNameMap.put(categoryId,ruleSetNames);
			}
			ruleSetNames.add(name);
		}
	}

	/**
	 * Fixes the serialization stream version of this class.
	 */
	private static final long serialVersionUID = -7186751164855179001L;

    /**
     * Serializable because it lives inside functionRules and is written along with the RuleSet.
     */
    private static final class SKYRuleComparator implements Comparator<SKYRule>, Serializable {
        @Override
        public int compare(SKYRule o1, SKYRule o2) {
            int result = o1.getRuleID().compareTo(o2.getRuleID());
            // Rules with equal ids are separated by identity hash, so distinct rule objects
            // sharing an id both stay in the TreeMap and TreeSet. Only the same object compares as
            // 0.
            return result == 0 ? System.identityHashCode(o1) - System.identityHashCode(o2) : result;
        }
    }
}
