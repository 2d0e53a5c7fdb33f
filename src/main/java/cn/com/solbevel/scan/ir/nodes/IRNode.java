package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.java.cache.NodeJSONType;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;
import cn.com.solbevel.scan.ir.IRCreationException;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.data.IRNodeData;
import cn.com.solbevel.scan.ir.symbols.SymbolTable;
import cn.com.solbevel.scan.ir.util.AnnotationKey;
import cn.com.solbevel.scan.ir.util.memory.CachedIIDStringRef;
import cn.com.solbevel.scan.ir.util.memory.IRHardRef;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.ir.writer.IRWriter;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.util.collections.ThreadSafe;
import cn.com.solbevel.scan.util.collections.TightSet;
import cn.com.solbevel.util.FilePath;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Base of every IR tree node. Per-node state lives in an IRNodeData object that the subclass
 * creates in initNodeData. Transient annotations sit on the node itself and are not serialized.
 */
@NodeJSONType
public abstract  class IRNode implements Cloneable, SourceInfoProducer,Serializable {
    /**
     * init must run first, because getNodeData() returns nothing until initNodeData has created
     * the data object.
     */
    public IRNode(FilePath file, int ls, int le) {
        init();
        getNodeData().setSourceInfo(new SourceInfo(ls, le, file));

    }

    /**
     * A null sip leaves the node without source info. The auxiliary location is stored only when
     * both the aux file and the aux line are known. It covers one line, so its start and end are
     * both the aux line.
     */
    public IRNode(SourceInfoProducer sip){
        init();
        if(sip!=null) {
            setSourceInfo(sip);
            if(sip.getAuxFile() != FilePath.UNKNOWN && sip.getAuxLine() != -1){
                SourceInfo si = new SourceInfo(sip.getAuxLine(),sip.getAuxLine(),sip.getAuxFile());
                annotate(AUX_SOURCEINFO_KEY,si);
            }
        }
    }

    /**
     * initNodeData must come first, since every later call writes into the object it creates. An
     * id of -1 means the node is not yet numbered, and the id check in setParent skips negative
     * ids.
     */
    private void init() {
        initNodeData();
        getNodeData().setId(-1);
        getNodeData().setAnnotationsPersistent(Maps.newLinkedHashMap());
        this.annotationsTransient = Maps.newLinkedHashMap();
    }


    /**
     * Creates no node data. Subclasses with a no-arg constructor receive it through their
     * setNodeData. Only the transient map is made here.
     */
    protected IRNode() {
        this.annotationsTransient = Maps.newLinkedHashMap();
    }
    protected abstract void initNodeData();
    public abstract IRNodeData getNodeData();

    @ThreadSafe
    public IRNode getParent() {
        return getNodeData().getParent();
    }

    public void setParentOnly(IRNode parent){
        getNodeData().setParent(parent);
    }

    /**
     * When this node goes under a function, every numbered node (id >= 0) in this subtree must be
     * the node that the function maps to that id. Otherwise IllegalStateException is thrown and
     * the parent is left unchanged. Function declarations and a null parent skip the check.
     */
    public void setParent(IRNode parent) {
        if(getParent()!=null){
            if(this instanceof IRLiteralExp.Long) {
            }
        }

        if (parent != null && !(this instanceof IRFunDecl)) {
            final IRFunDecl fd = parent.getEnclosingFunDecl();
            if(fd != null) {
                // Every already numbered node in the subtree must be registered under its id in the function
                IRVisitor<Void,Void> idChecker = new IRVisitorAdapter<Void, Void>() {
                    @Override
                    protected void defaultVisit(IRNode n, Void p) {
                        if (n.getId() >= 0 && fd.getNodeById(n.getId()) != n) {
                            throw new IllegalStateException();
                        }
                        for (int i = 0; i < n.getChildCount(); i++) {
                            IRNode child = n.getChild(i);
                            if (child != null) child.accept(this, null);
                        }
                    }
                };
                accept(idChecker, null);
            }
        }
        getNodeData().setParent(parent);

        // The parent is set before dirty(), so dirty() reaches the new enclosing function.
        // Attaching directly under a compilation unit marks nothing.
        if (!(parent instanceof IRCompilationUnit)) {
            dirty();
        }
    }


    public int getId() {
        return getNodeData().getId();
    }

    /**
     * Climbs parents until some ancestor answers. The node must therefore hang under a compilation
     * unit, or a null parent is dereferenced.
     */
    @ThreadSafe
    public IRCompilationUnit getCompilationUnit() {
        return getParent().getCompilationUnit();
    }

    /**
     * Outside any function, the compilation unit's source language is used.
     */
    public Language getLanguage() {
        final IRFunDecl fd = getEnclosingFunDecl();
        if (fd != null)
            return fd.getLanguage();
        else
            return getCompilationUnit().getSourceLanguage();
    }

    /**
     * This node itself counts. getEnclosingBlock, by contrast, starts at the parent.
     */
    @ThreadSafe
    public IRStatement getEnclosingStatement() {
        IRNode tmp = this;
        while (tmp != null) {
            if (tmp instanceof IRStatement)
                return (IRStatement) tmp;
            tmp = tmp.getParent();
        }
        return null;
    }

    /**
     * Returns this node if it is a call. The search ends at the first statement reached, so a call
     * outside the enclosing statement is never returned.
     */
    public IRFunCall getEnclosingCall() {
        IRNode n = this;
        while (n != null) {
            if (n instanceof IRFunCall) {
                return (IRFunCall) n;
            } else if (n instanceof IRStatement) {
                return null;
            }
            n = n.getParent();
        }
        return null;
    }

    public IRBlock getEnclosingBlock() {
        IRNode tmp = getParent();
        while (tmp != null) {
            if (tmp instanceof IRBlock)
                return (IRBlock) tmp;
            tmp = tmp.getParent();
        }
        return null;
    }


    @Nullable
    public IRFunDecl getEnclosingFunDecl() {
        return getParent() != null ? getParent().getEnclosingFunDecl() : null;
    }

    /**
     * A node counts as its own ancestor. child must not be null, because its parent is read after
     * the first test.
     */
    public boolean isAncestor(IRNode child) {
        IRNode test = child;
        do {
            if (test == this)
                return true;
            test = test.getParent();
        } while (test != null);
        return false;
    }

    /**
     * Checks if the node is a child of the given owner by going up the chain of
     * parents. Returns true if the given node is a parent of this node somewhere
     * along the chain.
     *
     * @param node Node to be checked as the parent of this node.
     *
     * @return boolean value indicating if the given node is a parent node of
     * this node.
     */
    public boolean isChildOf(IRNode node) {
        // Starts at the parent, so unlike isAncestor a node is never a child of itself.
        IRNode p = getParent();

        while (p != null) {
            if (p == node)
                return true;
            p = p.getParent();
        }

        return false;
    }

    /**
     * Returns the topmost declaration (IRDecl) of this node, i.e., the
     * declaration whose parent is the compilation unit. Example: For the method
     * call foo() in
     *
     * class Bar { public Bar foo() {return this;} public Object baz() {return foo().foo();}}
     * the topmost declaration is the declaration of Bar.
     *
     * @return The topmost declaration enclosing this node, or null if there is
     *         none.
     */
    public IRDecl getTopmostDecl() {
        IRNode retVal = this;
        while (retVal != null) {
            if (retVal instanceof IRDecl && retVal.getParent() instanceof IRCompilationUnit) {
                return (IRDecl) retVal;
            }
            retVal = retVal.getParent();
        }
        // This should never be called for expressions outside of declarations
        assert false;
        return null;
    }

    /**
     * Gets the source information of this node, or of the nearest ancestor
     * that has one.
     *
     * @return The source information, or null if no node on the path has one.
     */
    public SourceInfo getSourceInfo() {
        IRNode n = this;
        while (n != null) {
            if (n.getNodeData().getSourceInfo() != null) {
                // The macro flag comes from this node's ancestry, not from the ancestor whose
                // source info was found.
                return n.getNodeData().getSourceInfo().withIsMacro(isFromMacro());
            }
            n = n.getParent();
        }

        return null;
    }

    /**
     *
     * @return Returns the auxiliary source information, if any.
     */
    public SourceInfo getAuxiliarySourceInfo() {
        return getAnnotation(AUX_SOURCEINFO_KEY);
    }

    /**
     * Reads only this node's own source info, which must be set.
     */
    public boolean isSourceInfoReal() {
        return this.getNodeData().getSourceInfo().isReal();
    }



    /**
     * Updates the start line for this node.
     *
     * @param lineStart
     *            Line where the expression begins.
     */
    public void setLineStart(int lineStart) {
        // Needs this node's own source info. Inherited info from ancestors is not used.
        this.getNodeData().setSourceInfo(getNodeData().getSourceInfo().withLineStart(lineStart));
        dirty();
    }

    /**
     * Updates the end line for this node.
     *
     * @param lineEnd
     *            Line where the expression ends.
     */
    public void setLineEnd(int lineEnd) {
        this.getNodeData().setSourceInfo(getNodeData().getSourceInfo().withLineEnd(lineEnd));
        dirty();
    }

    public void setSourceInfo(SourceInfo si) {

        // Same object: returns early and does not mark the function dirty.
        if (this.getNodeData().getSourceInfo() == si ){
            // already the correct si object
            return;
        }

        // Keeps the old column when the new info has none (<= 0) on the same start line. For
        // example, old line 10 col 5 plus new line 10 col 0 gives line 10 col 5.
        if(this.getNodeData().getSourceInfo() != null && si.getColumnStart() <= 0 && si.getLineStart() == this.getNodeData().getSourceInfo().getLineStart()) {
            // keep column if not set and same line
            si = si.withColumn(this.getNodeData().getSourceInfo().getColumnStart());
        }

        this.getNodeData().setSourceInfo(si);
        // Only ever sets the macro flag. Non-macro info does not clear an earlier flag.
        if(si.isMacroExpansion()) {
            annotate(FROM_MACRO_KEY, Boolean.TRUE);
        }
        this.dirty();
    }



    public void setSourceInfo(SourceInfoProducer sip) {
        if(sip instanceof SourceInfo) {
            setSourceInfo((SourceInfo)sip);
        } else {
            setSourceInfo(new SourceInfo(sip));
        }
    }


    @Override
    public FilePath getAuxFile() {
        SourceInfo si = getAuxiliarySourceInfo();
        return si != null ? si.getFile() : FilePath.UNKNOWN;
    }

    @Override
    public int getAuxLine() {
        SourceInfo si = getAuxiliarySourceInfo();
        return si != null ? si.getLineStart() : -1;
    }

    @Override
    public boolean isMacroExpansion() {
        return isFromMacro();
    }

    /**
     * The getters below read only this node's own info. Without it they return null, -1 for lines
     * and 0 for columns, with no fallback to ancestors.
     */
    @Override
    public FilePath getFile() {
        return getNodeData().getSourceInfo() == null ? null : getNodeData().getSourceInfo().getFile();
    }

    @Override
    public int getLineStart() {
        return getNodeData().getSourceInfo() == null ? -1 : getNodeData().getSourceInfo().getLineStart();
    }

    @Override
    public int getLineEnd() {
        return getNodeData().getSourceInfo() == null ? -1 : getNodeData().getSourceInfo().getLineEnd();
    }

    @Override
    public int getColumnStart() {
        return getNodeData().getSourceInfo() == null ? 0 : getNodeData().getSourceInfo().getColumnStart();
    }

    @Override
    public int getColumnEnd() {
        return getNodeData().getSourceInfo() == null ? 0 : getNodeData().getSourceInfo().getColumnEnd();
    }

    /**
     * Returns true iff this node's own source information has explicit
     * column information.
     *
     * @return whether the column is explicit
     */
    public boolean columnIsExplicit() {
        if (getNodeData().getSourceInfo() != null && getNodeData().getSourceInfo().columnIsExplicit()) {
            return true;
        }

        return false;
    }

    /**
     * Returns the path from this node up to the given ancestor, one class
     * name per line.
     *
     * @param ancestor Node, an ancestor of this node.
     *
     * @return Path from this to ancestor.
     */
    public String getPathToAncestor(IRNode ancestor) {
        StringBuffer result = new StringBuffer();
        IRNode tmp = this;
        while (true) {
            result.append("    ").append(tmp.getClass().getSimpleName()).append(
                    "\n");
            if (tmp == ancestor)
                break;
            IRNode next = tmp.getParent();
            if (next == null || next == tmp)
                break;
            tmp = next;
        } 
        return result.toString();
    }

    /**
     * Writes the IR tree below this node to a string.
     */
    public String treeToString() {

        return treeToString(true, true);
    }

    /**
     * Writes the IR tree below this node to a string, without casts.
     */
    public String treeToStringWithoutCasts() {

        return treeToString(false, true);
    }

    /**
     * Writes the IR tree below this node to a string.
     */
    public String treeToString(boolean printCasts, boolean printLabels) {

        IRWriter writer = new IRWriter(this);
        writer.setPrintLabels(printLabels);
        writer.setPrintCasts(printCasts);

        StringWriter sw = new StringWriter();
        writer.write(sw);
        return sw.toString();
    }

    @Override
    public String toString() {
        String classname = this.getClass().getName();
        if (classname.indexOf('.') >= 0) {
            // Cuts off the package. A nested class keeps its Outer$Inner form.
            classname = classname.substring(classname.lastIndexOf('.') + 1);
        }
        return "[" + getSourceInfo().toShortString() + "] " + classname;
    }

    /**
     * Only variable and field declarations go to storage, but every call marks the function dirty.
     */
    protected void stAdd(IRDecl decl){
        String name = decl.getSymbol();
        assert(name != null);
        if(decl instanceof IRVarDecl || decl instanceof IRFieldDecl) {
            this.putStorageDecl(name, decl);
        }
        this.dirty();
    }


    /**
     * The base node stores nothing: lookups return null and puts are dropped unless a subclass
     * overrides them.
     */
    protected IRDecl getStorageDecl(String name) {
        return null;
    }
    protected void putStorageDecl(String key, IRDecl value) {
    }

    /**
     * Gets the nearest enclosing symbol table.
     * @return the symbol table, or null if there is none
     */
    public SymbolTable getEnclosingTable(){
        IRNode c = getParent();
        while( c != null ){
            if( c instanceof SymbolTable ){
                return (SymbolTable)c;
            }
            c = c.getParent();
        }
        return null;
    }

    /**
     * Visitor acceptor for the
     * {@link cn.com.solbevel.scan.ir.IRVisitor}. Derived classes override
     * this method like this:
     * <code>
     *  public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
     *      return visitor.visit(this, data);
     *  }
     * </code>
     *
     * @param visitor Visitor to accept.
     * @param data Additional data to be propagated through the visitor.
     *
     * @return Result of the concrete visit method of the visitor for this type
     *         of {@link IRNode}.
     */
    public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
        return visitor.visit(this, data);
    }

    /**
     * Lets every child of this node accept the given visitor.
     */
    public <P,R> void childrenAccept(IRVisitor<P,R> visitor, P data) {
        for (int i = 0; i < getChildCount(); i++) {
            final IRNode child = getChild(i);
            // Null children trip the assert when assertions are on. With assertions off they are
            // skipped.
            assert child != null;
            if (child != null) {
                child.accept(visitor, data);
            }
        }
    }
    /**
     * Gets the value stored with the specified persistent annotation key.
     * @param key the annotation key
     * @return the corresponding value, the key's default if no such value exists
     */
    @ThreadSafe
    public synchronized <T extends Serializable> T getAnnotation(final AnnotationKey.PersistentAnnotationKey<T> key) {
        if (key == null) {
            return null;
        }
        AnnotationKey.Identifier id = key.getId();
        T val = (T)this.getNodeData().getAnnotationsPersistent().get(id);
        // null is never stored, because annotate removes the key on null. So null here always
        // means absent, and the key's default is returned.
        if (val == null) {
            return key.getDefault();
        } else {
            return val;
        }

    }

    /**
     * Gets the value stored with the specified transient annotation key.
     * @param key the annotation key
     * @return the corresponding value, the key's default if no such value exists
     */
    public synchronized <T> T getAnnotation(final AnnotationKey.TransientAnnotationKey<T> key) {
        if (key == null) {
            return null;
        }
        AnnotationKey.Identifier id = key.getId();
        T val = (T)this.annotationsTransient.get(id);
        if (val == null) {
            return key.getDefault();
        } else {
            return val;
        }

    }

    /**
     *
     * @param key the annotation key
     * @param annotation the annotation to associate with the specified key. A null annotation causes
     * the associated annotation to be removed.
     */
    public synchronized <T extends Serializable> void annotate(final AnnotationKey.PersistentAnnotationKey<T> key, final T annotation) {
        if (key == null) {
            return;
        }
        if (annotation == null) {
            removeAnnotation(key);

        } else {
            // Persistent annotations mark the function dirty. Transient ones below do not.
            this.getNodeData().getAnnotationsPersistent().put(key.getId(), annotation);
            this.dirty();
        }
    }

    /**
     * Store in transient storage
     *
     * @param key the annotation key
     * @param annotation the annotation to associate with the specified key. A null annotation causes
     * the associated annotation to be removed.
     */
    public synchronized <T> void annotate(final AnnotationKey.TransientAnnotationKey<T> key, final T annotation) {
        if (key == null) {
            return;
        }
        if (annotation == null) {
            removeAnnotation(key);

        } else {
            this.annotationsTransient.put(key.getId(), annotation);
        }
    }
    /**
     * Removes the annotation associated with the specified key. Returns the value corresponding to the key,
     * or null if no such key exists.
     * @param key the annotation key
     * @return annotation associated with the key, if any.
     */
    public synchronized <T extends Serializable> T removeAnnotation(final AnnotationKey.PersistentAnnotationKey<T> key) {
        if (key == null) {
            return null;
        }
        AnnotationKey.Identifier id = key.getId();
        T result = (T)this.getNodeData().getAnnotationsPersistent().remove(id);
        // Marks dirty even when nothing was stored under the key.
        this.dirty();
        return result;
    }

    public synchronized <T> T removeAnnotation(final AnnotationKey.TransientAnnotationKey<T> key) {
        if (key == null) {
            return null;
        }
        AnnotationKey.Identifier id = key.getId();
        return (T)this.annotationsTransient.remove(id);
    }

    /**
     * Checks if this IRNode comes from a macro, either by its own annotation
     * or because one of its ancestors comes from a macro.
     *
     * @return Whether this node comes from a macro.
     */
    public boolean isFromMacro() {
        // Only the presence of the flag matters, so even a stored FALSE counts. The check recurses
        // through every ancestor.
        return getAnnotation(FROM_MACRO_KEY) != null ||
                (getNodeData().getParent() != null && getNodeData().getParent().isFromMacro());
    }

    /*
     * Column mutator.
     */
    public void setColumn(int col) {
        // A column <= 0 leaves the source info unchanged but still marks dirty.
        if (col > 0) {
            this.getNodeData().setSourceInfo(getNodeData().getSourceInfo().withColumn(col));
        }
        this.dirty();
    }


    /**
     * Returns the child node at the given index.
     *
     * @param i Index of the child node to be returned.
     *
     * @return Desired child node.
     */
    public abstract IRNode getChild(int i) throws ArrayIndexOutOfBoundsException;

    /**
     * Returns the number of children.
     *
     * @return Number of children of this node.
     */
    public abstract int getChildCount();

    /**
     * Retrieves the child's index
     *
     * @return The child index (-1 if it is not a child).
     */
    public abstract int indexOf(IRNode child);


    /**
     * Adds a child at the end of the list of children. By default children
     * are not allowed and an {@link IRCreationException} is thrown.
     *
     * @param child Child to add.
     */
    public void addChild(IRNode child) {
        throw new IRCreationException(this, "Children not allowed in " + this.getClass().toString());
    }

    /**
     * Creates a clone of this node.
     *
     * @return Cloned node.
     */
    @Override
    public abstract IRNode clone();

    protected synchronized void cloneAnnotations(final IRNode clone) {
        // The map is copied, but its values are shared with the clone. Transient annotations are
        // not carried over.
        clone.getNodeData().setAnnotationsPersistent(
                Maps.newLinkedHashMap(
                        this.getNodeData().getAnnotationsPersistent()));
        clone.dirty();
    }

    /**
     * Replaces the given child of this node with a new node.
     *
     * @param child The child that is currently a "son" of this node.
     * @param newOne The new node.
     */
    public abstract void replaceChild(IRNode child, IRNode newOne);

    public Set<IRExpression> getSourceAnnotations() {
        final Set<IRExpression> srcAnnotations = this.getAnnotation(SOURCE_ANNOTATIONS);
        // The empty set is one shared instance for all nodes, so callers must not add to it.
        return srcAnnotations != null ? srcAnnotations : NO_SOURCE_ANNOTATIONS;
    }

    public void addSourceAnnotation(final IRExpression annotation) {
        Set<IRExpression> srcAnnotations = this.getAnnotation(SOURCE_ANNOTATIONS);
        if (srcAnnotations == null) {
            // Created on first use and kept as a transient annotation, so it is lost on
            // serialization. dirty() is still called after each add.
            srcAnnotations = new TightSet<IRExpression>();
            this.annotate(SOURCE_ANNOTATIONS, srcAnnotations);
        }
        srcAnnotations.add(annotation);
        this.dirty();
    }

    /**
     * Override this to change the dereference behavior for this node.
     *
     * @return false by default.
     */
    public boolean isStructuralSkipDeref() {
        return false;
    }


    /**
     * Obtains a reference to this node.
     * <p>
     * The implementation is lazy such that it only creates a reference to this
     * node with the first request and reuses it afterwards.
     * </p>
     *
     * @return a reference for this node.
     *
     * @see cn.com.solbevel.scan.ir.util.memory.IRRef
     */
    public synchronized IRRef<? extends IRNode> getRef() {

        // The reference is made once. Inside a function, the function creates it; outside one it
        // is a hard ref. Moving the node later keeps the first kind.
        if (this.getNodeData().getRef() == null) {
            final IRFunDecl fundecl = getEnclosingFunDecl();
            if (fundecl != null) {
                this.getNodeData().setRef(fundecl.createRef(this));
            } else {
                this.getNodeData().setRef(new IRHardRef<IRNode>(this));
            }
            dirty();
        }
        return this.getNodeData().getRef();
    }

    @SuppressWarnings("unchecked")
    public static <N extends IRNode> IRRef<N> getRef(final N node) {
        return (IRRef)node.getRef();
    }

    public static <N extends IRNode> IRRef<N> getRefWithIID(final N node, final boolean withIid) {

        final IRRef<N> ref = getRef(node);
        // With withIid set, each call wraps the cached ref in a new CachedIIDStringRef.
        return withIid ? new CachedIIDStringRef<N>(ref, Vulnerability.generateIIDSafeString(node)) : ref;
    }


    /**
     * Marks the enclosing function declaration, if any, as changed.
     */
    public void dirty() {
        final IRFunDecl decl = getEnclosingFunDecl();
        if (decl != null) {
            decl.dirty();
        }
    }


    public void postDeserialize()

    {
        // The transient map is not serialized and is null after reading. This must run before any
        // transient annotation is read or written.
        this.annotationsTransient = Maps.newLinkedHashMap();
    }
    /**
     * The persistent annotation key that tells if a node comes from a macro.
     */
    private static final AnnotationKey.PersistentAnnotationKey<Boolean> FROM_MACRO_KEY =
            new AnnotationKey.PersistentAnnotationKey<Boolean>(AnnotationKey.Identifier.FROM_MACRO);
    private static final AnnotationKey.PersistentAnnotationKey<SourceInfo> AUX_SOURCEINFO_KEY =
            new AnnotationKey.PersistentAnnotationKey<SourceInfo>(AnnotationKey.Identifier.AUX_SOURCE_INFO);
    /**
     * The transient annotation key for source annotations.
     */
    private static final AnnotationKey.TransientAnnotationKey<Set<IRExpression>> SOURCE_ANNOTATIONS =
            new AnnotationKey.TransientAnnotationKey<Set<IRExpression>>(AnnotationKey.Identifier.FORTIFY_SOURCE_ANNOTATIONS);

    private static final Set<IRExpression> NO_SOURCE_ANNOTATIONS = new TightSet<IRExpression>();

    /**
     * Transient annotations stored with this node.
     */
    private transient Map<AnnotationKey.Identifier, Object> annotationsTransient;
}
