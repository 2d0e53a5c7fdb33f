/*
 * A function declaration node of the IR tree that also serves as a symbol table for its named
 * parameters; its persistent state lives in an IRFunDeclData object, while analysis results are
 * kept in transient fields and built on first request. The basic block graph is built from the
 * body first, and SSA, the generic SSI and every resolver are derived from it, so the reset
 * methods clear these caches in layers, with resetBasicBlockGraph clearing everything below it.
 * Mutators call dirty(), which schedules an asynchronous cache write once the FunDeclRef is
 * complete, or defers that write to endAllowDirty inside a beginAllowDirty bracket. setupIndices
 * numbers every node by its position in nodesByID, which lets IndexedRef and getNodeById refer to
 * nodes by id.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.java.cache.CacheManagerService;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.analyzer.callgraph.FunctionPointerResolver;
import cn.com.solbevel.scan.analyzer.callgraph.ReachingTypeResolver;
import cn.com.solbevel.scan.analyzer.constants.ConstantValueResolver;
import cn.com.solbevel.scan.analyzer.constants.stringfragment.FragmentResolver;
import cn.com.solbevel.scan.analyzer.constants.stringfragment.FragmentRuleSet;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlockGraph;
import cn.com.solbevel.scan.analyzer.preproc.ConstantPropagation;
import cn.com.solbevel.scan.analyzer.preproc.DeadCodeDetector;
import cn.com.solbevel.scan.analyzer.preproc.IgnoreAcrossMethodValueCVR;
import cn.com.solbevel.scan.analyzer.preproc.SSAGen;
import cn.com.solbevel.scan.analyzer.preproc.SSAVar;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;
import cn.com.solbevel.scan.analyzer.util.SsiGen;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.data.decl.IRFunDeclData;
import cn.com.solbevel.scan.ir.symbols.SymbolTable;
import cn.com.solbevel.scan.ir.util.memory.FunDeclRef;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.ir.util.memory.IndexedRef;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.UnknownFunMeta;
import cn.com.solbevel.scan.util.Timer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as the symbol table for its parameters: addChild registers each named IRVarDecl through
 * stAdd.
 */
public class IRFunDecl extends IRDecl implements SymbolTable
{
  public void setNodeData(IRFunDeclData nodeData)
  {
    this.nodeData = nodeData;
  }
  
  public IRFunDecl()
  {
  }
  
  /**
   * Relies on nodeData already existing when super returns, and gives it an empty modifier set and
   * fresh mutable lists and maps so that the add and put methods never meet null.
   */
  public IRFunDecl(SourceInfoProducer sip, Language language)
  {
    super(sip);
    nodeData.setModifiers(IRModifierSet.EMPTY);
    nodeData.setTypeParameters(Lists.newArrayList());
    nodeData.setParamList(Lists.newArrayList());
    nodeData.setExceptions(Lists.newArrayList());
    nodeData.setStorageMap(Maps.newHashMap());
    nodeData.setLabelMap(Maps.newHashMap());
    // Takes the next value of the static counter, so each instance built this way gets a distinct
    // serialize id until readState replaces the counter.
    nodeData.setSerializeID(serializeIDCounter.getAndIncrement());
    nodeData.setNodesByID(Lists.newArrayList());
    nodeData.setLanguage(language);
    Timer.registerObject(this, "NSTFunDecl");
  }
  
  public IRFunDecl clone()
  {
    throw new UnsupportedOperationException("Cannot clone NSTFunDecl");
  }
  
  public IRType getReturnType()
  {
    return nodeData.getReturnType();
  }
  
  public String getName()
  {
    return nodeData.getName();
  }
  
  public String getAltName()
  {
    return nodeData.getAltName();
  }
  
  public String getUniqueName()
  {
    return nodeData.getUniqueName();
  }
  
  public void setUniqueName(final String uniqueName)
  {
    nodeData.setUniqueName(uniqueName);
    dirty();
  }
  
  public void setNamespace(final String n)
  {
    // Interned, as are name and alt name, so equal strings share one instance across the many
    // declarations.
    nodeData.setNamespace(n.intern());
    dirty();
  }
  
  public String getNamespace()
  {
    return nodeData.getNamespace();
  }
  
  public Language getLanguage()
  {
    return nodeData.getLanguage();
  }
  
  public void setOverrides(final List<String> overrides)
  {
    nodeData.setOverrides(overrides);
  }
  
  public List<String> getOverrides()
  {
    return nodeData.getOverrides();
  }
  
  public void setName(final String name)
  {
    // The unique name defaults to the first name set; later calls change only the name, not a
    // unique name that already exists.
    nodeData.setName(name.intern());
    if (nodeData.getUniqueName() == null) {
      nodeData.setUniqueName(name);
    }
    dirty();
  }
  
  public void setAltName(final String name)
  {
    nodeData.setAltName(name.intern());
    dirty();
  }
  
  /**
   * Joins the non-null parts with dots, e.g. namespace "a.b", class "C", name "f" gives "a.b.C.f";
   * with no namespace and no class it is just "f".
   */
  public String getQualifiedName()
  {
    final StringBuffer sb = new StringBuffer();
    final String namespace = nodeData.getNamespace();
    if (namespace != null)
    {
      sb.append(namespace);
      sb.append(".");
    }
    final String className = nodeData.getClassName();
    if (className != null)
    {
      sb.append(className);
      sb.append(".");
    }
    sb.append(nodeData.getName());
    return sb.toString();
  }
  
  public List<IRVarDecl> getParamList()
  {
    return nodeData.getParamList();
  }
  
  public void setExceptions(final List<IRType> e)
  {
    nodeData.setExceptions(e);
    dirty();
  }
  
  public List<IRType> getExceptions()
  {
    return nodeData.getExceptions();
  }
  
  public String getSymbol()
  {
    return nodeData.getName();
  }
  
  public boolean isVarArg()
  {
    return nodeData.isVarArg();
  }
  
  public void setIsVarArg(final boolean value)
  {
    nodeData.setVarArg(value);
    dirty();
  }
  
  public IRBlock getBody()
  {
    return nodeData.getBody();
  }
  
  public void setBody(final IRBlock body)
  {
    nodeData.setBody(body);
    dirty();
  }
  
  /**
   * Built once and cached; with no body, or when mkBasicBlocks returns an empty list, cfg stays
   * null and construction is tried again on the next call.
   */
  public synchronized BasicBlockGraph getBasicBlockGraph()
  {
    if ((cfg == null) && (getBody() != null))
    {
      final List<BasicBlock> blist = BasicBlock.mkBasicBlocks(this);
      if ((blist != null) && (!blist.isEmpty()))
      {
        // Blocks are taken to share one graph, so the graph is read from the first block.
        cfg = blist.get(0).getBasicBlockGraph();
        // Dead code detection runs before markDependencies, so the dependencies are computed on
        // the pruned graph.
        DeadCodeDetector.run(this, cfg);
        cfg.markDependencies();
      }
    }
    return cfg;
  }
  
  /**
   * Statements keep links to blocks of the old graph, so each one is cleared; the SSI, SSA and
   * resolvers are derived from the graph and are dropped with it.
   */
  public synchronized void resetBasicBlockGraph()
  {
    cfg = null;
    new IRVisitorAdapter<Void, Void>()
    {
      public Void visit(final IRStatement node, final Void data)
      {
        node.setBasicBlock(null);
        return super.visit(node, data);
      }
    }.visit(this, null);
    resetSsiAndSsa();
  }
  
  public IRDecl getStorageDecl(final String name)
  {
    return nodeData.getStorageMap().get(name);
  }
  
  /**
   * Only IRVarDecl values are stored; any other declaration is ignored without error.
   */
  public void putStorageDecl(final String name, final IRDecl decl)
  {
    if (decl instanceof IRVarDecl) {
      nodeData.getStorageMap().put(name, (IRVarDecl)decl);
    }
  }
  
  /**
   * Dispatches by node type: an IRType replaces the return type, a type parameter or parameter is
   * appended, and anything else is cast to IRBlock, so other node types throw ClassCastException.
   * Exception types cannot be added here because the IRType branch takes them; use setExceptions
   * instead.
   */
  public void addChild(final IRNode child)
  {
    if ((child instanceof IRType)) {
      nodeData.setReturnType((IRType)child);
    } else if ((child instanceof IRTypeParameter)) {
      nodeData.getTypeParameters().add((IRTypeParameter)child);
    } else if ((child instanceof IRVarDecl))
    {
      nodeData.getParamList().add((IRVarDecl)child);
      // Unnamed parameters are kept in the parameter list but not entered in the symbol table.
      if (((IRVarDecl)child).getName() != null) {
        stAdd((IRDecl)child);
      }
    }
    else
    {
      nodeData.setBody((IRBlock)child);
    }
    child.setParent(this);
    dirty();
  }
  
  public synchronized void setFunMeta(final FunMeta meta)
  {
    nodeData.setMeta(meta);
    dirty();
  }
  
  public FunMeta findFunMeta()
  {
    return findFunMeta(NameTable.getBACKEND());
  }
  
  /**
   * A cached meta is returned at once. Otherwise candidates are looked up by unique name, and a
   * null list gives a warning and a fresh UnknownFunMeta that is not cached.
   */
  public synchronized FunMeta findFunMeta(final NameTable nameTable)
  {
    if (nodeData.getMeta() != null) {
      return nodeData.getMeta();
    }
    final String uniqueName = nodeData.getUniqueName();
    final List<FunMeta> funMeta = nameTable.getFunctions(getLanguage(), uniqueName);
    assert funMeta != null : ("No FunMeta for " + uniqueName);
    if (funMeta == null)
    {
      MessageManager.warnInternal(20512, new Object[] { uniqueName });
      return new UnknownFunMeta(getName(), getLanguage());
    }
    try
    {
      // Choice order: a lone candidate; then the first candidate whose source location equals this
      // node's; then the first one from the same file; otherwise the first in the list. An empty
      // list reaches get(0) and throws IndexOutOfBoundsException.
      if (funMeta.size() == 1) {
        nodeData.setMeta(funMeta.get(0));
      }
      // The labeled block lets the loop stop at the first exact location match.
      find_meta:
      {
        if (nodeData.getMeta() == null) {
          for (final FunMeta m : funMeta) {
            if ((m.getSourceLocation() != null) && (m.getSourceLocation().equals(getSourceInfo())))
            {
              nodeData.setMeta(m);
              break find_meta;
            }
          }
        }
      }
      if (nodeData.getMeta() == null) {
        for (final FunMeta m : funMeta) {
          if ((m.getSourceLocation() != null) && (m.getSourceLocation().getFile().equals(getSourceInfo().getFile())))
          {
            nodeData.setMeta(m);
            break;
          }
        }
      }
      if (nodeData.getMeta() == null) {
        nodeData.setMeta(funMeta.get(0));
      }
      if (getBody() == null)
      {
        return nodeData.getMeta();
      }
      final IRFunDecl metaRefDecl = nodeData.getMeta().getDeclIncludingFileScopeInit();
      if (metaRefDecl == this)
      {
        return nodeData.getMeta();
      }
      if (metaRefDecl == null)
      {
        assert false : getUniqueName();
        return nodeData.getMeta();
      }
      return nodeData.getMeta();
    }
    finally
    {
      // Runs on every path after a candidate list was found, because the meta may have just been
      // set.
      dirty();
    }
  }
  
  @NotNull
  public IRFunDecl getEnclosingFunDecl()
  {
    return this;
  }
  
  public String toString()
  {
    return super.toString() + "(" + nodeData.getName() + ")";
  }
  
  /**
   * Zero-based position in the parameter list by List.indexOf, or -1 when decl is not a parameter.
   */
  public int getArgNum(final IRVarDecl decl)
  {
    return nodeData.getParamList().indexOf(decl);
  }
  
  public IRStatement getLabeledStatement(final String label)
  {
    return nodeData.getLabelMap().get(label);
  }
  
  public void addLabeledStatements(final Map<String, IRStatement> labMap)
  {
    nodeData.getLabelMap().putAll(labMap);
    dirty();
  }
  
  /**
   * Adds to the current set, while the IRModifierSet overload below replaces it outright.
   */
  public void setModifiers(final IRModifiers... mods)
  {
    nodeData.setModifiers(nodeData.getModifiers().add(mods));
    dirty();
  }
  
  public void setModifiers(final IRModifierSet mods)
  {
    nodeData.setModifiers(mods);
    dirty();
  }
  
  public void clearModifiers(final IRModifiers... mods)
  {
    nodeData.setModifiers(nodeData.getModifiers().remove(mods));
    dirty();
  }
  
  public boolean checkModifiers(final IRModifiers... mods)
  {
    return nodeData.getModifiers().contains(mods);
  }
  
  public IRModifierSet getModifiers()
  {
    return nodeData.getModifiers();
  }
  
  public List<IRTypeParameter> getTypeParameters()
  {
    return nodeData.getTypeParameters();
  }
  
  /**
   * Unlike setExceptions, this does not call dirty(), but it does reparent each type parameter to
   * this node.
   */
  public void setTypeParameters(final List<IRTypeParameter> params)
  {
    nodeData.setTypeParameters(params);
    for (final IRTypeParameter param : params) {
      param.setParent(this);
    }
  }
  
  public FunMeta getMetaData()
  {
    return findFunMeta();
  }
  
  /**
   * Child order is the return type, the type parameters, the parameters, the body if present, then
   * the exceptions. With one type parameter, two parameters, a body and one exception, index 0 is
   * the return type, 1 the type parameter, 2 and 3 the parameters, 4 the body and 5 the exception.
   */
  public IRNode getChild(final int i)
    throws ArrayIndexOutOfBoundsException
  {
    int index = i;
    if (index == 0) {
      return nodeData.getReturnType();
    }
    List<IRTypeParameter> typeParameters = nodeData.getTypeParameters();
    index--;
    if (index < typeParameters.size()) {
      return typeParameters.get(index);
    }
    index -= typeParameters.size();
    List<IRVarDecl> paramList = nodeData.getParamList();
    if (index < paramList.size()) {
      return paramList.get(index);
    }
    index -= paramList.size();
    IRBlock body = nodeData.getBody();
    if (body != null)
    {
      if (index == 0) {
        return body;
      }
      index--;
    }
    // An index past the end is passed on to the exception list's get, which throws.
    return nodeData.getExceptions().get(index);
  }
  
  public int getChildCount()
  {
    // The return type slot is counted even when it is null, matching getChild index 0.
    return 1 + nodeData.getTypeParameters().size() + nodeData.getParamList().size() + (nodeData.getBody() != null ? 1 : 0) + nodeData.getExceptions().size();
  }
  
  /**
   * Mirrors getChild ordering and returns -1 when the child is not found. In the example above,
   * the second parameter gives startIdx 1 + 1 = 2 plus list index 1, so 3.
   */
  public int indexOf(final IRNode child)
  {
    // Compared by identity first, so only the actual return type maps to 0; any other IRType is
    // looked up among the exceptions.
    if (child == nodeData.getReturnType()) {
      return 0;
    }
    int startIdx = 1;
    List<IRTypeParameter> typeParameters = nodeData.getTypeParameters();
    if ((child instanceof IRTypeParameter))
    {
      int idx = typeParameters.indexOf(child);
      if (idx >= 0) {
        idx += startIdx;
      }
      return idx;
    }
    startIdx += typeParameters.size();
    List<IRVarDecl> paramList = nodeData.getParamList();
    if ((child instanceof IRVarDecl))
    {
      int idx = paramList.indexOf(child);
      if (idx >= 0) {
        idx += startIdx;
      }
      return idx;
    }
    startIdx += paramList.size();
    IRBlock body = nodeData.getBody();
    if ((body != null) && (child == body)) {
      return startIdx;
    }
    if (body != null) {
      startIdx++;
    }
    if ((child instanceof IRType))
    {
      int idx = nodeData.getExceptions().indexOf(child);
      if (idx >= 0) {
        idx += startIdx;
      }
      return idx;
    }
    return -1;
  }
  
  public void replaceChild(final IRNode child, final IRNode newOne)
  {
    assert (false);
  }
  
  public <P, R> R accept(final IRVisitor<P, R> visitor, final P data)
  {
    return visitor.visit(this, data);
  }
  
  public String getClassName()
  {
    return nodeData.getClassName();
  }
  
  public void setClassName(final String className)
  {
    nodeData.setClassName(className);
    dirty();
  }
  
  /**
   * Created once with the first map supplied; later calls ignore their argument until
   * resetFunctionPointerResolver.
   */
  public synchronized FunctionPointerResolver getFunctionPointerResolver(final ConcurrentMap<FieldMeta, Set<FunMeta>> fieldPtrs)
  {
    if (funPtrResolver == null) {
      funPtrResolver = new FunctionPointerResolver(this, fieldPtrs);
    }
    return funPtrResolver;
  }
  
  public synchronized void resetFunctionPointerResolver()
  {
    funPtrResolver = null;
  }
  
  public synchronized ReachingTypeResolver getReachingTypeResolver()
  {
    if (reachingTypeResolver == null) {
      // Built over the generic SSI, so the first call may also build the SSI and the basic block
      // graph.
      reachingTypeResolver = new ReachingTypeResolver(getGenericSsi(), this);
    }
    return reachingTypeResolver;
  }
  
  public synchronized void resetReachingTypeResolver()
  {
    reachingTypeResolver = null;
  }
  
  public synchronized ConstantValueResolver getIgnoreAcrossMethodValueCVR()
  {
    if (ignoreAcrossMethodValueCVR == null)
    {
      // Each constant resolver builds its own SSI from a fresh builder over the basic block graph,
      // separate from the generic SSI.
      final ConstantValueResolver.ConstantValueBuilder constantValueBuilder = new ConstantValueResolver.ConstantValueBuilder(this);
      final NstSpliceSsi ssi = SsiGen.run(constantValueBuilder, false, getBasicBlockGraph());
      ignoreAcrossMethodValueCVR = new IgnoreAcrossMethodValueCVR(ssi, this, constantValueBuilder);
    }
    return ignoreAcrossMethodValueCVR;
  }
  
  public synchronized void resetIgnoreAcrossMethodValueCVR()
  {
    ignoreAcrossMethodValueCVR = null;
  }
  
  public synchronized ConstantValueResolver getConstantValueResolver()
  {
    if (cvr == null)
    {
      final ConstantValueResolver.ConstantValueBuilder constantValueBuilder = new ConstantValueResolver.ConstantValueBuilder(this);
      final NstSpliceSsi ssi = SsiGen.run(constantValueBuilder, false, getBasicBlockGraph());
      cvr = new ConstantValueResolver(ssi, this, constantValueBuilder);
    }
    return cvr;
  }
  
  public synchronized void resetConstantValueResolver()
  {
    cvr = null;
  }
  
  public synchronized FragmentResolver getStringFragmentResolver()
  {
    if (stringFragmentResolver == null) {
      stringFragmentResolver = FragmentResolver.create(this, FragmentRuleSet.getRulesForLanguage(getLanguage()));
    }
    return stringFragmentResolver;
  }
  
  public synchronized void resetStringFragmentResolver()
  {
    stringFragmentResolver = null;
  }
  
  /**
   * synchronized is reentrant, so if SsiGen.run calls back here on the same thread, the inSsiGen
   * flag turns endless recursion into an IllegalStateException. The flag is cleared in finally so
   * that a failed run can be retried.
   */
  public synchronized NstSpliceSsi getGenericSsi()
  {
    if (genericSsi == null)
    {
      if (inSsiGen) {
        throw new IllegalStateException("Infinitely recursive calls to getGenericSsi");
      }
      inSsiGen = true;
      try
      {
        genericSsi = SsiGen.run(new NstSpliceSsi.Builder(this, "Generic"), false, getBasicBlockGraph());
      }
      finally
      {
        inSsiGen = false;
      }
    }
    return genericSsi;
  }
  
  public synchronized boolean isInSsiGen()
  {
    return inSsiGen;
  }
  
  public synchronized boolean isSsaComplete()
  {
    return ssaComplete;
  }
  
  /**
   * ssaComplete is set in finally, so a null graph or a thrown exception still marks SSA as done;
   * only resetSsiAndSsa clears it again. isPreprocessed is true only while the run is in progress.
   */
  public synchronized void buildSSA()
  {
    if (ssaComplete) {
      return;
    }
    try
    {
      isPreprocessed = true;
      BasicBlockGraph cfg = getBasicBlockGraph();
      if (cfg == null) {
        return;
      }
      boolean aggressive = true;
      // CFML sources are run in non-aggressive mode; every other source language uses aggressive
      // mode.
      if (getCompilationUnit().getSourceLanguage().isCFML()) {
        aggressive = false;
      }
      SSAGen.runSSA(cfg, aggressive);
    }
    finally
    {
      isPreprocessed = false;
      ssaComplete = true;
    }
  }
  
  /**
   * Recurses through getChildCount and getChild, removing the three SSA annotations from every
   * node, so recursion depth follows tree depth.
   */
  private static void resetSsa(final IRNode node)
  {
    if (node == null) {
      return;
    }
    node.removeAnnotation(ConstantPropagation.CANONICAL_DECL);
    node.removeAnnotation(SSAGen.SSA_VAR_KEY);
    node.removeAnnotation(SSAVar.SSA_VAR_INFO);
    for (int i = 0; i < node.getChildCount(); i++) {
      resetSsa(node.getChild(i));
    }
  }
  
  /**
   * Skipped while the reset flag is set, which saves a full walk; noteCallTargetsSet clears the
   * flag so the next call walks the tree and clears each call's cached targets again.
   */
  public synchronized void resetCallTargets()
  {
    if (nodeData.isCallTargetsReset()) {
      return;
    }
    final IRVisitorAdapter<Void, Void> callVisitor = new IRVisitorAdapter<Void, Void>()
    {
      public Void visit(final IRFunCall call, final Void data)
      {
        call.setCachedTargets(null);
        return super.visit(call, data);
      }
    };
    accept(callVisitor, null);
    nodeData.setCallTargetsReset(true);
    dirty();
  }
  
  public synchronized void noteCallTargetsSet()
  {
    nodeData.setCallTargetsReset(false);
    dirty();
  }
  
  /**
   * The finally block makes sure genericSsi and ssaComplete are cleared even if one of the
   * resolver resets throws.
   */
  public synchronized void resetSsiAndSsa()
  {
    try
    {
      resetConstantValueResolver();
      resetIgnoreAcrossMethodValueCVR();
      resetStringFragmentResolver();
      resetFunctionPointerResolver();
      resetReachingTypeResolver();
      resetSsa(this);
    }
    finally
    {
      genericSsi = null;
      ssaComplete = false;
    }
  }
  
  /**
   * The order matters: drop the graph and everything derived from it, give ids to any new nodes,
   * then rebuild SSA (which rebuilds the graph), and finally the generic SSI.
   */
  public synchronized void resetAfterTransforms()
  {
    resetBasicBlockGraph();
    setupIndices();
    buildSSA();
    getGenericSsi();
  }
  
  public synchronized boolean isTransformed()
  {
    return nodeData.isTransformed();
  }
  
  public synchronized void setTransformed(final boolean val)
  {
    nodeData.setTransformed(val);
    dirty();
  }
  
  public synchronized void setupIndices()
  {
    boolean dirtied = false;
    // The visitor reports whether any id was assigned, and the cache is written only in that case.
    dirtied = new IndexSettingVisitor().visit(this, null).booleanValue();
    if (dirtied) {
      dirty();
    }
  }
  
  /**
   * Batches writes: dirty() inside the bracket only records the change, and endAllowDirty writes
   * at most once. Nesting is refused by the assertions.
   */
  public void beginAllowDirty()
  {
    assert (!isAllowDirty);
    assert (!change);
    isAllowDirty = true;
    change = false;
  }
  
  public void endAllowDirty()
  {
    assert (isAllowDirty);
    isAllowDirty = false;
    if (change) {
      updateCache();
    }
    change = false;
  }
  
  public void dirty()
  {
    if (isAllowDirty) {
      change = true;
    } else {
      updateCache();
    }
  }
  
  /**
   * Writes only when this instance is not marked old and its ref exists and is complete; the write
   * is scheduled while holding the ref's lock.
   */
  private void updateCache()
  {
    FunDeclRef declRef = nodeData.getDeclRef();
    if ((!isOldNST) && (declRef != null) && (declRef.isComplete())) {
      synchronized (declRef)
      {
        CacheManagerService.asynchronousWrite(this);
      }
    }
  }
  
  public boolean isOldNST()
  {
    return isOldNST;
  }
  
  public void setOldNST()
  {
    isOldNST = true;
  }
  
  /**
   * The ref is created on demand; the following dirty() writes only if the new ref already reports
   * complete.
   */
  public synchronized FunDeclRef getRef()
  {
    if (nodeData.getDeclRef() == null)
    {
      nodeData.setDeclRef(new FunDeclRef(this));
      dirty();
    }
    return nodeData.getDeclRef();
  }
  
  public <N extends IRNode> IRRef<N> createRef(final N node)
  {
    // A node with a negative id has not been indexed, so the whole function is numbered first,
    // giving the ref a valid index.
    if (node.getId() < 0) {
      setupIndices();
    }
    return new IndexedRef(node, getRef());
  }
  
  /**
   * An id is the node's position in nodesByID as assigned by setupIndices.
   */
  public synchronized IRNode getNodeById(final int index)
  {
    return nodeData.getNodesByID().get(index);
  }
  
  public Integer getSerializeID()
  {
    return nodeData.getSerializeID();
  }
  
  public void serialize()
  {
    CacheManagerService.writeFunDecl(nodeData.getSerializeID(), this);
  }
  
  /**
   * Returns null when the cache has no entry or when any Throwable is thrown, logging each case;
   * an OutOfMemoryError is also reported to the backend.
   */
  public static IRFunDecl deserialize(final Integer iD, final String uniqueName)
  {
    try
    {
      IRFunDecl funDecl = CacheManagerService.readFunDecl(iD);
      if (funDecl == null) {
        LoggerUtil.getLogger().error("方法缓存反序列化丢失");
      }
      return funDecl;
    }
    catch (RuntimeException exception)
    {
      LoggerUtil.getLogger().error("方法缓存反序列化失败", exception);
    }
    catch (OutOfMemoryError oom)
    {
      LoggerUtil.getLogger().error("方法缓存反序列化内存溢出", oom);
      BackEnd.getInstance().gotOutOfMemoryError(oom);
    }
    catch (StackOverflowError soe)
    {
      LoggerUtil.getLogger().error("方法缓存反序列化堆栈溢出", soe);
    }
    catch (Throwable t)
    {
      LoggerUtil.getLogger().error("方法缓存反序列化异常", t);
    }
    return null;
  }
  
  /**
   * Static state shared by all instances; readState must read the fields in this same order, and
   * the restored counter continues the serialize ids from where they were saved.
   */
  public static void writeState(final ObjectOutputStream oos)
    throws IOException
  {
    oos.writeObject(serializeDir);
    oos.writeObject(serializeIDCounter);
  }
  
  public static void readState(final ObjectInputStream ois)
    throws IOException, ClassNotFoundException
  {
    serializeDir = (File)ois.readObject();
    serializeIDCounter = (AtomicInteger)ois.readObject();
  }
  
  public boolean isLibrary()
  {
    return nodeData.getModifiers().contains(IRModifiers.LIBRARY);
  }
  
  /**
   * Walks the tree from this node, passing each node's expected parent, and records a Throwable
   * for each parent mismatch or null child so that its stack trace shows where the defect was
   * found. Returns an empty string when there are no defects and the node belongs to a compilation
   * unit.
   */
  public String isWellFormed()
  {
    final IRNode root = this;
    final List<Throwable> defects = new LinkedList();
    IRVisitorAdapter<IRNode, Object> visitor = new IRVisitorAdapter<IRNode, Object>()
    {
      public Object visit(final IRNode node, final IRNode parent)
      {
        if (node != null)
        {
          IRNode myParent = node.getParent();
          if (myParent != parent) {
            defects.add(new Throwable("parent doesn't match\n" + node.getPathToAncestor(root)));
          }
          for (int i = 0; i < node.getChildCount(); i++)
          {
            IRNode child = node.getChild(i);
            if (child == null) {
              defects.add(new Throwable("child " + i + " is null"));
            }
          }
          // Children are visited with the current node as their expected parent.
          node.childrenAccept(this, node);
          return null;
        }
        defects.add(new Throwable("node is null"));
        return null;
      }
      
      // Alternative calls are checked through the IRFunCall overload.
      public Object visit(final IRAlternativeFunCall node, final IRNode parent)
      {
        return visit((IRFunCall)node, parent);
      }
      
      // A type cast is checked with its expression as the expected parent.
      protected Object visitExpressionTypeCast(final IRExpression node, final IRNode parent)
      {
        if (node.hasTypeCast()) {
          return node.getTypeCast().accept(this, node);
        }
        return null;
      }
    };
    StringBuffer result = new StringBuffer();
    // The root's own parent is passed in, so the root is checked against the parent it actually
    // has.
    accept(visitor, getParent());
    if (getCompilationUnit() == null)
    {
      result.append("FunDecl root not part of CompUnit");
      result.append("\n///////////////////////////////");
    }
    for (final Throwable defect : defects)
    {
      result.append("\n" + defect.toString());
      for (StackTraceElement ste : defect.getStackTrace()) {
        result.append("\n    " + ste.toString());
      }
      result.append("\n///////////////////////////////");
    }
    if (result.length() > 0) {
      result.append("////////////////////////\n");
    }
    return result.toString();
  }
  
  /**
   * Gives each unnumbered node, and each node whose id points at a different entry, the next free
   * position in nodesByID. The dirty flag builds up over the whole walk, so the root call returns
   * true if any node was renumbered.
   */
  private class IndexSettingVisitor
    extends IRVisitorAdapter<Void, Boolean>
  {
    private boolean dirty = false;
    
    private IndexSettingVisitor() {}
    
    public Boolean visit(final IRNode node, final Void data)
    {
      List<IRNode> nodesByID = IRFunDecl.this.nodeData.getNodesByID();
      
      int id = node.getNodeData().getId();
      if (id < 0)
      {
        node.getNodeData().setId(nodesByID.size());
        nodesByID.add(node);
        dirty = true;
      }
      else if (nodesByID.get(id) != node)
      {
        // With assertions disabled, a node whose id was taken from another function's table is
        // renumbered here instead of failing.
        assert (false) : "Node IDs out of sync. Did you move nodes from one FunDecl to another?";
        
        node.getNodeData().setId(nodesByID.size());
        nodesByID.add(node);
        dirty = true;
      }
      super.visit(node, data);
      return Boolean.valueOf(dirty);
    }
    
    /**
     * Alternative calls are indexed through the IRFunCall overload.
     */
    public Boolean visit(final IRAlternativeFunCall node, final Void data)
    {
      IRFunCall funCall = (IRFunCall)node;
      return visit(funCall, data);
    }
  }
  
  /**
   * Shared by all instances and replaced by readState.
   */
  private static AtomicInteger serializeIDCounter = new AtomicInteger();
  private static boolean compress = true;
  protected IRFunDeclData nodeData;
  /**
   * Transient caches are not serialized; after deserialization they are rebuilt on demand by their
   * getters.
   */
  private transient BasicBlockGraph cfg;
  private transient FunctionPointerResolver funPtrResolver;
  private transient ReachingTypeResolver reachingTypeResolver;
  private transient FragmentResolver stringFragmentResolver;
  private transient ConstantValueResolver cvr;
  private transient ConstantValueResolver ignoreAcrossMethodValueCVR;
  private transient NstSpliceSsi genericSsi;
  private transient boolean inSsiGen;
  private transient boolean isPreprocessed;
  private transient boolean ssaComplete;
  /**
   * Once set by setOldNST, updateCache never writes this instance to the cache.
   */
  private transient boolean isOldNST;
  private static File serializeDir = null;
  

  private static int wellFormedTestCount = 4;
  /**
   * Volatile so that the flags set by the bracket methods are seen by dirty() calls on other
   * threads.
   */
  private transient volatile boolean isAllowDirty;
  private transient volatile boolean change;
  
  /**
   * Creates an empty data object; the constructor that takes a source producer then fills in its
   * collections.
   */
  protected void initNodeData()
  {
    nodeData = new IRFunDeclData();
  }
  
  public IRFunDeclData getNodeData()
  {
    return nodeData;
  }
  
  public static boolean isCompress()
  {
    return compress;
  }
  
  public static void setCompress(boolean compress)
  {
    IRFunDecl.compress = compress;
  }
}
