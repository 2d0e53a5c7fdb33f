/*
 * Builds the call graph for compiled IR units and runs the per-function analysis plugins that
 * depend on it. It also infers constant values for storages. run sends each function through an
 * FGVisitor. The visitor adds caller edges and records field, type and storage accesses. It also
 * collects function-pointer values and assigned constants, then runs every plugin on the function
 * for the first time. complete() drains a worklist of functions whose plugins were rescheduled and
 * then releases the plugin bookkeeping, so run must not be called after it. getAllTargetsForCall
 * works out and caches the targets of a single call on demand. The constant values gathered in
 * storageMetaConstantValuesMap reach their storages only when delayedConstantValues flushes them.
 * computeInferredConstants sorts the storages that are still unresolved into dependency tiers and
 * resolves them tier by tier.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.java.common.EngineEdition;
import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.java.common.SkyException;
import cn.com.solbevel.java.util.ProjectUtil;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.Main;
import cn.com.solbevel.scan.analyzer.AnalysisUtils;
import cn.com.solbevel.scan.analyzer.constants.ConstantPropagator;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.EnumConstant;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlockGraph;
import cn.com.solbevel.scan.analyzer.preproc.DeadCodeDetector;
import cn.com.solbevel.scan.analyzer.preproc.Preprocessor;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.backend.data.Lifetime;
import cn.com.solbevel.scan.backend.data.ModelKey;
import cn.com.solbevel.scan.backend.data.ProgramModel;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunIdentifier;
import cn.com.solbevel.scan.ir.nodes.IRFunctionPointerCall;
import cn.com.solbevel.scan.ir.nodes.IRLateBoundFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.CallGraphEdge;
import cn.com.solbevel.scan.metadata.DirectCallGraphEdge;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Namespace;
import cn.com.solbevel.scan.metadata.NonStaticFieldMeta;
import cn.com.solbevel.scan.metadata.SingletonMeta;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownFieldMeta;
import cn.com.solbevel.scan.metadata.UnknownFunMeta;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.scan.util.collections.Bag;
import cn.com.solbevel.scan.util.collections.GMultiMap;
import cn.com.solbevel.scan.util.collections.LockingLinkedHashSet;
import cn.com.solbevel.scan.util.collections.ThreadSafe;
import cn.com.solbevel.util.SystemUtil;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FLinkedHashSet;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeList;

import com.alibaba.fastjson.annotation.JSONType;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class CallGraphBuilder implements Serializable
{
  /**
   * Writes only four fields, in this order: defined functions, reified functions, the
   * per-call-site pointer cache and the field-to-function-pointer map. readState must read them
   * back in exactly the same order. Plugins, the queue and the access recorder are not written.
   */
  public void writeState(ObjectOutputStream oos) throws IOException
  {
    oos.writeObject(functions);
    oos.writeObject(reifiedFunctions);
    oos.writeObject(funPtrMap);
    oos.writeObject(functionPointersForField);
  }
  
  /**
   * Restores the four fields written by writeState, in the same order, with unchecked casts. It
   * then creates a fresh write lock for reifiedFunctions, because that field is transient and is
   * not part of the written state, and enables dead code detection.
   */
  @SuppressWarnings("unchecked")
  public void readState(ObjectInputStream ois) throws IOException, ClassNotFoundException
  {
    functions = (LockingLinkedHashSet<FunMeta>)ois.readObject();
    reifiedFunctions = (FSet<FunMeta>)ois.readObject();
    funPtrMap = (ConcurrentMap<CallSiteID,FSet<FunMeta>>)ois.readObject();
    functionPointersForField =
      (ConcurrentMap<FieldMeta,Set<FunMeta>>)ois.readObject();
    
    reifiedFunctionsWriteLock = new ReentrantLock();

    DeadCodeDetector.enable();
  }
  
  /**
   * The instance initializer has already created functions and pluginRunBag by the time this body
   * runs. The plugin order set here is fixed: control flow graph first, non-returning second, then
   * the plugin supplied by the back end's labels.
   */
  public CallGraphBuilder(BackEnd nt)
  {
    backEnd = nt;
    rtbuilder = new ReachingTypeVisitor();
    ctbuilder = new CallTargetVisitor();
    
    initCallGraphBuilders();
    
    List<Analysis> l = new ArrayList<>();
    l.add(CONTROL_FLOW_GRAPH_ANALYSIS);
    l.add(NON_RETURNING_ANALYSIS);
    l.add(nt.getLabels().getCallGraphAnalysis());
    // A plugin's position in this array is also its bit in PendingMap and the value the scheduler
    // keeps in its thread-local analysis index, so reordering the list changes which bit each
    // plugin owns.
    analysisPlugins = l.toArray(new Analysis[l.size()]);
    pluginQueue = new FunctionQueue();
    pluginScheduler = new SchedulerImpl(pluginQueue, analysisPlugins);
    
    // The recorder is filled by FGVisitor during run. computeInferredConstants consumes it and
    // then sets it to null.
    fieldAccessRecorder = new FieldAccessRecorder( nt );
    
    storageMetaConstantValuesMap = Maps.newConcurrentMap();
  }

  /**
   * Visits the whole unit with ReachingTypeVisitor. The timer label is popped in finally so that a
   * failing visit does not leave the timer stack unbalanced.
   */
  public void runReachingTypes(IRCompilationUnit nst)
  {
    Timer.push("CallGraphBuilder.ReachingTypes");
    try {
      nst.accept(rtbuilder, null);
    } finally {
      Timer.pop();
    }
  }
  
  public void run(IRCompilationUnit nst)
  {
    Timer.push("CallGraphBuilder");
    try {
      // The file-scope initializer is visited before the function definitions. Each declaration
      // gets its own FGVisitor and is wrapped in beginAllowDirty/endAllowDirty; the end call sits
      // in finally so that an exception still closes the bracket.
      IRFunDecl fsi = nst.getFileScopeInit();
      if(fsi != null)
      {
        fsi.beginAllowDirty();
        try {
          new FGVisitor(fsi,storageMetaConstantValuesMap).visitFunDecl();
        } finally {
          fsi.endAllowDirty();
        }
      }
      // Every visitor shares the same constant-value map, so all functions of all units collect
      // into one map until the next flush.
      nst.acceptFunctionDefinitions(
        new IRVisitorAdapter<Void,Void>()
        {
          public Void visit(IRFunDecl func, Void ignore)
          {
            func.beginAllowDirty();
            try {
              new FGVisitor(func,storageMetaConstantValuesMap).visitFunDecl();
            } finally {
              func.endAllowDirty();
            }
            return null;
          }
        }, null);
    } finally {
      Timer.pop();
    }
  }
  
  /**
   * Goes through accept rather than visitFunDecl. It therefore does not register the function,
   * reset the block graph, build SSA or run plugins, and it does not open the allow-dirty bracket.
   */
  public void revisit(IRFunDecl fun)
  {
    fun.accept(new FGVisitor(fun,storageMetaConstantValuesMap), null);
  }

  /*
   * Moves the collected constant values onto their storages.
   */
  private void delayedConstantValues(ConcurrentMap<StorageMeta,Set<ConstantValue>> storageMetaConstantValuesMap)
  {
    // Every collected value is added to its storage through addConstantValue. This is called after
    // each collection phase and after each resolved tier, so later phases see the values gathered
    // so far.
    for(Map.Entry<StorageMeta,Set<ConstantValue>> smConstantValues : storageMetaConstantValuesMap.entrySet())
    {
      StorageMeta sm = smConstantValues.getKey();
      Set<ConstantValue> constantValues = smConstantValues.getValue();
      for(ConstantValue constantValue : constantValues)
      {
        sm.addConstantValue(constantValue);
      }
    }
    // The map object is shared by every visitor that holds a reference to it. Clearing it in place
    // stops a later flush from adding the same values a second time.
    storageMetaConstantValuesMap.clear();
  }
  
  /*
   * IRFunDecl visitor to compute call targets at all call sites.
   */
  private class FGVisitor extends IRVisitorAdapter<Void, Void>
  {
    /**
     * May be null. visitFunDecl registers the function only when it is not null.
     */
    private final FunMeta currentFun;
    private final IRFunDecl decl;
    /**
     * Works out which functions an expression may point to. It is used for arguments passed to
     * function-pointer parameters and for assignments to function-pointer fields.
     */
    private FunctionPointerResolver fpResolver;
    /**
     * Becomes true when any call visited in this function adds a caller edge that did not exist
     * before.
     */
    private boolean hasNewCallees;
    private ConcurrentMap<StorageMeta,Set<ConstantValue>> storageMetaConstantValuesMap;

    /**
     * One visitor serves exactly one declaration. The function pointer resolver is built for that
     * declaration with no field map.
     */
    private FGVisitor(IRFunDecl decl,ConcurrentMap<StorageMeta,Set<ConstantValue>> storageMetaConstantValuesMap)
    {
      hasNewCallees = false;
      this.decl = decl;
      currentFun = decl.findFunMeta();
      fpResolver = new FunctionPointerResolver(decl,null);

      this.storageMetaConstantValuesMap = storageMetaConstantValuesMap;
    }

    /**
     * Follows this order: web-service proxy check (on Windows, even without a body), a stop when
     * there is no body, registration, a child visit that collects edges, a block graph reset if
     * edges were added, SSA build, then the first plugin run. runAnalysisPluginsInitial asserts
     * that the function has never had plugins run, so this should happen once per function.
     */
    public void visitFunDecl()
    {
      if(SystemUtil.isWindows())
      {
        DotNetWSCGBuilder.checkWSProxyConstructor(decl);
      }
      
      if(decl.getBody() == null)
        return;

      Timer.incrementCounter("CallGraphBuilder.visits");
      
      // The file-scope initializer is never put in functions. It is therefore absent from
      // getAllDefinedFunctions and from the plugin universe set up in complete().
      if(!decl.getName().equals("__file_scope_init"))
      {
        assert currentFun != null : "attempt to insert null funmeta for " + decl.getName();
        if(currentFun != null)
          functions.add(currentFun);
      }
      
      decl.childrenAccept(this, null);
      // Drops the block graph built before the new edges, so that buildSSA and the plugins that
      // follow work from a freshly built graph.
      if(hasNewCallees)
        decl.resetBasicBlockGraph();
      decl.buildSSA();
      
      runAnalysisPluginsInitial(currentFun, decl);
    }
    
    /**
     * A function named as a value rather than called has its resolutions added to reifiedFunctions
     * and marked reified. That set is the pool of candidates for unresolved function-pointer calls
     * in getPotentialPointersForCall.
     */
    @Override
    public Void visit(IRFunIdentifier node, Void ignore)
    {
      List<FunMeta> resolutions = node.getFunResolutions();
      if(resolutions != null)
      {
        // union produces a new immutable set, which replaces the volatile field. The lock
        // serializes writers so that two visitors cannot overwrite each other's additions; readers
        // iterate a snapshot without taking the lock.
        reifiedFunctionsWriteLock.lock();
        try {
          reifiedFunctions = reifiedFunctions.union(resolutions);
        } finally {
          reifiedFunctionsWriteLock.unlock();
        }
        for(FunMeta fm : resolutions)
          fm.setReified();
        return null;

      }
      return null;
    }
    
    @Override
    public Void visit(IROpExp op, Void ignore)
    {
      // Marks the operation as having its address taken before its operands are visited.
      Preprocessor.setHadAddressTaken(op);
      op.childrenAccept(this, null);
      return null;
    }
    
    /**
     * Only named calls get edges here. Each resolution gets a direct edge from currentFun, and
     * virtualBuilder adds more targets into the bucket. Function-pointer parameters of the
     * resolution are annotated. The written type of every call is then checked for access
     * recording, and the arguments are visited last so that nested calls are handled as well.
     */
    @Override
    public Void visit(IRFunCall callSite, Void ignore)
    {
      // Only handle named calls here.

      List<CallTarget> targetBucketList = new ArrayList<>();
      
      if(callSite.isNamedCall())
      {
        // Since it's a named call, we should have been able to resolve it.

        List<FunMeta> resolutions = callSite.getFunResolutions();
        for(FunMeta resolution : resolutions)
        {
          // addCaller returns true only when the edge was not already present, so hasNewCallees
          // reflects real changes.
          boolean newEdge = resolution.addCaller( 
            new DirectCallGraphEdge(currentFun, resolution) );
          if(newEdge)
            hasNewCallees = true;
          
          // Expands each direct target through the virtual builder. The results include whatever
          // that builder derives from the direct target.
          virtualBuilder.addTargetsForCall(targetBucketList,new DirectCallTarget(callSite, resolution)); 

          annotateFunctionPointerArguments(callSite, resolution);
        }
        
        // Sorting before copying into a LinkedHashSet makes the order of edge insertion
        // repeatable. The set keeps the sorted order and drops targets that are equal to one
        // another, so each distinct target adds its edge once.
        Collections.sort(targetBucketList, new CallTargetComparator());
        Set<CallTarget> targetBucket = new LinkedHashSet<>(targetBucketList);
        for(CallTarget callTarget : targetBucket)
        {
          CallGraphEdge cge = callTarget.getCallGraphEdge();
          boolean newCalleeEdge = cge.getCallee().addCaller( cge );
          if(newCalleeEdge)
          {
            hasNewCallees = true;
          }
        }
      }
      // A call whose written type is a pointer to a defined type counts as an access to that type
      // by currentFun.
      Type type = callSite.getTypeAsWritten();
      if(fieldAccessRecorder != null && type instanceof Type.Pointer)
      {
        Type targ = ((Type.Pointer)type).getTarget();
        if(targ instanceof Type.Defined)
        {
          Type.Defined def = (Type.Defined)targ;
          TypeMeta tm = def.getDef();
          fieldAccessRecorder.addAccessor(tm, currentFun);
        }
      }
      
      // Children are visited after the call itself, so a call nested inside an argument is handled
      // after the outer call.
      callSite.childrenAccept(this, null);
      return null;
    }
    
    /**
     * Takes its targets from computeLateBoundTargets, which matches on name, language and argument
     * count, or else returns a placeholder function. Each target gets a late-bound edge and has
     * its function-pointer arguments annotated.
     */
    @Override
    public Void visit(IRLateBoundFunCall call, Void data)
    {
      Collection<FunMeta> targets = computeLateBoundTargets(call);
      
      for(FunMeta tgt : targets)
      {
        if(tgt.addCaller(
          new LateBoundCallGraphEdge(currentFun, tgt)))
        {
          hasNewCallees = true;
        }
        
        annotateFunctionPointerArguments(call, tgt);
      }
      
      call.childrenAccept(this, null);
      return null;
    }

    /**
     * For each argument whose parameter type, after typedefs are unwrapped, is a pointer to a
     * function, the argument is resolved to functions. The result is merged into the program model
     * under FunctionPointerResolver.KEY for the target, keyed by argument index; sets for the same
     * index are unioned.
     */
    private void annotateFunctionPointerArguments(IRFunCall call,
      FunMeta target)
    {
      for(int i=0; i<call.getArgCount(); ++i)
      {
        int typeIndex = i;
        // Surplus arguments to a vararg target reuse the last declared parameter type. Example:
        // params (int, fp) plus varargs, called with 4 args: args 2 and 3 are checked against the
        // fp type. A non-vararg target, or a vararg target with no declared parameters, stops the
        // whole loop at the first surplus argument.
        if(typeIndex >= target.getParameterTypes().length)
        {
          if(target.isVarArg() && target.getParameterTypes().length > 0)
          {
            typeIndex = target.getParameterTypes().length - 1;
          }
          else
            return;
        }
        
        Type pt = target.getParameterTypes()[typeIndex].unwrapAllTypedefs();
        if(pt instanceof Type.Pointer &&
          ((Type.Pointer)pt).getTarget() instanceof Type.Function)
        {
          IRLocation arg = call.getArg(i);
          // An argument that resolves to no function leaves the model unchanged.
          Set<FunMeta> res = fpResolver.resolvePointers(arg);
          if(!res.isEmpty())
            backEnd.getProgramModel().getOrCons( FunctionPointerResolver.KEY, target,
              ConcurrentHashMap::new ).merge(i, res, Sets::union);
        }
      }
      
    }

    /**
     * Records type-level access when the variable's written type points to a defined type, and
     * storage-level access when the resolved declaration has a storage. Writes go to assigners,
     * reads to accessors. Children of the access are not visited.
     */
    @Override
    public Void visit(IRVarAccess node, Void ignore)
    {
      IRVarDecl decl = node.getResolvedDecl();
      Type type = node.getTypeAsWritten(true);
      if(fieldAccessRecorder != null && type instanceof Type.Pointer)
      {
        Type targ = ((Type.Pointer)type).getTarget();
        if(targ instanceof Type.Defined)
        {
          Type.Defined def = (Type.Defined)targ;
          TypeMeta tm = def.getDef();
          if(Tools.isWriteAccess(node))
          {
            fieldAccessRecorder.addAssigner(tm, currentFun);
          }
          else
          {
            fieldAccessRecorder.addAccessor(tm, currentFun);
          }
        }
      }
      // Registers the storage before it is read, so a static local declared in a function has a
      // storage even when it is reached through an access first.
      maybeRegisterStorage( decl );
      StorageMeta storageMeta = decl.getStorageMeta();
      if(storageMeta == null)
        return null;
      if(Tools.isWriteAccess(node))
      {
        fieldAccessRecorder.addAssigner(storageMeta, currentFun);
      }
      else
      {
        fieldAccessRecorder.addAccessor(storageMeta, currentFun);
      }
      return null;
    }
    
    /**
     * Registers the storage before the declaration's children, such as an initializer, are
     * visited.
     */
    @Override
    public Void visit(IRVarDecl decl, Void ignore)
    {
      maybeRegisterStorage(decl);
      decl.childrenAccept(this, null);
      return null;
    }
    
    /**
     * Only static variables declared inside a function are registered. Globals and non-static
     * locals return at once.
     */
    private void maybeRegisterStorage(IRVarDecl decl)
    {
      if(!decl.isStatic() || decl.getEnclosingFunDecl() == null)
        return;
      decl.registerStorage();
    }
    
    /**
     * Records the field itself unless it resolved to an UnknownFieldMeta. It then records the
     * field's type when that is a pointer to a defined type. Reads and writes are told apart by
     * Tools.isWriteAccess.
     */
    @Override
    public Void visit(IRFieldAccess node, Void ignore)
    {
      FieldMeta fm = node.getFieldResolution();
      if(fieldAccessRecorder != null && ! (fm instanceof UnknownFieldMeta))
      {
        if(Tools.isWriteAccess(node))
        {
          fieldAccessRecorder.addAssigner(fm,  currentFun);
        }
        else
        {
          fieldAccessRecorder.addAccessor(fm, currentFun);
        }
      }
      // The field's own written type is checked separately from the field, so one access can
      // record both a field and a type.
      Type type = node.getTypeAsWritten();
      if(fieldAccessRecorder != null && type instanceof Type.Pointer)
      {
        Type targ = ((Type.Pointer)type).getTarget();
        if(targ instanceof Type.Defined)
        {
          Type.Defined def = (Type.Defined)targ;
          TypeMeta tm = def.getDef();
          if(Tools.isWriteAccess(node))
          {
            fieldAccessRecorder.addAssigner(tm, currentFun);
          }
          else
          {
            fieldAccessRecorder.addAccessor(tm, currentFun);
          }
        }
      }
      node.childrenAccept(this, null);
      return null;
    }
    
    /**
     * Does two jobs before visiting children. A runtime-constant target with a storage collects
     * the right-hand side's constant values. A field target of pointer-to-function type collects
     * the functions the right-hand side resolves to into functionPointersForField.
     * getPotentialPointersForCall later reads that map.
     */
    @Override
    public Void visit(IRAssignmentStmt node, Void ignore)
    {
      IRLocation lhsLoc = node.getLhs();
      if (null != lhsLoc && Tools.isRuntimeConstant(lhsLoc))
      {
        StorageMeta sm = resolveStorage(lhsLoc);
        if(sm != null)
        {
          Set<ConstantValue> constValues = node.getRhs().getConstantValues();
          if(constValues != null)
          {
            // The set returned is the one kept in the map for sm, so every visitor adds to one
            // shared set per storage. It is synchronized because several visitors run at the same
            // time.
            Set<ConstantValue> constantValues =
                Parallelizer
                    .competitiveCacheStore(storageMetaConstantValuesMap, sm,
                        Collections.synchronizedSet(new HashSet<ConstantValue>()));

            constantValues.addAll(constValues);
          }
        }
      }
      
      // Sets for the same field from different assignments are unioned, so a field gathers every
      // function ever stored in it.
      if(lhsLoc instanceof IRFieldAccess)
      {
        FieldMeta fm = ((IRFieldAccess)lhsLoc).getFieldResolution();
        Type t = fm.getType().unwrapAllTypedefs();
        if(t instanceof Type.Pointer && ((Type.Pointer)t).getTarget() instanceof Type.Function)
        {
          
          Set<FunMeta> res = fpResolver.resolvePointers(node.getRhs());

          if(!res.isEmpty())
            functionPointersForField.merge(fm, res, Sets::union);
        }
      }
      super.visit(node, null);
      return null;
    }
  }

  /**
   * Collects constants only, with the same rules as FGVisitor's assignment handling but without
   * edges, access records or plugins. buildFieldConstantValue uses it.
   */
  private class FieldConstantValue extends IRVisitorAdapter<Void, Void>
  {
    private IRFunDecl decl;
    private ConcurrentMap<StorageMeta,Set<ConstantValue>> storageMetaConstantValuesMap;

    private FieldConstantValue(IRFunDecl decl,ConcurrentMap<StorageMeta,Set<ConstantValue>> storageMetaConstantValuesMap)
    {
      this.decl = decl;
      this.storageMetaConstantValuesMap = storageMetaConstantValuesMap;
    }

    public void visitFunDecl()
    {
      decl.childrenAccept(this,null);
    }

    @Override
    public Void visit(IRAssignmentStmt node, Void ignore)
    {
      IRLocation lhsLoc = node.getLhs();
      if (null != lhsLoc && Tools.isRuntimeConstant(lhsLoc))
      {
        StorageMeta sm = resolveStorage(lhsLoc);
        if (sm != null)
        {
          Set<ConstantValue> constValues = node.getRhs().getConstantValues();
          if (constValues != null)
          {
            Set<ConstantValue> constantValues = Parallelizer.competitiveCacheStore(storageMetaConstantValuesMap,sm,Collections.synchronizedSet(new HashSet<ConstantValue>()));
            constantValues.addAll(constValues);
          }
        }
      }
      super.visit(node, null);
      return null;
    }
  }

  /**
   * Visits one function that modifies a storage, with that storage as the visit argument, and adds
   * every value assigned to it to the shared map. null is added when the assigned value is not
   * constant, or when the storage may already have been observed. That happens once used is true,
   * after any call other than a remembered constructor call, or after a matching access.
   */
  public static class MicroConstantValueResolver extends IRVisitorAdapter<StorageMeta,Void>
  {
    /**
     * Starts false for each new resolver, so every modifier function is judged on its own.
     */
    private boolean used;

    private FunMeta funMetaBeingAnalyzed;

    private IRFunCall objectConstructorFunCall;

    private ConcurrentMap<StorageMeta,Set<ConstantValue>> storageMetaConstantValuesMap;

    public MicroConstantValueResolver(FunMeta funMeta,ConcurrentMap<StorageMeta,Set<ConstantValue>> storageMetaConstantValuesMap)
    {
      this.funMetaBeingAnalyzed = funMeta;
      
      this.storageMetaConstantValuesMap = storageMetaConstantValuesMap;
    }

    /**
     * When the class of a constructor lists the language's root class among its superclasses, the
     * first call statement of the body is remembered so it does not set used. Example: a body that
     * starts with a call statement and then assigns 1 records {1} without null.
     */
    @Override
    public Void visit(IRFunDecl node, StorageMeta variableBeingResolved)
    {
      // 如果当前方法为构造函数。并且extends Object 则扫描第1个funCall
      if(funMetaBeingAnalyzed.isConstructor())
      {
        TypeMeta classTypeMeta = funMetaBeingAnalyzed.getEnclosingType();
        
        if(classTypeMeta == null)
          return super.visit(node, variableBeingResolved);
        Set<TypeMeta> supers = classTypeMeta.getSuperClasses();
        if(supers != null)
        {
          boolean isExtendObject = false;
          for(TypeMeta typeMeta : supers)
          {
            if(typeMeta.equals(node.getLanguage().getRootClass()))
            {
              isExtendObject = true;
              break;
            }
          }
          if(isExtendObject)
          {
            objectConstructorFunCall = getFirstFunCall(node);
          }
        }
      }
      
      return super.visit(node, variableBeingResolved);
    }
    
    /**
     * Returns null when there is no body, when the body is empty, or when the first statement is
     * not a call statement. Only the first statement is looked at.
     */
    private IRFunCall getFirstFunCall(IRFunDecl funDecl)
    {
      IRFunCall firstFunCall = null;
      IRBlock body = funDecl.getBody();
      if(body == null)
      {
        return firstFunCall;
      }
      List<IRStatement> statements = body.getStatements();
      if(CollectionUtils.isEmpty(statements))
      {
        return firstFunCall;
      }
      IRStatement statement = statements.get(0);
      if(!(statement instanceof IRCallStmt))
      {
        return firstFunCall;
      }
      
      IRCallStmt callStmt = Util.cast(statement);
      firstFunCall = callStmt.getCall();
      return firstFunCall;
    }
    
    /**
     * Any call other than the remembered first call counts as a use. Assignments visited after it
     * add a null marker.
     */
    @Override
    public Void visit(IRFunCall node, StorageMeta variableBeingResolved)
    {
      if(!used && (objectConstructorFunCall == null || !objectConstructorFunCall.equals(node)))
      {
        used = true;
      }

      return super.visit(node, variableBeingResolved);
    }
    
    /**
     * Only a read of a field that matches the storage sets used. Writes to it do not.
     */
    @Override
    public Void visit(IRFieldAccess node, StorageMeta variableBeingResolved)
    {
      if(!used)
      {
        StorageMeta sm = resolveStorageMeta(node, variableBeingResolved);
        if(variableBeingResolved.equals(sm) && !Tools.isWriteAccess(node))
        {
          used = true;
        }
      }
      
      return super.visit(node, variableBeingResolved);
    }
    
    /**
     * Unlike field access, any matching variable access sets used, whether it reads or writes.
     */
    @Override
    public Void visit(IRVarAccess node, StorageMeta variableBeingResolved)
    {
      if(!used)
      {
        StorageMeta sm = resolveStorageMeta(node, variableBeingResolved);
        if(variableBeingResolved.equals(sm))
        {
          used = true;
        }
      }
      
      return super.visit(node, variableBeingResolved);
    }
    
    /**
     * The assignment's values are recorded before its children are visited. Accesses inside this
     * assignment therefore affect only later assignments.
     */
    @Override
    public Void visit(IRAssignmentStmt node, StorageMeta variableBeingResolved)
    {
      IRLocation lhsLoc = node.getLhs();
      if(null != lhsLoc)
      {
        StorageMeta sm = resolveStorageMeta(lhsLoc, variableBeingResolved);
        if (variableBeingResolved.equals(sm))
        {
          // Record the assigned constant values; null marks a value that isn't constant.
          IRExpression rhs = node.getRhs();
          Set<ConstantValue> constValues = rhs.getConstantValues();
          Set<ConstantValue> constantValues =
              Parallelizer.competitiveCacheStore(storageMetaConstantValuesMap,
                  sm, new HashSet<ConstantValue>());
          if (constValues != null)
          {
            constantValues.addAll(constValues);
          }
          // A null in the set tells attemptResolution that the storage is still unresolved.
          if(constValues == null || used)
          {
            constantValues.add(null);
          }
          
        }
      }
      super.visit(node, variableBeingResolved);
      return null;
    }

    /**
     * Falls back for instance fields. A location with no storage still matches when it is a field
     * access whose field equals the field of the NonStaticFieldMeta being resolved, whichever
     * object the access goes through.
     */
    private StorageMeta resolveStorageMeta(IRLocation lhsLoc, StorageMeta variableBeingResolved)
    {
      StorageMeta sm = resolveStorage(lhsLoc);
      if(sm == null && lhsLoc instanceof IRFieldAccess
          && variableBeingResolved instanceof NonStaticFieldMeta)
      {
        if(((IRFieldAccess)lhsLoc).getFieldResolution()
          .equals(((NonStaticFieldMeta)variableBeingResolved).getField()))
        {
          sm = variableBeingResolved;
        }
      }
      return sm;
    }
  }

  /**
   * Wraps every function in the allow-dirty bracket. It sets reaching types on assignments and
   * calls the type and metadata getters on accesses, types and declarations, discarding their
   * results.
   */
  private class ReachingTypeVisitor extends IRVisitorAdapter<FunMeta,Void>
  {
    @Override
    public Void visit(IRFunDecl func, FunMeta data)
    {
      func.beginAllowDirty();
      try {

        return super.visit(func, data);
      } finally {
        func.endAllowDirty();
      }
    }
    
    @Override
    public Void visit(IRAssignmentStmt node, FunMeta data)
    {
      Preprocessor.setReachingTypes(node);
      return super.visit(node, data);
    }
    
    @Override
    public Void visit(IRVarAccess node, FunMeta data)
    {
      // Called only for its effect; the returned type is ignored.
      node.getTypeAsWrittenFromAccess();
      return super.visit(node, data);
    }
    
    @Override
    public Void visit(IRType node, FunMeta data)
    {
      node.getType();
      return super.visit(node, data);
    }
    
    @Override
    public Void visit(IRVarDecl varDecl, FunMeta data)
    {
      varDecl.getMetaData();
      
      return super.visit(varDecl, data);
    }
  }

  /**
   * Finds which storages being resolved read another storage in their assigned value, and turns
   * that into ordered tiers. The visit argument pairs the storage that may be read with the full
   * set of storages being resolved.
   */
  private static class StorageSorter extends IRVisitorAdapter<Pair<StorageMeta,Set<StorageMeta>>,Void>
  {
    private Set<StorageMeta> notDependent;
    /**
     * Maps a storage to the storages whose assignments read it, that is, the storages that must
     * come after it.
     */
    private ConcurrentMap<StorageMeta,Set<StorageMeta>> dependencyMap = new ConcurrentHashMap<>();
    /**
     * Thread-local because one sorter is visited from several threads at once by multithreadP0.
     */
    private ThreadLocal<StorageMeta> currentLHS = new ThreadLocal<>();

    public StorageSorter(Set<StorageMeta> fullList)
    {
      notDependent = Collections.synchronizedSet(new HashSet<>(fullList));
    }

    /**
     * Marks the assignment's left side as current only when it is itself being resolved. It is
     * cleared in finally so that later locations on the same thread are not charged to it.
     */
    @Override
    public Void visit(IRAssignmentStmt node, Pair<StorageMeta,Set<StorageMeta>> data)
    {
      Set<StorageMeta> beingResolved = data.getRight();
      IRLocation lhsLoc = node.getLhs();
      if(null != lhsLoc)
      {
        StorageMeta sm = resolveStorage(lhsLoc);
        if(beingResolved.contains(sm))
        {
          currentLHS.set(sm);
        }
      }

      try {
        super.visit(node, data);
      } finally {
        currentLHS.remove();
      }
      return null;
    }

    /**
     * A read of the dependsOn storage inside such an assignment records the current left side as
     * dependent on it, and removes that left side from the independent set.
     */
    @Override
    public Void visit(IRLocation node, Pair<StorageMeta,Set<StorageMeta>> data)
    {
      StorageMeta dependsOn = data.getLeft();

      if (null != currentLHS.get() && !Tools.isWriteAccess(node))
      {
        StorageMeta currentCandidate = resolveStorage(node);
        if (dependsOn.equals(currentCandidate))
        {
          Set<StorageMeta> dependencies =
              Parallelizer.competitiveCacheStore(dependencyMap, dependsOn, new HashSet<StorageMeta>());
          dependencies.add(currentLHS.get());
          notDependent.remove(currentLHS.get());
        }
      }
      
      super.visit(node, data);
      return null;
    }

    /**
     * Tier zero holds the storages that depend on nothing. The temporary maps are dropped
     * afterwards, so the sorter cannot be completed twice.
     */
    public List<Set<StorageMeta>> complete()
    {
      List<Set<StorageMeta>> ret = new ArrayList<>();
      Set<StorageMeta> addedDependsOn = new HashSet<>();

      sortStorages(notDependent, ret, addedDependsOn);

      // Dispose of temporary data structures
      currentLHS = null;
      dependencyMap = null;
      notDependent = null;

      return ret;
    }

    /**
     * Starts a new tier for the given storages and walks them in natural sorted order, so the
     * tiers come out the same across runs.
     */
    private void sortStorages(Set<StorageMeta> toAdd, List<Set<StorageMeta>> ret, Set<StorageMeta> addedDependsOn)
    {
      Set<StorageMeta> tier = new LinkedHashSet<>();
      ret.add(tier);
      Set<StorageMeta> sortToAdd = Sets.newTreeSet(toAdd);

      sortStorages(sortToAdd, ret, tier, addedDependsOn);
    }

    /**
     * Example: a = 1; b = a + 1; c = b * 2 gives independent {a} and dependents a to {b}, b to
     * {c}. The result is [{a}, {b}, {c}]. A storage reached again on a deeper path is removed from
     * its earlier tier and placed in the deeper one, so it ends up after what it reads.
     */
    private void sortStorages(Set<StorageMeta> toAdd, List<Set<StorageMeta>> ret, Set<StorageMeta> currentTier, Set<StorageMeta> addedDependsOn)
    {
      for(StorageMeta field : toAdd)
      {
        // If the Field was previously ordered, it cannot be ordered again
        if(addedDependsOn.contains(field))
          continue;

        // Remove the field from any previous tiers
        for(Set<StorageMeta> tier : ret)
        {
          if(tier.contains(field))
            tier.remove(field);
        }

        // Add the field to the current tier
        currentTier.add(field);

        // Add any fields this field dependsOn to the current tier, directly or indirectly
        Set<StorageMeta> dependencies = dependencyMap.get(field);
        if(dependencies != null)
        {
          addedDependsOn.add(field);
          // Each branch gets its own copy of the storages expanded along the current path. A
          // storage met again on that same path is skipped, which stops cycles, while sibling
          // branches can still place it.
          sortStorages(dependencies, ret, new HashSet<>(addedDependsOn));
        }
      }
    }
  }

  /*
   * 所有定义的方法集合
   */
  private LockingLinkedHashSet<FunMeta> functions;
  /**
   * Counts how many times each function's plugins have run. The initial run requires zero,
   * scheduleAnalysis stops queuing at PLUGIN_ANALYSIS_MAX_FUNCTION_REVISITS, and the bag is set to
   * null in complete().
   */
  private Bag<FunMeta> pluginRunBag;
  private final ReachingTypeVisitor rtbuilder;
  private final CallTargetVisitor ctbuilder;
  private final List<IndirectCallGraphBuilder.Callsite> indirectCGBuildersCallsite =
      new ArrayList<IndirectCallGraphBuilder.Callsite>();
  private final List<IndirectCallGraphBuilder.Target> indirectCGBuildersTarget =
  new ArrayList<IndirectCallGraphBuilder.Target>();
  {
    // This initializer runs before the constructor body, so the function set and bag already exist
    // when the constructor's calls use them.
    functions = new LockingLinkedHashSet<>();
    pluginRunBag = new Bag<>();
  }

  /**
   * A program-model entry under this key marks a function in which no basic block ends in a return
   * statement.
   */
  public static final ModelKey<FunMeta,Boolean> NON_RETURNING_KEY =
      ProgramModel.mkKey("NonReturning", Lifetime.FOREVER);

  /* The set of FunMetas reachable from some statically-initialize data
   * structure, presumably called via function pointer. */
  private volatile FSet<FunMeta> reifiedFunctions = FLinkedHashSet.emptySet();
  /**
   * Taken only by writers. Readers use the volatile snapshot without locking.
   */
  private transient Lock reifiedFunctionsWriteLock = new ReentrantLock();
  /**
   * Caches, per call site, the reified functions whose signature matches an unresolved
   * function-pointer call. It is filled once per site.
   */
  private ConcurrentMap<CallSiteID,FSet<FunMeta>> funPtrMap = new ConcurrentHashMap<>();

  private final VirtualCGBuilder virtualBuilder = new VirtualCGBuilder();
  private final BackEnd backEnd;

  /**
   * Once a function's plugins have run this many times, scheduling it sets its pending bit but no
   * longer queues it.
   */
  private static final int PLUGIN_ANALYSIS_MAX_FUNCTION_REVISITS = 10;
  private final Analysis[] analysisPlugins;
  private final FunctionQueue pluginQueue;
  private final SchedulerImpl pluginScheduler;
  /**
   * Keeps a bitset of pending plugins per function. It is set to null in complete().
   */
  private PendingMap pendingMap = new PendingMap();

  /**
   * Collects, per function-pointer field, every function assigned to it. It is passed to each
   * function's pointer resolver.
   */
  private ConcurrentMap<FieldMeta,Set<FunMeta>> functionPointersForField = new ConcurrentHashMap<>();

  private FieldAccessRecorder fieldAccessRecorder;

  /**
   * Holds the tiers from StorageSorter. It is null until computeInferredConstants sorts, and
   * computeSortInferredConstants does nothing while it is null.
   */
  private List<Set<StorageMeta>> topologicalSorts;

  private ConcurrentMap<StorageMeta,Set<ConstantValue>> storageMetaConstantValuesMap;

  /**
   * Copied from the recorder only for the FSPROJECT edition. Otherwise these stay null unless the
   * setters fill them.
   */
  private GMultiMap.Concurrent<FieldMeta, FunMeta> fieldAccessors;
  private GMultiMap.Concurrent<FieldMeta, FunMeta> fieldAssigners;

  /**
   * Identifies a call site by source location and argument count. Two calls at the same location
   * with the same count share one funPtrMap entry.
   */
  private static class CallSiteID implements Serializable
  {
    private final SourceLocation si;
    private final int args;

    public CallSiteID(IRFunCall fc)
    {
      si = fc.getSourceInfo();
      args = fc.getArgCount();
    }

    @Override
    public boolean equals(Object o)
    {
      if (this == o)
        return true;
      if (!(o instanceof CallSiteID))
        return false;
      CallSiteID callSiteID = (CallSiteID)o;
      if (callSiteID.args == args && si.equals(callSiteID.si))
      {
        return true;
      }
      return false;
    }

    @Override
    public int hashCode()
    {
      // Uses the same two fields as equals, so equal IDs hash alike.
      return si.hashCode() + args;
    }
  }

  /**
   * JSON output is limited to target and callSite. The no-argument constructor and the setters
   * allow an instance to be built field by field.
   */
  @JSONType(includes = {"target", "callSite"})
  public static final class DirectCallTarget implements CallTarget
  {
    private IRFunCall callSite;
    private FunMeta target;

    public DirectCallTarget()
    {
    }

    public void setCallSite(IRFunCall callSite)
    {
      this.callSite = callSite;
    }

    public void setTarget(FunMeta target)
    {
      this.target = target;
    }

    public DirectCallTarget(IRFunCall callSite, FunMeta resolution)
    {
      this.callSite = callSite;
      target = resolution;
    }

    @Override
    public IRFunCall getCallSite()
    {
      return callSite;
    }

    @Override
    public FunMeta getTarget()
    {
      return target;
    }

    @Override
    public String getKind()
    {
      return "direct";
    }

    // The caller is found from the call site's enclosing declaration. An existing direct edge to
    // the same target is returned so addCaller sees the same edge again; otherwise a new edge is
    // created.
    @Override
    public CallGraphEdge getCallGraphEdge()
    {
      FunMeta from = callSite.getEnclosingFunDecl().findFunMeta();
      Set<CallGraphEdge> edges = from.getCalleeEdges();
      // Reuse an existing direct edge to the target if there is one
      for(CallGraphEdge edge : edges)
      {
        if(edge instanceof DirectCallGraphEdge && edge.getCallee().equals(target))
          return edge;
      }
      return new DirectCallGraphEdge(from, target);
    }

    @Override
    public IRAlternativeFunCall getAlternativeCall()
    {
      return null;
    }

    // A direct target is the only member of its family, so the size is 1 and the index 0.
    @Override
    @ThreadSafe
    public int getFamilySize()
    {
      return 1;
    }

    @Override
    @ThreadSafe
    public int getFamilyIndex()
    {
      return 0;
    }

    @Override
    public boolean isDirect()
    {
      return true;
    }

    @Override
    public ConfidenceFactor getConfidence()
    {
      return ConfidenceFactor.UNITY;
    }
  }

  /**
   * An analysis plugin. getTask supplies the work run on a function; processInitial decides
   * whether that work runs on the first visit; processChange reacts when some analysis changed a
   * function; complete runs once after the worklist is drained.
   */
  public abstract static class Analysis
  {
    public final String name;

    public Analysis(String name)
    {
      this.name = name;
    }

    @Override
    public String toString()
    {
      return name;
    }

    /**
     * triggerChange tells every analysis that a function changed, naming the current analysis as
     * the cause. scheduleAnalysis marks the current analysis as pending for the function.
     */
    public interface Scheduler
    {
      void triggerChange(FunMeta fm);

      void scheduleAnalysis(FunMeta fm);
    }

    /**
     * runAnalysisPlugin runs only Cfg tasks, handing them the function's basic block graph. Any
     * other task type reaches an assertion there.
     */
    public static abstract class Task
    {
      public static abstract class Cfg extends Task
      {
        public abstract void run(Scheduler scheduler, FunMeta fm, BasicBlockGraph bbg);
      }

      public static abstract class CallPushdown<T> extends Task
      {
        public abstract T gather(Scheduler scheduler, FunMeta fm,
          IRFunCall call);

        public abstract void push(Scheduler scheduler, FunMeta fm,
          IRFunCall call, T gathered);
      }
    }

    public abstract Task getTask();

    public abstract boolean processInitial(FunMeta fm);

    public abstract void processChange(Scheduler scheduler, FunMeta fm,
      Analysis trigger);

    public abstract void complete();
  }

  /**
   * Its task resets a function's block graph, and it never runs on the first visit. When a
   * function is marked non-returning, this analysis triggers a change on each caller. That makes
   * it the cause, so each caller gets both its block graph reset and non-returning scheduled;
   * within one run the reset comes first because of plugin order.
   */
  public static final Analysis CONTROL_FLOW_GRAPH_ANALYSIS = new Analysis(
    "ControlFlowGraph")
  {
    private final Task clearTask = new Task.Cfg()
    {
      @Override
      public void run(Scheduler scheduler, FunMeta fm, BasicBlockGraph bbg)
      {
        IRFunDecl decl = fm.getDecl();
        if(decl != null)
          decl.resetBasicBlockGraph();
      }
    };

    @Override
    public Task getTask()
    {
      return clearTask;
    }

    @Override
    public boolean processInitial(FunMeta fm)
    {
      return false;
    }

    // Rescheduling only happens when this analysis was the cause. A change caused by the
    // non-returning analysis is passed on to the callers instead.
    @Override
    public void processChange(Scheduler scheduler, FunMeta fm, Analysis analysis)
    {
      if(analysis == CONTROL_FLOW_GRAPH_ANALYSIS)
      {
        scheduler.scheduleAnalysis(fm);
      }
      
      if(analysis == NON_RETURNING_ANALYSIS)
      {
        for(FunMeta caller : fm.getCallers())
        {
          scheduler.triggerChange(caller);
        }
      }
    }

    @Override
    public void complete()
    {
    }
  };

  /**
   * Marks a function non-returning when no basic block ends in a return statement. It records this
   * in the program model and triggers a change so that callers are revisited.
   */
  public static final Analysis NON_RETURNING_ANALYSIS = new Analysis("NonReturning")
  {
    private final Task returnStatementFinder = new Task.Cfg()
    {
      @Override
      public void run(Scheduler scheduler, FunMeta fm, BasicBlockGraph bbg)
      {
        if(!hasReturn(bbg))
        {
          MessageManager.logVerbose("Marked " + fm.getCanonicalName() + " as non-returning");
          BackEnd.getInstance().getProgramModel().put(NON_RETURNING_KEY, fm, Boolean.TRUE);
          scheduler.triggerChange(fm);
        }
      }

      // Only each block's last statement is checked. A return statement elsewhere in a block does
      // not count.
      private boolean hasReturn(BasicBlockGraph bbg)
      {
        for(BasicBlock bb : bbg)
        {
          IRStatement lastStmt = bb.getEndStmt();
          if(lastStmt instanceof IRReturnStmt)
            return true;
        }
        return false;
      }
    };

    @Override
    public Task getTask()
    {
      return returnStatementFinder;
    }

    // Skips the first run for functions that AnalysisUtils already reports as non-returning.
    @Override
    public boolean processInitial(FunMeta fm)
    {
      return !AnalysisUtils.isNonReturningFunction(fm);
    }

    @Override
    public void processChange(Scheduler scheduler, FunMeta fm, Analysis analysis)
    {
      if(analysis == CONTROL_FLOW_GRAPH_ANALYSIS)
      {
        if(AnalysisUtils.isNonReturningFunction(fm))
          return;
        scheduler.scheduleAnalysis(fm);
      }
    }

    @Override
    public void complete()
    {
    }
  };

  /**
   * Works in two phases. Until initializeRevisits, additions go into an insertion-ordered set;
   * after it, they go into a priority queue ranked by initialSort. initial becoming null marks the
   * switch.
   */
  private class FunctionQueue
  {
    private Set<FunMeta> initial = Collections.synchronizedSet(new LinkedHashSet<FunMeta>());
    private PriorityBlockingQueue<FunMeta> queue = null;

    /**
     * Functions with fewer callees come first. For equal callee counts, more callers come first,
     * then unique name, then source location, then hash code. Example: callees 2 and 3 put the
     * first function first; with 2 callees each and 5 versus 1 callers, 1 - 5 = -4 puts the first
     * function first.
     */
    private final Comparator<FunMeta> initialSort = 
      (f1,f2) ->
      {
          int f1a = f1.getCalleeEdges().size();
          int f1b = f1.getCallerEdges().size();
          int f2a = f2.getCalleeEdges().size();
          int f2b = f2.getCallerEdges().size();
          if (f1a < f2a)
            return -1;
          else if (f1a == f2a)
          {
            if(f1b == f2b)
            {
              int compare = f1.getUniqueName().compareTo(f2.getUniqueName());
              if(compare == 0)
              {
                // Fallback, just to ensure that the sort is stable across runs
                compare = ((f1.getSourceLocation() != null && f2.getSourceLocation() != null) ?
                  f1.getSourceLocation().compareTo(f2.getSourceLocation())
                : 0);
                if(compare == 0)
                {
                  return f1.hashCode() - f2.hashCode();
                }
                else
                  return compare;
              }
              else
                return compare;
            }
            else
              return f2b - f1b;
          }
          else
            return 1;
      };
    
    /**
     * Ranks the whole universe once, so the queue compares stored ranks instead of calling
     * initialSort. Every function queued from then on must be in the universe, since the
     * comparator unboxes its rank.
     */
    public void initializeRevisits(Collection<FunMeta> universe)
    {
      // We precompute this map to avoid making repeated comparator
      // invocations:
      Map<FunMeta,Integer> defaultOrder = initializeUniverse(universe);
      // Capacity is at least 10. Functions queued during run are moved in, and initial is
      // released.
      queue = new PriorityBlockingQueue<>(Math.max(10, initial.size()),
        (f1,f2) -> defaultOrder.get(f1) - defaultOrder.get(f2));
      queue.addAll(initial);
      initial = null;
    }

    /**
     * Callers set a pending bit before adding; the assertion checks this.
     */
    public void add(FunMeta fm)
    {
      // The pending bitset can't be empty:
      assert pendingMap.checkAny(fm);

      if(initial != null)
        initial.add(fm);
      else
      {
        boolean added = queue.add(fm);
        assert added;
      }
    }

    /**
     * Returns null when the queue is empty.
     */
    public FunMeta next()
    {
      FunMeta fm = queue.poll();
      // The pending bitset can't be empty:
      assert fm == null || pendingMap.checkAny(fm);
      return fm;
    }

    public boolean isEmpty()
    {
      return queue.isEmpty();
    }

    private Map<FunMeta,Integer> initializeUniverse(Collection<FunMeta> universe)
    {
      Map<FunMeta,Integer> defaultOrder = new HashMap<>(universe.size());

      FunMeta[] sort = universe.toArray(new FunMeta[universe.size()]);
      Arrays.sort(sort, initialSort);

      for(int i = 0; i < sort.length; ++i)
      {
        FunMeta fm = sort[i];
        defaultOrder.put(fm, i);
      }
      return defaultOrder;
    }
  }

  /**
   * Holds one int bitset per function, with bit i standing for plugin i. A function that is absent
   * reads as 0. Example: add 0, then add 2 gives 5; removing 0 gives 4; check(2) and checkAny are
   * then true.
   */
  private class PendingMap
  {
    private final Map<FunMeta, Integer> values = Collections.synchronizedMap(new HashMap<FunMeta, Integer>());
    
    private int get(FunMeta fm)
    {
      return values.containsKey(fm) ?
        values.get(fm) : 0;
    }
    
    public void add(FunMeta fm, int index)
    {
      int value = get(fm);
      value |= (1 << index);
      values.put(fm, value);
    }
    
    public void remove(FunMeta fm, int index)
    {
      int value = get(fm);
      value &= ~(1 << index);
      values.put(fm, value);
    }
    
    public boolean check(FunMeta fm, int index)
    {
      int mask = 1 << index;
      return ((get(fm) & mask) == mask);
    }
    
    public boolean checkAny(FunMeta fm)
    {
      return (get(fm) != 0);
    }
  }
  
  /**
   * Schedules on behalf of the plugin whose index is in the thread-local. The index is -1 when no
   * plugin is running on the thread, which the assertions in both methods rely on.
   */
  private class SchedulerImpl implements Analysis.Scheduler
  {
    private final FunctionQueue queue;
    private final Analysis[] analyses;
    /**
     * runAnalysisPluginsInitial and runAnalysisPluginsTriggered set this around each plugin and
     * then remove it, so it falls back to -1.
     */
    private ThreadLocal<Integer> currentAnalysisIndex =
      new ThreadLocal<Integer>()
    {
      @Override
      protected Integer initialValue()
      {
        return -1;
      }
    };

    public SchedulerImpl(FunctionQueue queue, Analysis[] analyses)
    {
      this.queue = queue;
      this.analyses = analyses;
    }

    /**
     * Every analysis reacts in index order. The index is switched to each reacting analysis, so
     * anything it schedules lands on its own bit and any trigger it fires names it as the cause.
     * The original index is restored afterwards.
     */
    @Override
    public void triggerChange(FunMeta fm)
    {
      // Someone called a triggerChange unprepared:
      assert currentAnalysisIndex.get() != -1;

      int savedAnalysisIndex = currentAnalysisIndex.get();
      Analysis triggeringAnalysis = analyses[currentAnalysisIndex.get()];
      for(int i = 0 ; i < analyses.length; ++i)
      {
        currentAnalysisIndex.set(i);
        analyses[i].processChange(this, fm, triggeringAnalysis);
      }
      currentAnalysisIndex.set(savedAnalysisIndex);
    }

    /**
     * Always sets the bit. The function is queued only when no bit was already pending, it has run
     * at least once, and it has run fewer than PLUGIN_ANALYSIS_MAX_FUNCTION_REVISITS times. A
     * function still in its first run only gets the bit; runAnalysisPluginsInitial queues it
     * afterwards.
     */
    @Override
    public void scheduleAnalysis(FunMeta fm)
    {
      // Someone scheduled an analysis unprepared:
      assert currentAnalysisIndex.get() != -1;

      boolean alreadyScheduled = (
        pendingMap.checkAny(fm)
        ||
        pluginRunBag.count(fm) == 0);

      pendingMap.add(fm, currentAnalysisIndex.get());

      if(alreadyScheduled)
        return;
      // Above the limit the bit stays set. checkAny is then true, so later calls for this function
      // return early as already scheduled.
      if( pluginRunBag.count(fm) >= PLUGIN_ANALYSIS_MAX_FUNCTION_REVISITS )
      {
        Timer.incrementCounter("CallGraphBuilder.Plugins.RevisitLimiter");
        return;
      }
      queue.add(fm);
    }

    public ThreadLocal<Integer> getCurrentAnalysisIndex()
    {
      return currentAnalysisIndex;
    }

    public void setCurrentAnalysisIndex(ThreadLocal<Integer> currentAnalysisIndex)
    {
      this.currentAnalysisIndex = currentAnalysisIndex;
    }
  }

  /**
   * Requires that the function has never had plugins run. Each plugin's pending bit is cleared
   * before processInitial, so an earlier request is covered by this run. A failing plugin is
   * logged and the remaining plugins still run.
   */
  private void runAnalysisPluginsInitial(FunMeta fm, IRFunDecl fd)
  {
    int count = pluginRunBag.count(fm);
    
    assert count == 0:
      fm.getCanonicalName() + " in " + fd + " : " + count;

    for(int i = 0; i < analysisPlugins.length; ++i)
    {
      Analysis plugin = analysisPlugins[i];
      // Clearing the bit before the run means a plugin that reschedules itself during
      // processInitial leaves its bit set again.
      pendingMap.remove(fm, i);
      pluginScheduler.getCurrentAnalysisIndex().set(i);
      try {
        boolean needToRun = plugin.processInitial(fm);
        if(needToRun)
          runAnalysisPlugin(plugin, pluginScheduler, fm, fd);
      } catch(Exception e) {
        MessageManager.warnInternal(20292, e, plugin);
      } finally {
        pluginScheduler.getCurrentAnalysisIndex().remove();
      }
    }
    
    // The count becomes 1 before the check. Anything scheduled during this run is queued once,
    // here.
    pluginRunBag.add(fm);
    if(pendingMap.checkAny(fm))
      pluginQueue.add(fm);
  }

  /**
   * Runs only the plugins whose bits are set, in index order. Each bit is cleared before its
   * plugin runs, so a plugin can reschedule the same function from inside its own run.
   */
  private void runAnalysisPluginsTriggered(FunMeta fm, IRFunDecl fd)
  {
    for(int i = 0; i < analysisPlugins.length; ++i)
    {
      Analysis plugin = analysisPlugins[i];
      boolean needToRun = pendingMap.check(fm, i);
      if(needToRun)
      {
        pendingMap.remove(fm, i);
        pluginScheduler.getCurrentAnalysisIndex().set(i);
        try {
          runAnalysisPlugin(plugin, pluginScheduler, fm, fd);
        } catch(Exception e) {
          MessageManager.warnInternal(20293, e, plugin);
        } finally {
          pluginScheduler.getCurrentAnalysisIndex().remove();
        }
      }
    }
    
    pluginRunBag.add(fm);
  }

  /**
   * Flushes constants and publishes all defined functions as the back end's universe. It then
   * ranks the queue and reruns pending plugins until the queue is empty, and finally lets every
   * plugin complete.
   */
  public void complete()
  {
    try {
      delayedConstantValues(storageMetaConstantValuesMap);
      
      MessageManager.logStatus("Completing call graph");

      FList<FunMeta> universe = new FTreeList<>( getAllDefinedFunctions() );

      backEnd.setUniverse( universe);

      pluginQueue.initializeRevisits(universe);

      // Rerun the plugins on the functions that still have pending analyses
      while(!pluginQueue.isEmpty())
      {
        Timer.incrementCounter("CallGraphBuilder.Plugins.Revisits");
        FunMeta fm = pluginQueue.next();
        runAnalysisPluginsTriggered(fm, fm.getDecl());
      }

      completeAnalysisPlugins();
    } finally {
      // Cleared even on failure. visitFunDecl needs both through runAnalysisPluginsInitial, so
      // functions cannot be visited after this.
      pluginRunBag = null;
      pendingMap = null;
    }
  }

  private FList<FunMeta> pruneCallGraph()
  {
    HashSet<FunMeta> workset = new LinkedHashSet<>();
    Collection<FunMeta> allFns = NameTable.getBACKEND().getAllFunctions();
    HashMap<String,ArrayList<FunMeta>> canonFns = null;

    for(String s : new ArrayList<String>())
    {
      if(!s.contains("."))
      {
        Iterable<FunMeta> fms = NameTable.getBACKEND().getFunctionsByLocalName(s);
        if(!fms.iterator().hasNext())
          Main.STDOUT.println("Can't find call graph prune root: " + s);
        
        for(FunMeta fm : fms)
          workset.add(fm);
      }
      else
      {
        if(canonFns == null)
        {
          canonFns = new HashMap<>();
          for(FunMeta candidate : allFns)
          {
            String canonicalName = candidate.getCanonicalName();
            ArrayList<FunMeta> cfms = canonFns.get(canonicalName);
            if(cfms == null)
            {
              cfms = new ArrayList<>();
              canonFns.put(canonicalName, cfms);
            }
            cfms.add(candidate);
          }
        }
        ArrayList<FunMeta> canonMatches = canonFns.get(s);
        if(canonMatches == null)
        {
          Main.STDOUT.println("Can't find call graph prune root: " + s);
          continue;
        }
        workset.addAll(canonMatches);
      }
    }
    
    HashSet<FunMeta> keep = new LinkedHashSet<>();
    while(!workset.isEmpty())
    {
      FunMeta next = workset.iterator().next();
      workset.remove(next);
      keep.add(next);
      
      for(FunMeta callee : next.getCallees())
        if(!keep.contains(callee))
          workset.add(callee);
    }
    
    int nfs = 0;
    for(FunMeta f : getAllDefinedFunctions())
    {
      if(f.definitionAvailable())
        nfs++;
      if(!keep.contains(f))
        f.setNonAnalyzable();
    }
    
    Main.STDOUT.println("Call graph pruned: removed " + (nfs - keep.size()) +
      " of " + nfs + " routines");
    
    return new FTreeList<>(keep);
  }
  
  /**
   * fd must not be null, since its basic block graph is passed to the task.
   */
  private static void runAnalysisPlugin(Analysis plugin,
    Analysis.Scheduler scheduler, FunMeta fm, IRFunDecl fd)
  {
    Analysis.Task task = plugin.getTask();
    
    if(task instanceof Analysis.Task.Cfg)
    {
      Analysis.Task.Cfg cfgTask = Util.cast(task);
      cfgTask.run(scheduler, fm, fd.getBasicBlockGraph() );
    }
    else
      assert false :
        "Can't yet handle task type: " + task.getClass().getName();
  }

  /**
   * Flushes constants and takes the storages the recorder knows about. The recorder is released in
   * finally even if complete() throws. Only storages that attemptResolution reports as unresolved
   * are sorted; each accessor function of each of them is visited in parallel, and then the tiers
   * are resolved.
   */
  @SneakyThrows
  public void computeInferredConstants()
  {
    try (Timer.Handle ignored = Timer.push("InferredConstantResolution")) {
      Set<StorageMeta> storages;
      try {
        delayedConstantValues(storageMetaConstantValuesMap);
        storages = fieldAccessRecorder.complete();
      } finally
      {
        // The field access data is only kept for the FSPROJECT edition
        SkyCSharpProject skyJavaProject = ProjectUtil.getProject();
        // The accessor and assigner maps outlive the recorder only for the FSPROJECT edition.
        if (skyJavaProject.getEngineEdition() == EngineEdition.FSPROJECT)
        {
          fieldAccessors = fieldAccessRecorder.getFieldAccessors();
          fieldAssigners = fieldAccessRecorder.getFieldAssigners();
        }

        fieldAccessRecorder = null;
      }
      if (CollectionUtils.isEmpty(storages))
      {
        return;
      }
      // Storages that already hold only non-enum constants are left out of sorting and resolution.
      Set<StorageMeta> needingResolution = Sets.newHashSet();
      for (StorageMeta sm : storages)
      {
        if (attemptResolution(sm))
          needingResolution.add(sm);
      }

      StorageSorter sorter = new StorageSorter(needingResolution);

      Parallelizer.multithreadP0(
          "InferredConstants.Sorting",
          "InferredConstants.Sorting",
          needingResolution,
          (sm) -> {
            for (FunMeta accessor : sm
                .getAccessorFunctions())
            {
              IRFunDecl decl = accessor.getDeclIncludingFileScopeInit();
              if (decl == null)
                continue;
              decl.accept(
                  sorter,
                  Pair.of(sm, needingResolution));
            }
          },
          this::exceptionHandler );
      topologicalSorts = sorter.complete();
      computeSortInferredConstants();
    }
  }
  
  /**
   * Tiers are resolved in order on one shared pool, with the storages inside a tier resolved in
   * parallel. Values are flushed after each tier, so they are on their storages before the next
   * tier is resolved.
   */
  @SneakyThrows
  public void computeSortInferredConstants() {
    if (topologicalSorts == null)
      return;
    try (Parallelizer.SCAThreadPool pool =
      Parallelizer.getExecutor(
        "InferredConstants.Resolving",
        "InferredConstants.Resolving")) {

      for (Set<StorageMeta> tier : topologicalSorts) {
        if (CollectionUtils.isEmpty(tier))
          continue;
        Parallelizer.multithread( pool, tier, this::resolve, this::exceptionHandler );
        // Without this flush a later tier would be resolved before the earlier tier's values reach
        // their storages.
        delayedConstantValues(storageMetaConstantValuesMap);
      }
    }
  }

  /**
   * Collects assigned constants from every unit in parallel, flushes them, and then resolves the
   * tiers, if a sort already exists. Errors are printed and rethrown.
   */
  public void buildFieldConstantValue(List<IRCompilationUnit> nsts)
  {
    try {
      Parallelizer.multithreadP0("CSHCYBLCLFX", "PhaseZero", nsts, this::buildFieldConstantValue, this::exceptionP0);
      delayedConstantValues(storageMetaConstantValuesMap);

      computeSortInferredConstants();
    } catch(Throwable t)
    {
      t.printStackTrace();
      throw t;
    }
  }

  /**
   * Visits the file-scope initializer first, then each function definition, with a new
   * FieldConstantValue for each.
   */
  private void buildFieldConstantValue(IRCompilationUnit nst)
  {
    try {
      IRFunDecl fsi = nst.getFileScopeInit();
      if(fsi != null)
      {
        new FieldConstantValue(fsi,storageMetaConstantValuesMap).visitFunDecl();
      }
      nst.acceptFunctionDefinitions(
          new IRVisitorAdapter<Void,Void>()
          {
            public Void visit(IRFunDecl func, Void ignore)
            {
              new FieldConstantValue(func,storageMetaConstantValuesMap).visitFunDecl();
              return null;
            }
          }, null);
    } catch(Throwable t) {
      t.printStackTrace();
      throw t;
    } 
  }

  /**
   * A SkyException goes to the message manager's handler. Any other failure is reported as error
   * 1009 with the unit's file path.
   */
  private void exceptionP0(Throwable e, IRCompilationUnit nst)
  {
    if(e instanceof SkyException)
      MessageManager.handleException((SkyException)e);
    else
      MessageManager.error(1009, e,
          nst.getSourceInfo().getFile().getPlatformSpecificString());
  }
  
  public GMultiMap.Concurrent<FieldMeta, FunMeta> getFieldAccessors()
  {
    return fieldAccessors;
  }
  
  public GMultiMap.Concurrent<FieldMeta, FunMeta> getFieldAssigners()
  {
    return fieldAssigners;
  }
  
  public void setFieldAccessors(
    GMultiMap.Concurrent<FieldMeta, FunMeta> fieldAccessors)
  {
    this.fieldAccessors = fieldAccessors;
  }

  public void setFieldAssigners(
    GMultiMap.Concurrent<FieldMeta, FunMeta> fieldAssigners)
  {
    this.fieldAssigners = fieldAssigners;
  }
  
  private void exceptionHandler(Throwable t, StorageMeta sm)
  {
    MessageManager.error(1038, t);
  }

  /**
   * Each modifier function of sm, file-scope initializer included, gets a new resolver with sm as
   * the visit argument, so used starts false in every function. A function without a declaration
   * is skipped.
   */
  @ThreadSafe
  private void resolve(StorageMeta sm)
  {
    for (FunMeta assigner : sm.getModifierFunctions())
    {
      IRFunDecl decl = assigner.getDeclIncludingFileScopeInit();
      if (decl == null)
        continue;
      decl.accept(new MicroConstantValueResolver(assigner,storageMetaConstantValuesMap), sm);
    }
  }

  /**
   * Returns true when the storage has no values, holds the null marker, or holds any EnumConstant.
   * Example: {1, 2} gives false; {1, null} and {an enum constant} give true.
   */
  private boolean attemptResolution(StorageMeta storage)
  {
    if(!ENABLE_INFERRED_CONSTANTS)
      return false;

    boolean stillUnresolved = false;
    Set<ConstantValue> constantValues = storage.getConstantValues();
    if (constantValues == null || constantValues.contains(null))
    {
      stillUnresolved = true;
    }
    else
    {
      Iterator<ConstantValue> iterator = constantValues.iterator();
      while (iterator.hasNext())
      {
        ConstantValue constantValue = iterator.next();
        if (constantValue instanceof EnumConstant)
        {
          stillUnresolved = true;
          break;
        }
      }
    }

    return stillUnresolved;
  }

  /**
   * A variable access gives its declaration's storage and a field access gives its field's
   * storage. Any other location gives null.
   */
  public static StorageMeta resolveStorage(IRLocation lhsLoc)
  {
    StorageMeta sm = null;
    if(lhsLoc.isVarAccess())
    {
      IRVarAccess va = lhsLoc.getVarAccess();
      IRVarDecl vd = va.getResolvedDecl();
      sm = vd.getStorageMeta();
    }
    else if(lhsLoc.isFieldAccess())
    {
      FieldMeta fm = lhsLoc.getFieldAccess().getFieldResolution();
      sm = fm.getStorageMeta();
    }
    return sm;
  }

  private static final boolean ENABLE_INFERRED_CONSTANTS = true;

  private static final boolean WARN_ON_HOAFALLBACK = false;

  /**
   * Lists the functions registered by visitFunDecl; the file-scope initializer is never among
   * them.
   */
  public FLinkedHashSet<FunMeta> getAllDefinedFunctions()
  {
    return functions.immutableView();
  }

  /**
   * Adds every call under the node to the given set. Nested calls are included because the visit
   * continues into children.
   */
  private class CallTargetVisitor extends IRVisitorAdapter<Set<IRFunCall>, Void>
  {
    @Override
    public Void visit(IRFunCall node, Set<IRFunCall> data)
    {
      data.add(node);
      super.visit(node, data);
      return null;
    }
  }

  /**
   * Keeps at most one target per callee, with the first one winning, and rejects unknown callees.
   * Newly accepted targets go on a work queue; iterating drains that queue, so targets added
   * during the iteration are visited too.
   */
  static class CallTargetManager implements Iterable<CallTarget>
  {
    private final Map<FunMeta, CallTarget> callsByTarget = new LinkedHashMap<>();
    final Queue<CallTarget> queue = new LinkedList<>();

    private CallTargetManager() { }

    <T> void runOn(T input, List<? extends IndirectCallGraphBuilder<T>> builders, IRFunDecl decl)
    {
      // Every builder is asked for targets from the same input. The list is sorted so that which
      // target wins for a callee is repeatable.
      List<CallTarget> targets = new ArrayList<>();
      for(IndirectCallGraphBuilder<T> builder : builders)
      {
        builder.addTargetsForCall(targets, input);
      }
      Collections.sort(targets, new CallTargetComparator());
      // Adding an alternative call changes the IR, so the declaration's transforms are reset.
      if((addAll(targets)) && (decl != null))
      {
        decl.resetAfterTransforms();
      }
    }

    /*
     * @return true if an alternative call was added to the IR.
     */
    boolean addAll(Collection<CallTarget> toAdd)
    {
      boolean nstAltered = false;
      for(CallTarget ct : toAdd)
      {
        if(add(ct))
          nstAltered = true;
      }
      return nstAltered;
    }

    /**
     * Returns true only for a newly accepted AlternativeCallTarget, after its alternative call has
     * been attached to the call site.
     */
    boolean add(CallTarget ct)
    {
      FunMeta tgt = ct.getTarget();
      if(tgt instanceof UnknownFunMeta)
        return false;
      if(callsByTarget.containsKey(tgt))
        return false;

      callsByTarget.put(tgt, ct);
      queue.add(ct);

      if(ct instanceof AlternativeCallTarget)
      {
        AlternativeCallTarget alttgt = Util.cast(ct);
        alttgt.getCallSite().addAltCall(alttgt.getAlternativeCall());
        return true;
      }

      return false;
    }

    /**
     * Consuming: next removes from the queue, so a second iteration yields only what was added
     * since.
     */
    @Override
    public Iterator<CallTarget> iterator()
    {
      return new Iterator<CallTarget>()
      {
        @Override
        public boolean hasNext()
        {
          return !queue.isEmpty();
        }

        @Override
        public CallTarget next()
        {
          if(!hasNext())
            throw new NoSuchElementException();
          return queue.remove();
        }
      };
    }

    /**
     * Returns every accepted target in acceptance order, including those already drained from the
     * queue.
     */
    Collection<CallTarget> getTargets()
    {
      return callsByTarget.values();
    }
  }

  /**
   * Plugins complete in index order. A failure is logged and the others still complete.
   */
  private void completeAnalysisPlugins()
  {
    for(int i = 0; i < analysisPlugins.length; ++i)
    {
      Analysis plugin = analysisPlugins[i];
      try {
        plugin.complete();
      } catch(Exception e) {
        MessageManager.warnInternal(20294, e, plugin);
      }
    }
  }

  /**
   * Candidates must share the call's local name and source language. A vararg candidate needs at
   * least as many arguments as it has parameters; any other candidate needs exactly as many.
   * Example: foo(a, b) matches foo(x, y) and a vararg foo(x), but not foo(x, y, z).
   */
  private Collection<FunMeta> computeLateBoundTargets(IRLateBoundFunCall call)
  {
    Collection<FunMeta> allFuncs =
      NameTable.getBACKEND().getFunctionsByLocalName( call.getName() );

    Language callLang = call.getLanguage();

    int passedArgCount = call.getArgCount();
    List<FunMeta> result = new ArrayList<>(allFuncs.size());
    for(FunMeta candidate : allFuncs)
    {
      if(candidate.getSourceLanguage() != callLang)
        continue;
      int receivedArgCount = candidate.getParameterTypes().length;
      
      // Candidates that fail the argument count are skipped without an error.
      if((candidate.isVarArg() && passedArgCount < receivedArgCount) ||
        (!candidate.isVarArg() && passedArgCount != receivedArgCount))
      {
        continue;
      }
      
      result.add(candidate);
    }
    
    // No matching function: register a placeholder with unknown types.

    if(result.isEmpty())
    {
      // When nothing matches, a placeholder function with unknown return and parameter types is
      // created for the call's argument count and added to the name table, so the call still gets
      // one target.
      Type pTypes[] = new Type[passedArgCount];
      
      for(int i = 0 ; i < passedArgCount; ++i)
        pTypes[i] = Type.UNKNOWN;
      
      FunMeta dummyFun = new FunMeta(
          call.getUniqueName(),
          call.getName(),
          Namespace.getDefaultNamespace(callLang),
          Type.UNKNOWN,
          null,
          pTypes,
          IRModifierSet.EMPTY,
          false,
          null,
          null
        );
      NameTable.getBACKEND().addFunction(dummyFun);
      result.add(dummyFun);
    }
    
    return result;
  }

  /**
   * Resolves the pointer through the enclosing function's resolver, using the field map. If that
   * gives nothing and the language is not dynamically typed, it falls back to reified functions
   * with a matching signature, at lower confidence. All targets share a family size equal to the
   * number of candidates.
   */
  private Collection<CallTarget> getPotentialPointersForCall(IRFunctionPointerCall call)
  {
    IRFunDecl func = call.getEnclosingFunDecl();
    FunctionPointerResolver fpr =
        func.getFunctionPointerResolver(functionPointersForField);

    ConfidenceFactor confidence = ConfidenceFactor.FUNPTR_CALL_RESOLVED;
    Set<FunMeta> targetFunctions = fpr.resolvePointers( call.getPointer() );
    
    // Dynamically typed languages get no signature fallback, so they may end up with no targets.
    if(targetFunctions.isEmpty() && !call.getLanguage().isDynamicallyTyped())
    {
      confidence = ConfidenceFactor.FUNPTR_CALL_UNRESOLVED;

      // Counts only when the candidates are computed here. On a cache hit it stays 0, so the
      // large-count log appears once per site.
      int callCount = 0;
      CallSiteID csid = new CallSiteID(call);
      if(!funPtrMap.containsKey(csid))
      {
        FSet<FunMeta> potentials = FLinkedHashSet.emptySet();
        for(FunMeta callMeta : reifiedFunctions)
        {
          if(matches(call,callMeta))
          {
            potentials = potentials.with(callMeta);
            callCount++;
          }
        }
        // If another thread stored candidates first, its set is the one read below.
        funPtrMap.putIfAbsent( csid, potentials );
      }
      if(callCount > 20)
      {
        MessageManager.log("potentials: " + callCount +
          " at " + call.getSourceInfo());
      }
      targetFunctions = funPtrMap.get(csid);
    }

    ArrayList<FunPointerCallTarget> result = new ArrayList<>();
    for(FunMeta tf : targetFunctions)
    {
      result.add(
        new FunPointerCallTarget(
          call,
          tf,
          targetFunctions.size(),
          confidence,
          IndirectCallTarget.Type.POINTER));
        
    }

    // Family indices follow the sorted order, 0 to n-1.
    Collections.sort(result, new CallTargetComparator());

    int i=0;
    for(FunPointerCallTarget tgt : result)
      tgt.setFamilyIndex(i++);

    return new ArrayList<CallTarget>(result);
  }

  /**
   * Requires at least as many arguments as def has parameters, with more only when def is vararg.
   * The pointer's written type must be a function-pointer type whose return type and ordered
   * parameter types equal def's exactly. Example: a call through int(*)(int) matches int g(int)
   * but not long g(int).
   */
  private static boolean matches(IRFunCall call, FunMeta def)
  {
    List<IRLocation> args = call.getArglist();
    if(args.size() < def.getParameterTypes().length)
      return false;
    if(args.size() > def.getParameterTypes().length && !def.isVarArg())
      return false;

    Type pt = call.getPointer().getTypeAsWritten();

    if(pt == null)
      return false;
    if(!pt.isFunPtr())
    {
      // Only logged for C sources:
      if(call.getCompilationUnit().getSourceLanguage().isC())
        MessageManager.log("Function call on non-funptr type at " + call.getSourceInfo());
      return false;
    }
    
    // Types are compared with equals, so a typedef that is not unwrapped counts as a different
    // type.
    if(!pt.getReturnType().equals(def.getReturnType()))
      return false;

    if(pt.getArgTypes().length != def.getParameterTypes().length)
      return false;

    for(int i = 0 ; i < def.getParameterTypes().length ; ++i)
    {
      if (!pt.getArgTypes()[i].equals(def.getParameterTypes()[i]))
        return false;
    }
    
    // Match:
    MessageManager.log("Matched function pointer call: " + call + " to: " + def);

    return true;
  }

  /**
   * Target builders run on every accepted target of a named call; the call-site builder runs once
   * per call. virtualBuilder is the same instance FGVisitor uses.
   */
  private void initCallGraphBuilders()
  {
    // Add a virtual call builder
    indirectCGBuildersTarget.add(virtualBuilder);
    indirectCGBuildersTarget.add(new JNICGBuilder());
    indirectCGBuildersTarget.add(new JavaWSCGBuilder());
    indirectCGBuildersTarget.add(new NewJspCustomTagCGBuilder());
    indirectCGBuildersCallsite.add(new StateInjectionCGBuilder());
  }

  /**
   * Pre-compute all the call targets from a given IRNode onward.
   * 
   * @param node The children of this node will be pre-computed
   */
  public void cacheCallTargets(IRNode node)
  {
    // All calls are collected first, then their targets are computed. Each is removed as it is
    // handled.
    LinkedHashSet<IRFunCall> calls = new LinkedHashSet<IRFunCall>();
    node.accept(ctbuilder, calls);

    Iterator<IRFunCall> iter = calls.iterator();
    while (iter.hasNext())
    {
      IRFunCall call = iter.next();
      iter.remove();
      getAllTargetsForCall(call);
    }
  }

  /*
   * If this call is itself an alternative call, then return the full set of
   * callees. If not, then return all callees except the alternative callees.
   */
  public List<CallTarget> getActualTargetsForCall(IRFunCall call)
  {
    // When filtering applies, the result is a new immutable list in the original order. Otherwise
    // the list from getAllTargetsForCall is returned as is.
    List<CallTarget> allTargets = getAllTargetsForCall(call);
    if(call instanceof IRAlternativeFunCall)
      return allTargets;

    List<IRAlternativeFunCall> altCalls = call.getAltCalls();
    if(altCalls.isEmpty())
      return allTargets;

    // There are alternative calls: drop the alternative call targets.
    FList<CallTarget> actual = FTreeList.emptyList();
    for(CallTarget tgt : allTargets)
      if(!(tgt instanceof AlternativeCallTarget))
        actual = actual.withLast(tgt);

    return actual;
  }

  /**
   * Computes all call targets for the call and records their call graph edges.
   * @param call
   * @return
   */
  public List<CallTarget> getAllTargetsForCall(IRFunCall call)
  {
    // Function-pointer results are cached only once ConstantPropagator is complete, so earlier
    // requests recompute. A named call with no resolutions returns an empty list, with no caching
    // and no edges.
    List<CallTarget> cached = call.getCachedTargets();
    if (cached != null)
      return cached;

    Timer.incrementCounter("CallGraphBuilder.getAllTargetsForCall");
    Timer.push("CallGraphBuilder.getAllTargetsForCall");
    try {
      List<CallTarget> result = Lists.newArrayList();


      if (call instanceof IRFunctionPointerCall)
      {
        // Single pass over the funptr data structure:
        HashMap<FunMeta,CallTarget> callsByTarget = new LinkedHashMap<>();
        List<FunMeta> resolutions = call.getFunResolutions();
        if (resolutions != null)
          for(FunMeta fm : resolutions)
            callsByTarget.put(fm, new DirectCallTarget(call, fm));


        // Direct resolutions win. The fallback runs only when there are none and the language is
        // not hoaOnly.
        if (callsByTarget.isEmpty() && !call.getLanguage().hoaOnly())
        {
          Collection<CallTarget> potentialTargets =
              getPotentialPointersForCall((IRFunctionPointerCall)call);
          for (CallTarget potential : potentialTargets)
            callsByTarget.put(potential.getTarget(), potential);
        }

        for(CallTarget val : callsByTarget.values())
          result.add(val);
        
        // Once cached, a call that is still unresolved and has exactly one candidate is resolved
        // to it.
        if (ConstantPropagator.isComplete())
        {
          call.setCachedTargets(result);
          if ((!call.isResolved()) &&
              (result.size() == 1) &&
              (!call.getLanguage().hoaOnly()))
            call.resolve( result.get(0).getTarget() );
        }
      }
      else if(call instanceof IRLateBoundFunCall)
      {
        Collection<FunMeta> targets = computeLateBoundTargets((IRLateBoundFunCall)call);
        
        for(FunMeta lateBoundFm : targets)
        {
          result.add(new LateBoundCallTarget(
            (IRLateBoundFunCall)call, lateBoundFm, targets.size()));
        }
        call.setCachedTargets(result);
      }
      else
      {
        List<FunMeta> resolutions = call.getFunResolutions();
        if (resolutions.isEmpty())
        {
          // ERROR unfound
          return FTreeList.emptyList();
        }
        else
        {
          // The manager starts with the direct targets, so builders cannot replace them for the
          // same callee.
          CallTargetManager manager = new CallTargetManager();
          for(FunMeta resolution : resolutions)
            manager.add(new DirectCallTarget(call, resolution));

          // SSA is built for the enclosing declaration before any builder runs.
          IRFunDecl decl = call.getEnclosingFunDecl();
          if(decl != null) {
            decl.buildSSA();
            decl.getGenericSsi();
          }
          manager.runOn(call, indirectCGBuildersCallsite, decl);

          // Iteration drains the queue. Targets that builders add here are expanded in turn until
          // no new callee appears.
          for(CallTarget target : manager)
          {
            manager.runOn(target, indirectCGBuildersTarget, decl);
          }
          
          for(CallTarget managedTgt : manager.getTargets())
          {
            result.add(managedTgt);
          }
          
          call.setCachedTargets(result);
        }
      }

      // Just fyi, addCaller(...) returns true when something is changed:
      boolean nametableUpdated = false;
      // Adds each target's edge to its callee. The flag collects whether anything changed.
      for(CallTarget t : result)
      {
        nametableUpdated |= t.getTarget().addCaller( t.getCallGraphEdge() );
      
        // Update singleton accessor list
        TypeMeta enclosingType = t.getTarget().getEnclosingType();
        // When the callee's enclosing type has a singleton storage, the calling function is
        // recorded as an accessor of it.
        if(enclosingType != null)
        {
          SingletonMeta singletonStorage = enclosingType.getSingletonStorage();
          if(singletonStorage == null)
            continue;
          nametableUpdated |= singletonStorage.addAccessor(
            t.getCallSite().getEnclosingFunDecl().findFunMeta());
        }
      }

      return result;
    } finally {
      Timer.pop();
    }
  }
}
