package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.messaging.Message;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.analyzer.vuln.VirtualCallConfidence;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.metadata.CallGraphEdge;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.scan.util.collections.ThreadSafe;
import cn.com.solbevel.util.fset.FList;

import com.alibaba.fastjson.annotation.JSONType;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class VirtualCGBuilder implements IndirectCallGraphBuilder.Target {
  private static final ConfidenceFactor THREAD_START_RUN_CONFIDENCE = ConfidenceFactor.UNITY;

  private static final Message VIRTUAL_CALL_TYPE = new Message(Message.UNKNOWN, 1601, new Object[0]);

  /* GuardedBy: this */
  private Reference<ConcurrentMap<TypeFunPair, List<FunMeta>>> virtualsCache = null;

  /**
   * Combine the sub-lists of possible type information, preserving the two input lists.
   * Either input list may be null; returns null if both are.
   */
  private <T> List<T> combine(List<T> list1, List<T> list2) {
    if (list1 == null && list2 == null) return null;
    // A new list is always returned, so neither input is modified.
    List<T> out = new ArrayList<T>();
    if (list1 != null) out.addAll(list1);
    if (list2 != null) out.addAll(list2);
    return out;
  }

  private List<TypeRange> functionModelTypes(IRLocation location) {
    // No function-model types are supplied.
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public void addTargetsForCall(List<CallTarget> targets, CallTarget target) {
      // Override and sub-type lookups depend on a complete name table.
      assert NameTable.getBACKEND().isComplete();
    FunMeta f = target.getTarget();
    IRFunCall callSite = target.getCallSite();
    IRFunDecl fd = callSite.getEnclosingFunDecl();

    FunMeta caller = fd.findFunMeta();

    /*
     * Special handling of Thread. We want to add an edge to obj.run() where obj
     * is the first argument of Thread.start()
     */
    if ("start".equals(f.getSimpleName())
        && f.getEnclosingType() != null
        && "java.lang.Thread".equals(f.getEnclosingType().getCanonicalName())) {

      Type thisType = callSite.getArg(0).getTypeAsWritten();
      if (thisType != null && thisType != Type.UNKNOWN) {
        TypeMeta tm = thisType.getTypeMeta();
        FunMeta run = null;
        if (tm != null) {
          run = tm.getVirtualFunction("run", new Type[0], false);
        }
        if (run != null) {
          /* Continue with run as the target and add a thread-spawn edge to it. */
          f = run;
          // Arg 0 is the Thread receiver. The spawn edge is added before the overridable and
          // virtual checks, and f then becomes run, so the checks below apply to run on this call
          // site.
          targets.add(
              new IndirectCallTarget(
                  callSite,
                  run, /* callee */
                  0,
                  1,
                  THREAD_START_RUN_CONFIDENCE,
                  IndirectCallTarget.Type.THREAD_SPAWN));
        }
      }
    }

    if (!f.isOverridable()) { return; }

    if (!callSite.isVirtual()) { return; }

    // Get "this" argument
    if (callSite.getArglist().isEmpty()) {
      MessageManager.log(
          "No this argument to non-static function call: " + callSite + " at: " + callSite.getSourceInfo());
      return;
    }

    IRLocation obj;
    try {
      obj = Parameter.getArgument(callSite, Parameter.THIS);
    } catch (Parameter.NoSuchArgumentException e) {
      MessageManager.log("No this argument to non-static function call: " + callSite + " at: " + callSite.getSourceInfo());
      return;
    }

    Type objType = obj.getTypeAsWritten();
    TypeMeta t = objType.getTypeMeta();
    // Without type metadata no virtual targets are added, although a thread-spawn edge may already
    // be in targets.
    if (t == null) { return; }

    // The result is null only when both inputs are null. Null falls back to the declared type
    // below, but a non-null empty list adds no targets at all.
    List<TypeRange> realTypeRanges = combine(obj.getResolvedTypes(), functionModelTypes(obj));
    if (realTypeRanges != null) {
      for (TypeRange realTypeRange : realTypeRanges) {
        boolean must = realTypeRange.isMust();
        TypeMeta realType = realTypeRange.getTypeMeta();

        // Skip MUST ranges whose concrete type is the type declaring the target.
        if (realType.equals(f.getEnclosingType()) && must) { continue; }

        FunMeta result = null;

        // MUST RESOLUTION
        if (must) {

          // Find the correct target, starting with the real type, then
          // searching its parents for the method.

          // First look in the concrete type
          for (FunMeta funMeta : realType.getLocalFunctions(f.getSimpleName())) {
            if (funMeta.overrides(f)) {
              result = funMeta;
              break;
            }
          }

          // If we didn't find the method yet, look for a match in the parent types
          if (result == null) {
            // The first super in sorted order that declares an override wins, so the sort order
            // decides which method is chosen.
            superTypes: for (TypeMeta superType : realType.getAllSupersSorted()) {
              for (FunMeta superMethod : superType.getLocalFunctions(f.getSimpleName())) {
                if (superMethod.overrides(f)) {
                  result = superMethod;
                  break superTypes;
                }
              }
            }
          }

        }
        if (result != null) {

          /* add call to function M based on type information */
          VirtualCallTarget tgt = new VirtualCallTarget(callSite, result, 1, ConfidenceFactor.UNITY);
          tgt.setFamilyIndex(0);
          targets.add(tgt);

          // A non-overridable result cannot be replaced further down, so the sub-type search is
          // skipped.
          if (!result.isOverridable()) { continue; }

          addVirtualTargets(targets, caller, callSite, result, realType);
        } else {
          addVirtualTargets(targets, caller, callSite, f, realType);
        }
      }
    } else {
      addVirtualTargets(targets, caller, callSite, f, t);
    }
  }

  /**
   * Add calls to the methods overriding the target method in t and its sub-types.
   *
   * @param targets   out parameter; receives the virtual call targets.
   * @param caller    The function calling.
   * @param callSite  The call site.
   * @param f         The target method.
   * @param t         The type bounding the call site.  The actual
   *                  type may be a sub-type.
   */
  private void addVirtualTargets(List<CallTarget> targets, FunMeta caller, IRFunCall callSite,
      FunMeta f, TypeMeta t) {
    List<FunMeta> virtualFunctions = getVirtualTargets(t, f);
    ArrayList<VirtualCallTarget> newTargets = new ArrayList<VirtualCallTarget>();
    for (FunMeta vf : virtualFunctions) {
      // Every member shares the family size and a confidence derived from it. For example, 3
      // overriders give each target familySize 3 and, after sorting, indices 0, 1 and 2.
      newTargets.add(new VirtualCallTarget(callSite, vf, virtualFunctions.size(),
          VirtualCallConfidence.mk(virtualFunctions.size())));
    }
    // Sort before assigning family indices so they follow a consistent order.
    Collections.sort(newTargets, new CallTargetComparator());
    int i = 0;
    for (VirtualCallTarget tgt : newTargets) {
      tgt.setFamilyIndex(i++);
    }
    targets.addAll(newTargets);
  }

  private List<FunMeta> getVirtualTargets(TypeMeta t, FunMeta f) {
    // Exclude over-approximation on java.lang.Object and, unless enabled, on Iterator, Map and List
    if (t.getSourceLanguage().isJava()
        && ("java.lang.Object".equals(t.getCanonicalName()) || (!SkyCSharpConfig.isIteratorClassOverride() && "java.util.Iterator".equals(t.getCanonicalName()))
        || (!SkyCSharpConfig.isMapClassOverride() && "java.util.Map".equals(t.getCanonicalName()))
        || (!SkyCSharpConfig.isListClassOverride() && "java.util.List".equals(t.getCanonicalName())))) {
      return Collections.emptyList();
    } else if (t.getSourceLanguage().isDotnet() && "System.Object".equals(t.getCanonicalName())) {
      return Collections.emptyList();
    }

    ConcurrentMap<TypeFunPair, List<FunMeta>> cacheMap;
    // The lock guards only the soft reference. After the collector clears it, a new empty map is
    // installed and lookups start over, so the cache may silently lose entries under memory
    // pressure.
    synchronized (this) {
      cacheMap = virtualsCache == null ? null : virtualsCache.get();
      if (cacheMap == null) {
        cacheMap = new ConcurrentHashMap<VirtualCGBuilder.TypeFunPair, List<FunMeta>>();
        virtualsCache = new SoftReference<ConcurrentMap<TypeFunPair, List<FunMeta>>>(cacheMap);
      }
    }

    List<FunMeta> virtualFunctions = null;
    TypeFunPair cacheKey = new TypeFunPair(t, f);
    // A missing key and a null value both lead to a fresh computation below.
    if (cacheMap.containsKey(cacheKey)) {
      virtualFunctions = cacheMap.get(cacheKey);
    }

    if (virtualFunctions == null) {
         virtualFunctions = new ArrayList<FunMeta>();
         listVirtuals(f, f.getEnclosingType(), t, virtualFunctions);

         // The list returned by the store replaces the one just built, so callers use whatever the
         // cache holds for this key.
         virtualFunctions =Parallelizer.competitiveCacheStore(cacheMap, cacheKey, virtualFunctions);
    }

    return virtualFunctions;
  }

  /**
   * Find all non-static local functions in t and its sub-types that override f.
   * @param enc Where the function "f" was found; its own functions are not added.
   * @param t The type to search, together with its sub-types.
   * @param result Results are added to this.
   */
  private void listVirtuals(FunMeta f, TypeMeta enc, TypeMeta t, List<FunMeta> result) {
    // The declaring type's own functions are never added, but its sub-types are still searched.
    if (enc != t) {
      // check lambda class
      if (!SkyCSharpConfig.getLambdaOverride() && t.isLambdaClass()) {
        return;
      }
      // check anonymous class
      if (!SkyCSharpConfig.getAnonymousClassOverride() && t.isAnonymousClass()) {
        return;
      }

      for (FunMeta f2 : t.getLocalFunctions(f.getSimpleName())) {
        if (!f2.isStatic() && f2.overrides(f)) {
          result.add(f2);
          {
            FList<FunMeta> functions = NameTable.getBACKEND().getFunctions(f2.getSourceLanguage(),f2.getUniqueName());
            // This check runs only with assertions enabled. The block keeps the lookup result out
            // of the loop's scope.
            assert functions != null && functions.contains(f2)
               : "FunMeta for " + f2.getUniqueName()
                 + " exists in local list for " + t.getUniqueName()
                 + " but not in the NameTable master list";
          }
        }
      }
    }
    for (TypeMeta s : t.getSubs()) {
      listVirtuals(f, enc, s, result);
    }
  }

  /**
   * This is the cache key; two keys are equal when both the bound type and the method are equal.
   */
  private static class TypeFunPair {
    private final TypeMeta type;
    private final FunMeta fun;

    public TypeFunPair(TypeMeta type, FunMeta fun) {
      this.type = type;
      this.fun = fun;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;

      TypeFunPair that = (TypeFunPair) o;

      if (!fun.equals(that.fun))
        return false;
      if (!type.equals(that.type))
        return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = type.hashCode();
      // This mixes the two hashes, for example type 7 and fun 3 give 29*7+3 = 206.
      result = 29 * result + fun.hashCode();
      return result;
    }
  }

  /**
   * The no-arg constructor and setters let fastjson populate the listed fields.
   */
  @JSONType(includes = {"callSite", "target", "confidence", "familySize", "familyIndex" })
  public static class VirtualCallTarget implements CallTarget {
    private IRFunCall callSite;
    private FunMeta target;
    private ConfidenceFactor confidence;
    private int familySize;
    private int familyIndex;

    public VirtualCallTarget(){
    }

    public void setCallSite(IRFunCall callSite) {
      this.callSite = callSite;
    }

    public void setTarget(FunMeta target) {
      this.target = target;
    }

    public void setConfidence(ConfidenceFactor confidence) {
      this.confidence = confidence;
    }

    public void setFamilySize(int familySize) {
      this.familySize = familySize;
    }

    /**
     * Creates a target whose family index is not yet assigned (-1).
     */
    public VirtualCallTarget(IRFunCall callSite, FunMeta target, int familySize,
        ConfidenceFactor confidence) {
      // -1 marks an index not yet assigned; addVirtualTargets and addTargetsForCall overwrite it.
      this.familyIndex = -1;
      this.callSite = callSite;
      this.target = target;
      this.confidence = confidence;
      this.familySize = familySize;
    }

    public void setFamilyIndex(int familyIndex) {
      this.familyIndex = familyIndex;
    }

    /** {@inheritDoc} */
    @Override
    @ThreadSafe
    public int getFamilySize() {
      return familySize;
    }

    /** {@inheritDoc} */
    @Override
    @ThreadSafe
    public int getFamilyIndex() {
      return familyIndex;
    }

    /** {@inheritDoc} */
    @Override
    public IRFunCall getCallSite() {
      return callSite;
    }

    /** {@inheritDoc} */
    @Override
    public FunMeta getTarget() {
      return target;
    }

    /** {@inheritDoc} */
    @Override
    public CallGraphEdge getCallGraphEdge() {
      // The edge starts at the function enclosing the call site.
      return new IndirectCallTarget.IndirectCallGraphEdge(
          callSite.getEnclosingFunDecl().findFunMeta(), target, VIRTUAL_CALL_TYPE);
    }

    /** {@inheritDoc} */
    @Override
    public IRAlternativeFunCall getAlternativeCall() {
      return null;
    }

    /** {@inheritDoc} */
    @Override
    public String getKind() {
      return "virtual";
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDirect() {
      return false;
    }

    /** {@inheritDoc} */
    @Override
    public ConfidenceFactor getConfidence() {
      return confidence;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;

      VirtualCallTarget that = (VirtualCallTarget) o;

      // Equality ignores confidence, family size and index, so two targets with the same call site
      // and callee are equal.
      if (!callSite.equals(that.callSite))
        return false;
      if (!target.equals(that.target))
        return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = callSite.hashCode();
      result = 29 * result + target.hashCode();
      return result;
    }
  }

}
