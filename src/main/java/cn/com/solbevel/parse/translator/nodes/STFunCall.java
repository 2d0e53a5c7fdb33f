/*
 * Function-call node whose children are an optional callee pointer expression, an optional STType
 * for the owning class, then the arguments. The pointer and type fields track those leading
 * children so argument indexes can be shifted past them. Extra arguments are kept in a separate
 * list outside the child chain and are put first by getFullArglist. getArglist caches its array,
 * and the methods that add, insert, set or replace arguments clear that cache. Clones share the
 * bound FunMeta resolution.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.ir.util.AnnotationKey;
import cn.com.solbevel.parse.metadata.FrontEndNameTable;
import cn.com.solbevel.parse.metadata.FunMeta;
import cn.com.solbevel.parse.metadata.Namespace;
import cn.com.solbevel.parse.metadata.Type;
import cn.com.solbevel.parse.metadata.TypeMeta;
import cn.com.solbevel.parse.metadata.UnknownFunMeta;
import cn.com.solbevel.scan.meta.Language;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class STFunCall extends STExpression implements STReferenceNode {
	
	/**
	 * This constructor does not delegate and leaves extraArgs null, so setExtraArgs must be called
	 * before extra arguments are added or read.
	 */
	public STFunCall(int dumb) {
	}
	
   public STFunCall() {
        super();
        pointer = null;
        type = null;
        name = null;
        resolution = null;
        extraArgs = new ArrayList<STExpression>();
        arglist = null;
    }

    public STFunCall(SourceInfoProducer sip) {
        super(sip);
        pointer = null;
        type = null;
        name = null;
        resolution = null;
        extraArgs = new ArrayList<STExpression>();
        arglist = null;
    }

    protected STFunCall(STFunCall other) {
        super(other);
        pointer = null;
        type = null;
        name = null;
        resolution = null;
        extraArgs = new ArrayList<STExpression>();
        arglist = null;
    }

    public STExpression getPointer() {
        return pointer;
    }
    
    public void clearPointer(){
    	// Unlinks the pointer child wherever it sits among the children.
    	if(pointer==null) return;
    	removeChild(pointer);
    	pointer = null;
    }

    public void setPointer(STExpression ptr) {
        // Installing a pointer makes the call unnamed and unresolved, and places the pointer at
        // child 0.
        pointer = ptr;
        insertChild(ptr, 0);
        name = null;
        resolution = null;
    }

    public STType getType() {
        return type;
    }

    public String getSimpleName() {
        return name;
    }
    
    @Override
	public String getName() {
    	return getSimpleName();
    }
    
    public boolean isNamedCall() {
        if(getSimpleName() != null)
            return true;
        else
            return false;
    }

    public void setName(String name) {
        this.name = name.intern();
    }

    public String getUniqueName() {
        // Until resolved, this is just the plain name.
        return resolution == null ? name : resolution.getUniqueName();
    }

    public STExpression[] getFullArglist() {
        // Extra arguments come first. For example, extras [a] and arguments [b, c] give [a, b, c].
        List<STExpression> out = new ArrayList<STExpression>(extraArgs);
        STExpression args[] = getArglist();
        int length = args.length;
        for(int i = 0; i < length; i++) {
            STExpression arg = args[i];
            out.add(arg);
        }
        return out.toArray(new STExpression[0]);
    }

    public List<STExpression> getExtraArgs() {
        // Returns a copy, whereas setExtraArgs stores the given list itself.
        return new ArrayList<STExpression>(extraArgs);
    }

    public void setExtraArgs(List<STExpression> args) {
        extraArgs = args;
    }

    public void addExtraArg(STExpression arg) {
        extraArgs.add(arg);
    }

    public STExpression[] getArglist() {
        // Skips one leading child for each of pointer and type, then keeps only expression
        // children. The cached array is returned itself, so callers must not change it.
        if(arglist != null)
            return arglist;
        LinkedList<STExpression> args = new LinkedList<STExpression>();
        Iterator<STNode> chit = getChildren();
        if(pointer != null)
            chit.next();
        if(type != null)
            chit.next();
        while(chit.hasNext()) {
            STNode n = chit.next();
            if(n instanceof STExpression)
                args.add((STExpression)n);
        }

        arglist = args.toArray(new STExpression[args.size()]);
        return arglist;
    }

    public int getArgCount() {
        return getArglist().length;
    }

    public STExpression getArg(int index) {
        return getArglist()[index];
    }

    public void insertArg(STExpression arg, int index) {
        arglist = null;
        // For example, with both pointer and type set, argument index 0 maps to child index 2.
        insertChild(arg, index + (pointer != null ? 1 : 0) + (type != null ? 1 : 0));
    }

    public void replaceChild(STNode oldChild, STNode newChild) {
        super.replaceChild(oldChild, newChild);
        // Keeps the type and pointer fields pointing at their replacements; any other replacement
        // is an argument, so the cache is cleared.
        if(oldChild == type)
            type = (STType)newChild;
        else
        if(oldChild == pointer)
            pointer = (STExpression)newChild;
        else
            arglist = null;
    }

    public void setArg(STExpression arg, int index) {
        // The old argument is removed and the new one is inserted at the same argument position,
        // shifted past pointer and type.
        STExpression existing = getArglist()[index];
        removeChild(existing);
        arglist = null;
        insertChild(arg, index + (pointer == null ? 0 : 1) + (type == null ? 0 : 1));
    }

    public void addChild(STNode child) {
        if(child instanceof STType)
            addChild((STType)child);
        else
        if(child instanceof STExpression)
            addChild((STExpression)child);
        else
            throw new RuntimeException("Invalid child node" + child.getClass().getName());
    }

    public void addChild(STType child) {
        // Unlike setType, this appends the type after the existing children rather than moving it
        // to the front.
        type = child;
        super.addChild(child);
    }

    public void addChild(STExpression child) {
        // On an unnamed call the first expression added becomes the callee pointer. Later
        // expressions, and any added to a named call, are arguments.
        if(pointer == null && getSimpleName() == null)
            pointer = child;
        arglist = null;
        super.addChild(child);
    }

    public void setType(STType type) {
        // Any existing type child is removed and the new one goes to child 0.
        if(this.type != null)
            removeChild(this.type);
        insertChild(type, 0);
        this.type = type;
    }

    public void resolve(FunMeta fm) {
        // The name is overwritten with the meta's simple name, and an existing type child is
        // resolved to the enclosing class.
        name = fm.getSimpleName();
        if(fm.getEnclosingType() != null && type != null)
            type.resolve(fm.getEnclosingType().getUniqueName());
        resolution = fm;
    }

    public void resolveUnknown() {
        // Uses the compilation unit's source language and stores the result, so the call then
        // counts as resolved.
        resolution = new UnknownFunMeta(getSimpleName(), getCompilationUnit().getSourceLanguage());
    }

    public boolean isResolved() {
        if(resolution != null)
            return true;
        else
            return false;
    }

    /**
     * An unresolved call gets a fresh unknown Java meta on each call. It is not stored, so
     * isResolved stays false.
     */
    public FunMeta getFunResolution(FrontEndNameTable nt) {
        if(resolution != null)
            return resolution;
        else
            return new UnknownFunMeta(getSimpleName(), Language.JAVA);
    }

    /**
     * Checks local overloads whose unique name ends with the descriptor, then recurses into
     * supertypes depth-first. A static match needs only the descriptor. An instance match must
     * also end with ~~, the method name, ~L, the owner name with dots as ~, then the descriptor;
     * for method m in a.B that is ~~m~La~B followed by the descriptor.
     */
    private FunMeta findMatchingFunction(TypeMeta tm, String methodName, String desc, boolean isStatic) {
        FunMeta functions[] = tm.getLocalFunctions(methodName);
        for(int j = 0; j < functions.length; j++) {
            if(!functions[j].getUniqueName().endsWith(desc))
                continue;
            if(isStatic)
                return functions[j];
            String uniq = (new StringBuilder("~~")).append(methodName).append("~").append("L").append(tm.getUniqueName().replace('.', '~')).append(desc).toString();
            if(functions[j].getUniqueName().endsWith(uniq))
                return functions[j];
        }

        TypeMeta supers[] = tm.getSupers();
        for(int i = 0; i < supers.length; i++) {
            FunMeta ret = findMatchingFunction(supers[i], methodName, desc, isStatic);
            if(ret != null)
                return ret;
        }

        return null;
    }

    /**
     * The resolution is shared, not cloned. Extra args are not children, so they are cloned
     * separately. Type and pointer are recovered from the first two cloned children.
     */
    protected STNode cloneStart(STNode cloneRoot) {
        STFunCall dest = new STFunCall(this);
        if(resolution != null)
            dest.resolution = resolution;
        for(STExpression extra : extraArgs) {
			STExpression extraClone = (STExpression)extra.cloneStart(cloneRoot);
			extraClone.setParent(dest);
			dest.addExtraArg(extraClone);
        }
        
        dest.name = name;
        nodeCloneStart(cloneRoot, dest);
        STNode n = dest.childHead;
        // Looks at most at the first two cloned children. A type is taken while none is set, and
        // an expression is taken as pointer only if the original had one. The first other node
        // ends the scan.
        for(int i = 0; i < 2 && n != null; i++, n = n.next) {
            if((n instanceof STType) && dest.type == null)
                dest.type = (STType)n;
            else
            if((n instanceof STExpression) && pointer != null && dest.pointer == null)
                dest.pointer = (STExpression)n;
            else
                break;
        }
        return dest;
    }

    protected void cloneFinish(STNode cloneRoot) {
        nodeCloneFinish(cloneRoot);
        // Mirrors cloneStart by giving each extra argument its own finishing pass.
        for(STExpression extra : extraArgs) {
			extra.cloneFinish(cloneRoot);
        }
    }

    public String toString() {
        return super.toString() + "(" + name + ")";
    }
    
    public Object accept(STVisitor visitor,Object data) {
		return visitor.visit(this, data);
	}

    public void resolve(FrontEndNameTable nameTable, String name, String uniqueName, Language lang) {
        // Looks the function up by unique name. If it is absent, registers a new meta with the
        // language's default namespace, void return, no parameters and empty modifiers, so later
        // lookups reuse it.
        this.name = name;
        resolution = nameTable.getFunction(uniqueName);
        if(resolution == null)
            nameTable.addFunction(resolution = new FunMeta(uniqueName, name, Namespace.getDefaultNamespace(lang), Type.VOID, new Type[0], IRModifierSet.EMPTY, true));
    }

    public static final AnnotationKey<String> ANN_ARG_NAME = new AnnotationKey<String>("NamedArgument");
    private STExpression pointer;
    private STType type;
    private String name;
    /**
     * Transient, so a deserialized call reads as unresolved.
     */
    private transient FunMeta resolution;
    private List<STExpression> extraArgs;
    /**
     * Cache for getArglist; null means it must be rebuilt from the children.
     */
    private STExpression arglist[];
}
