package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.analyzer.callgraph.TypeRange;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.preproc.SSADeclHolder;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.decl.IRVarDeclData;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.GlobalVarMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Namespace;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.VarMeta;
import cn.com.solbevel.scan.metadata.annotations.Annotation;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

/**
 * Declaration of a variable.
 */
public class IRVarDecl extends IRDecl
        implements SSADeclHolder, Comparable<IRVarDecl>
{
	/** IR变量声明节点数据 */
	private IRVarDeclData nodeData;

	public IRVarDecl() {}

	/**
	 * @param sip The parent.
	 * @param name The name of the variable.
	 * @param type The type of the variable.
	 */
	public IRVarDecl(SourceInfoProducer sip, String name, IRType type)
	{
		// The field has no initializer, so a value assigned while super(sip) runs is kept. The
		// lines below need nodeData to be non-null by then.
		super(sip);
		nodeData.setModifiers(IRModifierSet.EMPTY);
		nodeData.setReachingTypes(Sets.<TypeRange>newLinkedHashSet());
		setName(name);
		setNSTType(type);
	}

	@Override
	public IRVarDecl clone()
	{
		// Passing this as the producer gives the copy this node's source info. The type node is
		// deep-cloned so the copy gets its own parent link.
		IRVarDecl retVal = new IRVarDecl(this, nodeData.getName(),
				nodeData.getTypeNode().clone());
		retVal.getNodeData().setNamespaceLocalName(nodeData.getNamespaceLocalName());
		retVal.getNodeData().setNamespace(nodeData.getNamespace());
		retVal.getNodeData().setModifiers(nodeData.getModifiers());
		// The constructor's setNSTType reset the cached type to null, so it has to be copied after
		// construction.
		retVal.getNodeData().setType(nodeData.getType());
		retVal.getNodeData().setHadAddressTaken(nodeData.isHadAddressTaken());
		retVal.getNodeData().setAnnotations(nodeData.getAnnotations());
		retVal.getNodeData().setInitLiteral(nodeData.getInitLiteral());
		cloneAnnotations(retVal);
		return retVal;
	}

    public Type getTypeAsWritten()
    {
        /*
         * Computing types is a late-stage operation, so if we try to get the type of a declaration
         * we don't know, we need to compute it on the first go and cache it.
         */
        if (nodeData.getType() == null) {
        	// Filling the cache marks the node dirty like any other change.
        	nodeData.setType(nodeData.getTypeNode().getType());
            dirty();
        }

        return getNodeData().getType();
    }

    public void setType(Type t)
    {
    	nodeData.setType(t);
        dirty();
    }

    public IRType getNSTType()
    {
        return nodeData.getTypeNode();
    }

    public void setNSTType(IRType child)
    {
    	nodeData.setTypeNode(child);
    	nodeData.setType(null);	// This is now invalid.
        child.setParent(this);
        dirty();
    }

    public boolean isEnvironment()
    {
        return checkModifiers(IRModifiers.ENVIRONMENT);
    }

    public String getSimpleName()
    {
        return nodeData.getNamespaceLocalName() != null ? nodeData.getNamespaceLocalName() : nodeData.getName();
    }

    public String getName()
    {
        return nodeData.getName();
    }

    /**
     * Appends the index of the block holding the declaration, e.g. "x" declared in block 3 gives
     * "x'3". Without an enclosing statement or block, the plain name is used. compareTo orders by
     * this value.
     */
    public String getUniqueName()
    {
        String name = nodeData.getName();

        IRStatement enclosing = getEnclosingStatement();
        if (enclosing != null) {
            BasicBlock declBlock = enclosing.getBasicBlock();
            if (declBlock != null) {
                name += "'" + declBlock.index();
            }
        }

        return name;
    }

    public boolean isTempVar(){
        return Tools.isTempVarName(getName());
    }

    public Namespace getNamespace(){
        return Tools.getNamespaceForVar(this);
    }

    public String getDeclaredNamespace()
    {
        return nodeData.getNamespace();
    }

    public TypeMeta getEnclosingType()
    {
        IRFunDecl funDecl = this.getEnclosingFunDecl();

        return funDecl == null ? null : funDecl.findFunMeta().getEnclosingType();
    }

    public void setName(String name)
    {
    	nodeData.setName(name);
        dirty();
    }

    public void setNamespaceLocalName(String localName)
    {
    	// intern() throws NullPointerException on a null name.
    	nodeData.setNamespaceLocalName(localName.intern());
        dirty();
    }

    public String getNamespaceLocalName()
    {
        return nodeData.getNamespaceLocalName();
    }

    public void setNamespace(String namespace)
    {
    	nodeData.setNamespace(namespace.intern());
        dirty();
    }

    public String getNamespaceName()
    {
        return nodeData.getNamespace();
    }

    @Override
    public String getSymbol()
    {
        return nodeData.getName();
    }

    /**
     * Anything outside a function counts as static. Inside a function, only an explicit STATIC
     * modifier does.
     */
    public boolean isStatic()
    {
        if (this.getEnclosingFunDecl() != null && !checkModifiers(IRModifiers.STATIC))
        {
            return false;
        }
        return true;
    }

    public StorageMeta getStorageMeta(){
        if (!isStatic()) {
            return null;
        }

        Namespace ns = Tools.getNamespaceForVar(this);
        // Storage is looked up by namespace and simple name, so two static declarations with equal
        // names in one namespace share it.
        return NameTable.getBACKEND().getStorage(ns, getSimpleName());
    }

    public void registerStorage(){
        if (!isStatic()) {
            return;
        }
        NameTable.getBACKEND().addStorage(new GlobalVarMeta(new VarMeta(this)));
    }

    @Override
    public String toString()
    {
        return super.toString() + "(" + nodeData.getName() + ")";
    }

    /**
     * Determines whether this {@code IRVarDecl} is known to be constant at runtime.<br/>
     * NOTE: it does NOT check for previous assignments to this variable.
     *
     * @return {@code true} if this variable is known to be a runtime constant,
     * {@code false} if not
     */
    public boolean isRuntimeConstant(){
        // Only C (CONST) and Java (FINAL) can yield true. Every other language returns false.
        Language lang = getCompilationUnit().getSourceLanguage();

        if (lang.isC()) {
            return checkModifiers(IRModifiers.CONST);
        }
        else if (lang.isJava() && checkModifiers(IRModifiers.FINAL)) {
            return true;
        }

        return false;
    }

    /**
     * Determines whether it is possible for there to be any aliases for this  {@code IRVarDecl}
     * during the execution of the program.
     * @return true when there might be aliases, otherwise false.
     */
    public boolean isPossiblyAliased(){
        // Aliasing is ruled out only when the address was never taken and the variable is either a
        // non-static local or a runtime constant. A static non-constant global is always treated
        // as possibly aliased.
        if (!getHadAddressTaken() && (!isStatic() || this.isRuntimeConstant())) {
            return false;
        } else {
            return true;
        }
    }

    public boolean getHadAddressTaken(){
        // For static variables the shared StorageMeta flag wins over the per-node flag. Every
        // declaration of the same storage then reports the same answer.
        StorageMeta storageMeta = getStorageMeta();

        if (storageMeta != null) {
            return storageMeta.getHadAddressTaken();
        }

        return nodeData.isHadAddressTaken();
    }

    public void setHadAddressTaken(boolean b){
        StorageMeta storageMeta = getStorageMeta();

        if (storageMeta != null) {
            storageMeta.setHadAddressTaken(b);
        }

        // The node flag is updated even when storage exists, so it stays in step if the storage
        // lookup later returns null.
        nodeData.setHadAddressTaken(b);
        dirty();
    }

    @Override
    public void setModifiers(IRModifiers... modifiers)
    {
        // The modifier set is replaced by the result of add rather than changed in place.
        nodeData.setModifiers(nodeData.getModifiers().add(modifiers));
        dirty();
    }

    public void setModifiers(IRModifierSet modifiers)
    {
        nodeData.setModifiers(modifiers);
        dirty();
    }

    @Override
    public void clearModifiers(IRModifiers... modifiers)
    {
        nodeData.setModifiers(nodeData.getModifiers().remove(modifiers));
        dirty();
    }

    @Override
    public boolean checkModifiers(IRModifiers... modifiers)
    {
        return nodeData.getModifiers().contains(modifiers);
    }

    @Override
    public IRModifierSet getModifiers()
    {
        return nodeData.getModifiers();
    }

    /**
     * Determine if this variable is an argument to a function / method.
     * @return true if a variable is a function argument, otherwise false.
     */
    public boolean isFunArg(){
        return getParent() instanceof IRFunDecl;
    }

    public SourceInfo getSourceLocation(){
        return getSourceInfo();
    }

    @Override
    public Symbol getMetaData(){
        StorageMeta sm = getStorageMeta();

        if (sm != null) {
            return sm;
        }

        // For non-static variables a VarMeta is created once and cached, so repeated calls return
        // the same symbol.
        Symbol sym = nodeData.getSym();

        if (sym == null) {
            sym = new VarMeta(this);
            nodeData.setSym(sym);
        }

        return sym;
    }

    /**
     * Set the annotations for this declaration. A null or empty {@code annotations} set is
     * replaced by the shared empty set.
     * @param annotations new annotations.
     */
    public synchronized void setAnnotations(Set<? extends Annotation> annotations){
        if (annotations == null || annotations.isEmpty()) {
        	nodeData.setAnnotations(Collections.<Annotation>emptySet());
        }
        else {
        	nodeData.setAnnotations(annotations);
        }

        dirty();
    }

    /**
     * Return the annotations for this declaration. The set should not be modified.
     * @return set of {@link Annotation Annotations}.
     */
    public synchronized Set<? extends Annotation> getAnnotations(){
        return nodeData.getAnnotations();
    }

    /**
     * Return the set of type ranges that reach to this declaration.
     * @return set of {@link TypeRange}.
     */
    public synchronized Set<TypeRange> getReachingTypes(){
    	Set<TypeRange> reachingTypes = nodeData.getReachingTypes();
        Type type = nodeData.getType();

        // Only the already cached type is used here; getTypeAsWritten is not called. The declared
        // type seeds the set only for JavaScript types the language accepts as a reaching type.
        if (reachingTypes.isEmpty() && type != null) {
            TypeMeta typeMeta = type.getTypeMeta();

            if (typeMeta != null) {
                Language language = typeMeta.getSourceLanguage();

                if (language != null &&
                        language.isJavaScript() && language.isReachingType(type))
                {
                    reachingTypes.add(new TypeRange(type));
                }
            }
        }

        return reachingTypes;
    }

    /**
     * Add type ranges to the set of type ranges reaching this variable. The method returns
     * {@code true} if the set has been modified.
     * @param reachingTypes set of {@link TypeRange} to add to this variable.
     * @return {@code true} if the set of ranges was modified.
     */
    public synchronized boolean addReachingTypes(Set<TypeRange> reachingTypes){
		// A null argument is ignored. dirty() runs only when at least one new range was added.
		if (reachingTypes != null) {
			boolean add = nodeData.getReachingTypes().addAll(reachingTypes);
			if (add) {
				dirty();
				return true;
			}
		}

        return false;
    }

    public void setInit(IRLiteralExp expr)
    {
        // A null literal is ignored, so an existing initializer cannot be cleared through this
        // method.
        if (expr != null) {
        	nodeData.setInitLiteral(expr);
            expr.setParent(this);
            dirty();
        }
    }

    public IRLiteralExp getInit()
    {
        return nodeData.getInitLiteral();
    }

	@Override
	public IRNode getChild(int i) {
		switch (i) {
		case 0:
			return nodeData.getTypeNode();
		case 1:
			return nodeData.getInitLiteral();
		default:
			throw new IndexOutOfBoundsException(i + "");
		}
	}

	@Override
	final public int getChildCount() {
		// Slot 1 exists only while an initializer is present.
		return nodeData.getInitLiteral() != null ? 2 : 1;
	}

	@Override
	public int indexOf(IRNode child) {
		if (child == nodeData.getTypeNode())
			return 0;
		if (child == nodeData.getInitLiteral())
			return 1;

		return -1;
	}

	@Override
	public void replaceChild(IRNode child, IRNode newOne) {
		if(child == nodeData.getTypeNode())
			setNSTType((IRType)newOne);
        else if(child == nodeData.getInitLiteral())
        	setInit((IRLiteralExp)newOne);
        else
        	assert(false);
        /* This is now invalid. */
        nodeData.setType(null);
        child.setParent(null);
        dirty();
	}

	@Override
    public <P, R> R accept(IRVisitor<P,R> visitor, P data)
    {
        return visitor.visit(this, data);
    }

	@Override
	public int compareTo(IRVarDecl o)
	{
		// A null argument is compared as the empty string, so any non-empty unique name sorts
		// after it.
		String s = o == null ? "" : o.getUniqueName();

		return getUniqueName().compareTo(s);
	}
	
	/** 初始化节点数据 */
	@Override
	protected void initNodeData() {
		nodeData= new IRVarDeclData();
	}
	@Override
	public IRVarDeclData getNodeData() {
		return nodeData;
	}

	public void setNodeData(IRVarDeclData nodeData) {
		this.nodeData = nodeData;
	}
}
