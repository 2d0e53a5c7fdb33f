/*
 * Holds one source file's top-level declarations and turns them into a compact form for the scan.
 * Parsing hands over declarations with addDecls. finalizeChildren then filters them, drops
 * duplicates and registers the rest in the symbol table. complete() replaces the raw children with
 * child references: function refs in cuChildren and funChildren, and wrapped globals in cuChildren
 * and varChildren. It also pulls out the file scope init function and clears the raw lists.
 * Annotation element values are resolved afterwards by postFixUpAnnotationsPass1 and then Pass2.
 * Most accessors look at whether cuChildren is null to tell the pre-complete state from the
 * post-complete one.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.NoSourceInfo;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.data.IRNodeData;
import cn.com.solbevel.scan.ir.symbols.SymbolTable;
import cn.com.solbevel.scan.ir.util.Resolver;
import cn.com.solbevel.scan.ir.util.memory.CuChild;
import cn.com.solbevel.scan.ir.util.memory.FunDeclRef;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.EnumMeta;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Namespace;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.metadata.TypeDefMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.annotations.Annotation;
import cn.com.solbevel.scan.metadata.annotations.AnnotationElement;
import cn.com.solbevel.scan.util.collections.ThreadSafe;
import cn.com.solbevel.util.IRFile;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashMap;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeList;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The unit is its own IRRef: get, getNode and getNodeIfAvailable all return this, and getRef does
 * too.
 */
public class IRCompilationUnit extends IRNode implements SymbolTable, IRRef<IRCompilationUnit>, Serializable {
  /**
   * Wraps a file-scope variable as a CuChild that holds the declaration directly, so its node is
   * never released the way a function ref's can be; its symbol is the variable's storage meta.
   */
  private static class GlobalVarChild implements CuChild<IRVarDecl> {
    private final IRVarDecl decl;

    public GlobalVarChild(IRVarDecl decl) {
      // complete() wraps every IRVarDecl child, so with assertions enabled a non-static global or
      // one without storage meta fails here.
      assert decl.isStatic();
      assert decl.getStorageMeta() != null;

      this.decl = decl;
    }

    @Override
    public Symbol getSymbol() {
      return decl.getStorageMeta();
    }

    @Override
    public IRVarDecl get() {
      return decl;
    }

    @Override
    public synchronized IRVarDecl getNode() {
      return decl;
    }

    @Override
    public synchronized IRVarDecl getNodeIfAvailable() {
      return decl;
    }

    @Override
    public String getIIDString() {
      return Vulnerability.generateIIDSafeString(decl);
    }

    @Override
    public IRCompilationUnit getCompilationUnit() {
      return decl.getCompilationUnit();
    }

    @Override
    public IRFile getCompilationUnitNstFile() {
      return getCompilationUnit().getSourceFile();
    }

    @Override
    public SourceInfo getSourceLocation() {
      return decl.getSourceLocation();
    }

    /**
     * Compares a global variable reference
     *
     * @param o object to compare to
     * @return a negative integer, zero, or a positive integer as this object
     * is less than, equal to, or greater than the specified object.
     */
    @Override
    public int compareTo(@NotNull IRRef<?> o) {
      if (this == o) {
        return 0;
      }
      // Ordering is by runtime class name first, so the cast below is reached only when o is also
      // a GlobalVarChild; ties are then broken by the wrapped declaration.
      int fieldcmp;
      if ((fieldcmp = Util.compare(this.getClass().getName(), o.getClass().getName(), 1)) != 0) {
        return fieldcmp;
      }
      GlobalVarChild gvco = (GlobalVarChild) o;
      if ((fieldcmp = Util.compare(decl, gvco.decl, 1)) != 0) {
        return fieldcmp;
      }
      return 0;
    }
  }

  /**
   * Walks a function's subtree and applies annotation fix-up to each IRVarDecl it meets, with the
   * unit passed as visitor data; defaultVisit keeps the walk going into nested nodes.
   */
  private static class VarDeclFixUpVisitor extends IRVisitorAdapter<IRCompilationUnit, Void> {
    public VarDeclFixUpVisitor() {
    }

    @Override
    public Void visit(IRVarDecl varDecl, IRCompilationUnit data) {
      data.fixUpSourceAnnotations(varDecl);
      super.defaultVisit(varDecl, data);
      return null;
    }
  }

  public IRCompilationUnit(SourceInfoProducer sip, Language sourceLang, IRFile nstFile) {
    super(sip);
    sourceLanguage = sourceLang;
    this.nstFile = nstFile;
  }

  /**
   * Leaves language, file and source info producer unset; only the field initialisers apply.
   */
  protected IRCompilationUnit() {
    super(null);
  }

  public void setIndexInMasterList(int idx) {
    indexInMasterList = idx;
  }

  public int getIndexInMasterList() {
    return indexInMasterList;
  }

  public void setFunctionModelCU() {
    isFunctionModelCU = true;
  }

  public boolean isFunctionModelCU() {
    return isFunctionModelCU;
  }

  /**
   * Created lazily as a variable of type ANYTHING in this unit's language and parented to the
   * unit; being transient, it is rebuilt on first use after deserialization.
   */
  public IRVarDecl getDummy() {
    if (dummy == null) {
      dummy = new IRVarDecl(NoSourceInfo.CANON, "~Ftfy~Dummy", new IRType(new NoSourceInfo(), "ANYTHING", sourceLanguage));
      dummy.setParent(this);
    }
    return dummy;
  }


  @Override
  public IRNode clone() {
    throw new UnsupportedOperationException("Cannot clone NSTCompilationUnit");
  }

  public void addTypeDefs(FSet<TypeDefMeta> defs) {
    // The set is replaced by the union rather than changed in place, so sets handed out earlier by
    // getTypeDefs keep their contents.
    typedefs = typedefs.union(defs);
  }

  public FSet<TypeDefMeta> getTypeDefs() {
    return typedefs;
  }

  /**
   * May be called once per unit; the list is stored as given, and finalizeChildren copies it
   * before removing anything.
   */
  public void addDecls(List<IRDecl> childrenList) {
    assert childrenCandidates == null;
    childrenCandidates = childrenList;
  }

  public List<IRDecl> getChildrenCandidates() {
    return childrenCandidates;
  }

  /**
   * Must follow addDecls (a null candidate list makes the copy below throw) and precede complete.
   * Candidates are consumed, filtered for C, merged into children, deduplicated, then parented and
   * added to the symbol table.
   */
  public void finalizeChildren() {
    assert cuChildren == null;
    List<IRDecl> childrenList = childrenCandidates;
    childrenCandidates = null;

    // For C, static final variables become enum storage and static functions already registered
    // with the same source location are discarded.
    synchronized (NameTable.FUNCTION_LOCK) {
      // Copying keeps it.remove from changing the list passed to addDecls.
      childrenList = new ArrayList<IRDecl>(childrenList);
      if (getSourceLanguage().isC()) {
        Iterator<IRDecl> it = childrenList.iterator();
        while (it.hasNext()) {
          IRDecl child = it.next();
          if (child instanceof IRVarDecl) {
            IRVarDecl varChild = (IRVarDecl) child;
            if (varChild.checkModifiers(IRModifiers.STATIC, IRModifiers.FINAL)) {
              final Namespace namespace = Namespace.getNamespace("", this.getSourceLanguage(), Namespace.C_ENUM_SCOPE);
              final EnumMeta em = new EnumMeta(varChild.getName(), namespace, varChild.getSourceLocation());
              NameTable.getBACKEND().addStorage(em);
              // A static final C variable becomes enum storage and is not kept as a child, so it
              // never becomes a global variable of this unit.
              it.remove();
            }
          } else if (child instanceof IRFunDecl) {
            IRFunDecl funChild = (IRFunDecl) child;
            /*
             * Remove functions with the same source info, unless the prefixes of the unique names
             * (the part before the first '~') differ.
             */
            if (funChild.checkModifiers(IRModifiers.STATIC)) {
              String simpleName = funChild.getName();
              List<FunMeta> list = NameTable.getBACKEND().getFileStaticFunctionsBySimpleName(simpleName);
              for (FunMeta candidate : list) {
                if (candidate.getSourceLocation().equals(funChild.getSourceInfo())) {
                  String uniqueName = candidate.getUniqueName();
                  String funUniqueName = funChild.getUniqueName();
                  int index1 = uniqueName.indexOf("~");
                  int index2 = funUniqueName.indexOf("~");
                  // Prefix test example: existing "f~1" against new "f~2" gives "f" and "f", so
                  // the new one is discarded; "g~1" against "h~1" keeps it. If either name lacks
                  // '~', the function is discarded whenever the locations match.
                  if (index1 == -1 || index2 == -1 || uniqueName.substring(0, index1).equals(funUniqueName.substring(0, index2))) {
                    MessageManager.log("Discarding duplicate function definition " + funChild.getUniqueName());
                    // Mapping the dropped unique name to the surviving meta keeps references to it
                    // resolvable. The break ends the search after the first match, so it.remove is
                    // called at most once per element.
                    NameTable.getBACKEND().mapFunctionName(funChild.getUniqueName(), candidate);
                    it.remove();
                    break;
                  }
                }
              }
            }
          }
        }
      }
    }
    // Appends after any children already added with addChild.
    children = children.concat(childrenList);
    // Runs before the loop below, so a function removed as a duplicate is never parented to this
    // unit or added to its symbol table.
    removeDuplicates();
    for (IRDecl child : children) {
      child.setParent(this);
      stAdd(child);
    }
  }

  /**
   * Drops function children whose body source info equals the body location of a FunMeta already
   * registered in this language under the same unique name. Functions with no registered metas, no
   * body or no body source info are kept. Matches are collected first and removed afterwards,
   * because children is being iterated.
   */
  private void removeDuplicates() {
    FList<IRDecl> toRemove = new FTreeList<>();
    decl:
    for (IRDecl node : children) {
      if (!(node instanceof IRFunDecl)) {
        continue;
      }
      IRFunDecl fun = (IRFunDecl) node;
      FList<FunMeta> existing = NameTable.getBACKEND().getFunctions(getSourceLanguage(), fun.getUniqueName());
      if (existing == null) {
        continue;
      }
      IRBlock body = fun.getBody();
      if (body == null) {
        continue;
      }
      SourceInfo sourceInfo = body.getSourceInfo();
      if (sourceInfo == null) {
        continue;
      }
      for (FunMeta ex : existing) {
        SourceInfo existingInfo = ex.getBodyLocation();
        if (existingInfo == null) {
          continue;
        }
        if (sourceInfo.equals(existingInfo)) {
          toRemove = toRemove.withLast(node);
          // Moving on to the next declaration queues a node at most once, even if several existing
          // metas match.
          continue decl;
        }
      }
    }
    for (IRDecl del : toRemove) {
      children = children.less(children.indexOf(del));
    }
  }

  /**
   * Return any global variable declared at the file scope with the given name.
   */
  @Override
  public IRDecl getStorageDecl(String o) {
    if (cuChildren == null) {
      return storageMap.get(o);
    } else {
      GlobalVarChild c = varChildren.get(o);
      return c == null ? null : c.getNode();
    }
  }

  @Override
  public void putStorageDecl(String s, IRDecl irVarDecl) {
    storageMap = storageMap.with(s, irVarDecl);
  }

  public IRFile getSourceFile() {
    return nstFile;
  }

  @Override
  public IRFile getCompilationUnitNstFile() {
    return getSourceFile();
  }

  public void setSourceFile(IRFile nstFile) {
    this.nstFile = nstFile;
  }

  @Override
  @ThreadSafe
  public IRCompilationUnit getCompilationUnit() {
    return this;
  }


  @Override
  public <P, R> R accept(IRVisitor<P, R> irVisitor, P context) {
    return irVisitor.visit(this, context);
  }

  /**
   * Usable only after complete. It visits function children whose meta has a body location and
   * whose node comes back non-null with a body, and it returns null in every case. fileScopeInit
   * is not in cuChildren, so it is never visited here.
   */
  public <P, R> R acceptFunctionDefinitions(IRVisitor<P, R> irVisitor, P context) {
    for (CuChild<?> c : cuChildren) {
      if (c.getSymbol() instanceof FunMeta && ((FunMeta) c.getSymbol()).getBodyLocation() != null) {
        IRDecl decl = (IRDecl) c.getNode();
        if (decl != null && decl instanceof IRFunDecl && ((IRFunDecl) decl).getBody() != null) {
          decl.accept(irVisitor, context);
        }
      }
    }
    return null;
  }

  public Language getSourceLanguage() {
    return sourceLanguage;
  }

  public void setSourceLanguage(Language lang) {
    sourceLanguage = lang;
  }

  public void setSourceLanguageVersion(String sourceLanguageVersion) {
    this.sourceLanguageVersion = sourceLanguageVersion;
  }

  @Override
  public @Nullable IRFunDecl getEnclosingFunDecl() {
    return null;
  }

  /**
   * Gives each function ref its position in funChildren as its index, then marks each function
   * dirty inside an allow-dirty bracket. A ref whose node is already unavailable causes an
   * IllegalStateException. Finally the unit is recorded for printMemoryInfo.
   */
  private void completeAndSoftenNSTRefs() {
    funChildrenLock.lock();
    try {
      int index = 0;
      for (FunDeclRef decl : funChildren) {
        IRFunDecl fd = decl.getNodeIfAvailable();
        if (fd == null) {
          throw new IllegalStateException();
        }

        decl.complete(index);
        fd.beginAllowDirty();
        try {
          fd.dirty();
        } finally {
          fd.endAllowDirty();
        }
        ++index;
      }
    } finally {
      funChildrenLock.unlock();
    }

    SOFTENED_REFS.add(this);
  }

  /**
   * fileScopeInit and annotation helper functions are removed only from cuChildren, so they are
   * still in funChildren and are cleared here too.
   */
  public void clearNSTRefs() {
    for (FunDeclRef ref : funChildren) {
      ref.clear();
    }
  }

  /**
   * Null when complete found no child named __file_scope_init, or when complete has not run.
   */
  public IRFunDecl getFileScopeInit() {
    if (fileScopeInit != null) {
      return fileScopeInit.getNode();
    }
    return null;
  }


  /**
   * Builds the post-complete view from children, then calls completeAndSoftenNSTRefs and releases
   * the raw state.
   */
  public void complete() {
    cuChildren = FTreeList.emptyList();
    varChildren = new ConcurrentHashMap<>();

    for (IRDecl child : children) {
      // Annotation helper functions are not fixed up; every other child is, before it is sorted by
      // kind.
      if (!(child instanceof IRFunDecl) || !(((IRFunDecl) child).getName().startsWith("~sksy~annotations~function~"))) {
        fixUpSourceAnnotations(child);
      }
      if (child instanceof IRFunDecl) {
        addFunDeclChild((IRFunDecl) child);
      } else if (child instanceof IRVarDecl) {
        GlobalVarChild c = new GlobalVarChild((IRVarDecl) child);
        cuChildren = cuChildren.withLast(c);
        // When two globals share a name, the later one replaces the map entry and a warning is
        // logged, but both stay in cuChildren.
        Object was = varChildren.put(((IRVarDecl) child).getName(), c);
        if (was != null) {
          MessageManager.warnInternal(20507, c.getSymbol().getSimpleName(), getSourceFile());
        }
      } else if (child instanceof IRClassDecl) {
        // Only function members of a class are lifted into this unit and reparented to it; the
        // class declaration itself gets no CuChild.
        for (IRDecl decl : ((IRClassDecl) child).getMembers()) {
          if (decl instanceof IRFunDecl) {
            decl.setParent(this);
            addFunDeclChild((IRFunDecl) decl);
          }
        }
      }
    }

    for (CuChild<? extends IRDecl> cuChild : cuChildren) {
      if (cuChild.getSymbol() instanceof FunMeta) {
        FunMeta fm = (FunMeta) cuChild.getSymbol();
        if (fm.getSimpleName().startsWith("~sksy~annotations~function~")) {
          cuChildren = cuChildren.less(cuChildren.indexOf(cuChild));
          continue;
        }
        // Extract the special file scope init function.
        if (fm.getSimpleName().equals("__file_scope_init")) {
          fm.setIsFileScopeInit();
          this.fileScopeInit = (FunDeclRef) cuChild;
          cuChildren = cuChildren.less(cuChildren.indexOf(cuChild));
        }
      }
    }

    // Runs after all functions are appended, so the indices match the final funChildren order.
    completeAndSoftenNSTRefs();

    // After this, getChildren and getTypeDefs return null, and addChild, addTypeDefs and
    // putStorageDecl would throw NullPointerException.
    storageMap = null;
    children = null;
    typedefs = null;

    complete = true;

  }

  /**
   * In a function model unit nothing is registered. Otherwise only functions with a body are
   * registered, plus Java abstract or native functions with real source info. The well-formedness
   * check runs for every function either way.
   */
  private void addFunDeclChild(IRFunDecl fd) {
    if (!isFunctionModelCU) {
      if (fd.getBody() != null ||
          (sourceLanguage.isJava() &&
           fd.isSourceInfoReal() &&
           (fd.checkModifiers(IRModifiers.ABSTRACT) || fd.checkModifiers(IRModifiers.NATIVE)))) {
        FunDeclRef c = fd.getRef();
        cuChildren = cuChildren.withLast(c);
        funChildrenLock.lock();
        try {
          funChildren.size();
          funChildren = funChildren.withLast(c);
        } finally {
          funChildrenLock.unlock();
        }
      }
    }
    String checkResults = fd.isWellFormed();
    if (checkResults != null && !checkResults.isEmpty()) {
      MessageManager.error(1392, fd.getName(), checkResults);
    }
  }

  public boolean isComplete() {
    return complete;
  }

  /**
   * Can be used after complete. The index is read and the ref appended to both child lists under
   * the same lock, so concurrent generated functions get distinct indices and none is lost.
   */
  public void addGeneratedFunDecl(FunMeta fm, IRGeneratedFunDecl funDecl) {
    funDecl.setParent(this);
    // The declaration is resolved against this unit before its ref is added to either list.
    funDecl.accept(new Resolver(this, true), null);
    FunDeclRef ref = funDecl.getRef();
    int index;
    funChildrenLock.lock();
    try {
      cuChildren = cuChildren.withLast(ref);
      index = funChildren.size();
      funChildren = funChildren.withLast(ref);
    } finally {
      funChildrenLock.unlock();
    }
    fm.setNSTRef(ref, null, null);
    // The index read under the lock is the ref's position in funChildren, matching the scheme used
    // by completeAndSoftenNSTRefs.
    ref.complete(index);
    funDecl.beginAllowDirty();
    try {
      funDecl.dirty();
    } finally {
      funDecl.endAllowDirty();
    }
  }


  @Override
  public IRNode getChild(int i) throws ArrayIndexOutOfBoundsException {
    // Indices refer to raw children before complete and to cuChildren afterwards.
    return cuChildren == null ? children.get(i) : cuChildren.get(i).getNode();
  }

  @Override
  public int getChildCount() {
    return cuChildren == null ? children.size() : cuChildren.size();
  }

  @Override
  public int indexOf(IRNode child) {
    if (cuChildren != null) {
      // After complete, positions no longer line up with the raw children, because of lifted class
      // members and the removed init and annotation functions.
      throw new IllegalStateException("Indices of compilation unit children should not be used after complete has been called");
    }
    return children.indexOf(child);
  }

  @Override
  public <P, R> void childrenAccept(IRVisitor<P, R> visitor, P context) {
    if (cuChildren == null) {
      super.childrenAccept(visitor, context);
    } else {
      // Children whose node comes back null are skipped.
      for (CuChild<?> c : cuChildren) {
        IRDecl decl = (IRDecl) c.getNode();
        if (decl != null) {
          decl.accept(visitor, context);
        }
      }
    }
  }

  public FList<CuChild<?>> getCUChildren() {
    // The double cast only widens the element type; the list itself is the same one.
    return (FList<CuChild<?>>) (FList<?>) cuChildren;
  }

  public FList<FunDeclRef> getFunDeclRefs() {
    return funChildren;
  }


  @Override
  public String getIIDString() {
    throw new UnsupportedOperationException();
  }

  /**
   * Counts, over every completed unit, the children whose node is currently available, split into
   * functions and variables by symbol kind. toArray takes a snapshot, so the loop does not iterate
   * the synchronized list while other threads may add to it.
   */
  public static void printMemoryInfo(StringBuilder b) {
    int funcs = 0;
    int vars = 0;

    for (IRCompilationUnit softenedRef : SOFTENED_REFS.toArray(new IRCompilationUnit[SOFTENED_REFS.size()])) {
      for (CuChild<?> c : softenedRef.getCUChildren()) {
        if (c.getNodeIfAvailable() != null) {
          if (c.getSymbol() instanceof FunMeta) {
            funcs++;
          } else if (c.getSymbol() instanceof StorageMeta) {
            vars++;
          }
        }
      }
    }
    b.append("Live NST: [VarDecl:] ").append(vars).append(" [FunDecl:] ").append(funcs);
  }

  @Override
  public IRCompilationUnit get() {
    return getNode();
  }

  @Override
  public IRCompilationUnit getNode() {
    return this;
  }

  @Override
  public IRCompilationUnit getNodeIfAvailable() {
    return getNode();
  }

  public FList<IRDecl> getChildren() {
    return children;
  }


  @Override
  public void addChild(IRNode child) {
    children = children.withLast((IRDecl) child);
    child.setParent(this);
  }

  @Override
  public void replaceChild(IRNode child, IRNode newOne) {
    assert false;
  }


  /**
   * Converts the node's source annotations, records them in allAnnotations, and stores them on the
   * metadata that matches the node kind. Class declarations recurse into their child declarations.
   * Function declarations also fix up the variables inside them through VarDeclFixUpVisitor.
   */
  private void fixUpSourceAnnotations(IRDecl node) {
    if (node == null) {
      return;
    }
    Set<Annotation> annotations = convertSourceAnnotations(node, this);

    if (node instanceof IRVarDecl) {
      IRVarDecl vd = (IRVarDecl) node;
      vd.setAnnotations(annotations);

      // For a parameter, the set is stored on the function's meta at the parameter's argument
      // position; an empty set is not copied there.
      if (!annotations.isEmpty() && node.getParent() instanceof IRFunDecl) {
        IRFunDecl fd = (IRFunDecl) node.getParent();
        FunMeta fm = fd.findFunMeta();
        int an = fd.getArgNum(vd);
        fm.setParameterAnnotations(an, annotations);
      }
    } else if (node instanceof IRClassDecl) {
      TypeMeta tm = ((IRClassDecl) node).findTypeMeta();
      tm.setAnnotations(annotations);

      // recursively process annotations
      for (int i = 0; i < node.getChildCount(); i++) {
        if (node.getChild(i) instanceof IRDecl) {
          fixUpSourceAnnotations((IRDecl) node.getChild(i));
        }
      }
    } else if (node instanceof IRFunDecl) {
      IRFunDecl funDecl = (IRFunDecl) node;

      FunMeta funMeta = funDecl.findFunMeta();
      funMeta.setAnnotations(annotations);

      // fix up the variable declarations inside the function
      funDecl.accept(new VarDeclFixUpVisitor(), this);
    } else if (node instanceof IRFieldDecl) {
      FieldMeta fieldMeta = (FieldMeta) node.getMetaData();
      fieldMeta.setAnnotations(annotations);
    }
  }

  static Set<Annotation> convertSourceAnnotations(IRNode node) {
    return convertSourceAnnotations(node, null);
  }

  /**
   * Each source annotation is read as a function call: its type cast gives the annotation type and
   * its named arguments give the elements, while unnamed arguments are ignored. With a unit,
   * elements keep their IRLocation for the later passes; without one, constants are evaluated now.
   * Any exception, such as a cast failure, logs warning 20508 and skips that annotation. The
   * method is static synchronized, so conversions for all units run one at a time.
   */
  private static synchronized Set<Annotation> convertSourceAnnotations(IRNode node, IRCompilationUnit cu) {
    Set<IRExpression> srcAnnotations = node.getSourceAnnotations();
    Set<Annotation> annotations = Sets.newHashSet();

    for (IRExpression e : srcAnnotations) {
      try {
        IRFunCall annFunCall = (IRFunCall) e;
        List<IRLocation> args = annFunCall.getArglist();
        IRType type = annFunCall.getTypeCast();
        Annotation ann = new Annotation(type.getType(), e.getSourceInfo());

        int i = 0;
        for (IRLocation arg : args) {
          String argName = annFunCall.getArgName(i++);
          if (argName != null) {
            if (cu != null) {
              ann.addElem(argName, arg);
            } else {
              ann.addElem(argName, getConstantValue(arg, node.toString()));
            }
          }
        }
        annotations.add(ann);
      } catch (Exception t) {
        MessageManager.warnInternal(20508, t, node);
      }
    }

    if (!annotations.isEmpty() && cu != null) {
      // The node's string form is kept as a label for warnings in the later passes.
      cu.allAnnotations.add(Pair.of(node.toString(), annotations));
    }
    return annotations;
  }

  /**
   * Does nothing before complete or after its first run. It sets an element's value only when the
   * constant evaluates to non-null, and it leaves locations in place so pass 2 can try again.
   */
  public synchronized void postFixUpAnnotationsPass1() {
    if (!complete || firstPassCompleted) {
      return;
    }

    for (Pair<String, Set<Annotation>> pr : allAnnotations) {
      for (Annotation ann : pr.getRight()) {
        for (Map.Entry<String, AnnotationElement> entry : ann.getElements().entrySet()) {
          AnnotationElement aelt = entry.getValue();
          IRLocation loc = aelt.getValueLoc();
          ConstantValue val = getConstantValue(loc, pr.getLeft());
          if (val != null) {
            ann.setElemValue(entry.getKey(), val);
          }
        }
      }
    }
    firstPassCompleted = true;
  }

  /**
   * Must run after pass 1, because it sets allAnnotations to null and pass 1 would then fail.
   * Every element with a location gets its evaluated value, even if that value is null.
   */
  public synchronized void postFixUpAnnotationsPass2() {
    if (!complete || secondPassCompleted) {
      return;
    }

    for (Pair<String, Set<Annotation>> pr : allAnnotations) {
      for (Annotation ann : pr.getRight()) {
        for (Map.Entry<String, AnnotationElement> entry : ann.getElements().entrySet()) {
          AnnotationElement aelt = entry.getValue();
          IRLocation loc = aelt.getValueLoc();
          if (loc != null) {
            ann.setElemValue(entry.getKey(), getConstantValue(loc, pr.getLeft()));
          }
        }
      }
    }
    allAnnotations = null;

    assert cuChildren != null;
    for (CuChild<?> cuChild : cuChildren) {
      if (cuChild.getSymbol() instanceof FunMeta && cuChild.getSymbol().getSimpleName().startsWith("~sksy~annotations~function~")) {
        cuChildren = cuChildren.less(cuChildren.indexOf(cuChild));
      }
    }

    secondPassCompleted = true;
  }

  /**
   * Returns null when the location has no enclosing function or when evaluation throws, the latter
   * also logging warning 20509. The allow-dirty bracket on the function is closed in finally on
   * every path.
   */
  private static ConstantValue getConstantValue(IRLocation loc, String nodeStr) {
    final IRFunDecl enclosingFunDecl = loc.getEnclosingFunDecl();
    if (enclosingFunDecl == null) {
      return null;
    }

    enclosingFunDecl.beginAllowDirty();
    try {
      return loc.getConstantValue();
    } catch (Exception ex) {
      MessageManager.warnInternal(20509, ex, nodeStr, loc);
      return null;
    } finally {
      enclosingFunDecl.endAllowDirty();
    }
  }

  @Override
  public synchronized IRRef<IRCompilationUnit> getRef() {
    return this;
  }

  @Override
  public void dirty() {
  }

  /**
   * Compares NST compilation units based on their NSTFile
   *
   * @param o object to compare to
   * @return a negative integer, zero, or a positive integer as this object
   * is less than, equal to, or greater than the specified object.
   */
  @Override
  public int compareTo(@NotNull IRRef<?> o) {
    // Units are ordered by class name and then by source file, so two units with the same file
    // compare as 0.
    if (this == o) {
      return 0;
    }
    int fieldcmp;
    if ((fieldcmp = Util.compare(this.getClass().getName(), o.getClass().getName(), 1)) != 0) {
      return fieldcmp;
    }
    IRCompilationUnit cuo = (IRCompilationUnit) o;
    if ((fieldcmp = Util.compare(nstFile, cuo.nstFile, 1)) != 0) {
      return fieldcmp;
    }
    return 0;
  }

  /**
   * Filled by completeAndSoftenNSTRefs and read by printMemoryInfo; entries are only ever added.
   */
  private static final List<IRCompilationUnit> SOFTENED_REFS = Collections.synchronizedList(new ArrayList<IRCompilationUnit>());

  private Language sourceLanguage;
  private String sourceLanguageVersion;
  private IRFile nstFile;
  /**
   * Filled by convertSourceAnnotations when a unit is given, and set to null by pass 2.
   */
  private List<Pair<String, Set<Annotation>>> allAnnotations = new ArrayList<>();
  protected FHashMap<String, IRDecl> storageMap = FHashMap.emptyMap();
  private FSet<TypeDefMeta> typedefs = new FHashSet<>();
  private List<IRDecl> childrenCandidates;
  private FList<IRDecl> children = new FTreeList<>();
  /**
   * Null until complete; most child accessors and getStorageDecl switch behaviour on this.
   */
  private FList<CuChild<? extends IRDecl>> cuChildren = null;
  private Map<String, GlobalVarChild> varChildren = null;
  /**
   * Replaced under funChildrenLock. Being volatile, readers without the lock, such as
   * getFunDeclRefs and clearNSTRefs, see the latest list.
   */
  private volatile FList<FunDeclRef> funChildren = FTreeList.emptyList();
  private final ReentrantLock funChildrenLock = new ReentrantLock();

  // The file scope init function; complete() takes it out of cuChildren.
  private FunDeclRef fileScopeInit;

  /**
   * Stays -1 until setIndexInMasterList is called.
   */
  private int indexInMasterList = -1;
  private boolean isFunctionModelCU = false;
  private boolean firstPassCompleted = false;
  private boolean secondPassCompleted = false;

  private boolean complete;

  private transient IRVarDecl dummy;
  private IRNodeData nodeData;

  @Override
  protected void initNodeData() {
    nodeData = new IRNodeData();
  }

  /**
   * Internal data stored for the node.
   */
  @Override
  public IRNodeData getNodeData() {
    return nodeData;
  }
}
