/*
 * Describes a class or interface declaration and acts as a symbol table for its members. Children
 * are kept in one linked list: extends and implements lists, fields and functions. The addChild
 * overloads route each node, and fields and functions are also registered through stAdd into
 * funMap or storageMap. Lookups by symbol then go through getStorageDecl and getFunDecl. The
 * namespace is resolved lazily from the compilation unit's language and cached.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.ir.symbols.FrontendSymbolTable;
import cn.com.solbevel.parse.metadata.FrontEndNameTable;
import cn.com.solbevel.parse.metadata.Namespace;
import cn.com.solbevel.parse.metadata.TypeMeta;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.util.collections.TightMap;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class STClassDecl extends STDecl implements FrontendSymbolTable {

	public STClassDecl(int i) {
		this();
	}

	public String getNamespaceName() {
		return namespaceName;
	}

	public void setNamespaceName(String namespaceName) {
		this.namespaceName = namespaceName;
	}

	/**
	 * Naming state: name is the interned simple name, and namespaceLocalName is the symbol this
	 * declaration is published under. namespace stays null until getNamespace first resolves it.
	 */
	private String name = null;
	private String canonicalName = null;
	private Namespace namespace = null;
	private String namespaceName = null;
	private String namespaceLocalName = null;
	private boolean isLocal = false;
	/**
	 * Starts as the shared empty set; the varargs setModifiers and clearModifiers replace it with
	 * the sets returned by add and remove.
	 */
	private IRModifierSet modifiers = IRModifierSet.EMPTY;
	private boolean interfaceK = false;

	public STClassDecl()
	{}
	public STClassDecl(SourceInfoProducer sip) {
		super(sip);
	}

	protected STClassDecl(STClassDecl from) {
		super(from);
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the interfaceK
	 */
	public boolean isInterface() {
		return interfaceK;
	}

	/**
	 * @param is the interfaceK to set
	 */
	public void setIsInterface(boolean is) {
		this.interfaceK = is;
	}

	public String getCanonicalName() {
		return canonicalName;
	}
	
	public void setName(String name) {
		// The name is interned, and it also becomes the namespace-local name unless one was set
		// earlier, so calling setNamespaceLocalName first keeps that value.
		this.name = name.intern();
		if (namespaceLocalName == null) {
			setNamespaceLocalName(name);
		}
	}

	public void setCanonicalName(String canonicalName) {
		this.canonicalName = canonicalName;
	}

	public Namespace getNamespace() {
		// Resolved on the first call and then cached, so later changes to namespaceName do not
		// change the result. The compilation unit must be reachable at that point. For a node
		// without real source info whose language reports isJava, Language.JAVA is used in place
		// of the unit's language.
		if (namespace == null) {
			Language lang = getCompilationUnit().getSourceLanguage();
			if(!isSourceInfoReal() && lang.isJava())
				lang = Language.JAVA;
			namespace = (namespaceName == null) ? Namespace.getDefaultNamespace(lang)
					: Namespace.getNamespace(namespaceName, lang);
		}
		return namespace;
	}

	public String getNamespaceLocalName() {
		return namespaceLocalName;
	}

	public void setNamespaceLocalName(String namespaceLocalName) {
		// Accepts null and interns any other value, so getSymbol may return null.
		this.namespaceLocalName = (namespaceLocalName == null) ? null : namespaceLocalName.intern();
	}

	private String trueSimpleName;
	
	/**
	 * @return the trueSimpleName
	 */
	public String getTrueSimpleName() {
		return trueSimpleName;
	}

	/**
	 * @param trueSimpleName the trueSimpleName to set
	 */
	public void setTrueSimpleName(String trueSimpleName) {
		// Stored only when it differs from the namespace-local name and that name ends with a
		// dollar sign plus it. With local name "Outer$Inner", "Inner" is kept, while "Outer" or
		// "Outer$Inner" is ignored and the previous value stays.
		if (!StringUtils.equals(trueSimpleName, namespaceLocalName)
				&& namespaceLocalName != null
				&& namespaceLocalName.endsWith('$' + trueSimpleName)) {
			this.trueSimpleName = trueSimpleName;
		}
	}
	
	public STExtendsList getExtendsList() {
		// Returns the first extends list in child order, or null when none has been added.
		for (STNode n = childHead; n != null; n = n.next)
			if (n instanceof STExtendsList)
				return (STExtendsList) n; 
		return null;
	}

	public STImplementsList getImplementsList() {
		for (STNode n = childHead; n != null; n = n.next)
			if (n instanceof STImplementsList)
				return (STImplementsList) n; 
		return null;
	}

	/**
	 * -1 means no size has been set.
	 */
	private int size = -1;
	
	public int getSize() {
		return size;
	}
	
	public void setSize(int sz) {
		size = sz;
	}
	
	/**
	 * Linked maps keep members in the order they were registered; getFunMap and getStorageMap
	 * expose them to the stAdd and stStorageGet lookups.
	 */
	protected Map<String, STFunDecl[]> funMap = new TightMap.Linked<String, STFunDecl[]>();
    protected Map<String, STDecl> storageMap = new TightMap.Linked<String, STDecl>();

	@Override
    protected Map<String, STFunDecl[]> getFunMap() { return funMap; }
	
	@Override
	protected Map<String, STDecl> getStorageMap() { return storageMap; }

	public boolean hasFunctions() {
		for (STNode n = childHead; n != null; n = n.next)
			if (n instanceof STFunDecl) return true;
		return false;
	}
	public boolean hasFields() {
		for (STNode n = childHead; n != null; n = n.next)
			if (n instanceof STFieldDecl) return true;
		return false;
	}
	
	public STFieldDecl[] getFieldDecls() {
		STFieldDecl[] fielddecls = null;
		// Builds a fresh array in child order on each call; it is empty, not null, when there are
		// no fields.
		ArrayList<STFieldDecl> fd = new ArrayList<STFieldDecl>();
		for (STNode n = childHead; n != null; n = n.next)
			if (n instanceof STFieldDecl)
				fd.add((STFieldDecl) n);
		fielddecls = fd.toArray(new STFieldDecl[fd.size()]);
		return fielddecls;
	}
	
	public STFunDecl[] getFunDecls() {
		STFunDecl[] fundecls = null;
		ArrayList<STFunDecl> fd = new ArrayList<STFunDecl>();
		for (STNode n = childHead; n != null; n = n.next)
			if (n instanceof STFunDecl)
				fd.add((STFunDecl) n);
		fundecls = fd.toArray(new STFunDecl[fd.size()]);
		return fundecls;
	}
	
	@Override
	public String getSymbol() {
		return namespaceLocalName;
	}
	
	public TypeMeta findTypeMeta(FrontEndNameTable nameTable)
	{
		// Looks up by the simple name, not the canonical or namespace-local name.
		return nameTable.getType(name);
	}
	
	@Override
	public void addChild(STNode child) {
		// Routes each node to its typed overload through a cast. A bare type is treated as a
		// supertype and goes into the extends list, which is created on the first such type. The
		// field check comes before the variable check, so a node that is both is stored as a
		// field. Any other node type throws.
		if (child instanceof STType) {
			STExtendsList el = getExtendsList();
			if (el == null) {
				el = new STExtendsList(getSourceInfo());
				addChild(el);
			}
			el.addChild(child);
		} else if (child instanceof STExtendsList) {
			addChild((STExtendsList) child);
		} else if (child instanceof STImplementsList) {
			addChild((STImplementsList) child);
		} else if (child instanceof STFieldDecl) {
			addChild((STFieldDecl) child);
		} else if (child instanceof STVarDecl) {
			addChild((STVarDecl) child);
		} else if (child instanceof STFunDecl) {
			addChild((STFunDecl) child);
		} else {
            throw new RuntimeException("Invalid child node" + child.getClass().getName() + " at: " + child.getSourceInfo());
        }
	}
	
	public void addChild(STExtendsList child) {
        super.addChild(child);
    }

	public void addChild(STImplementsList child) {
        super.addChild(child);
    }

	public void addChild(STVarDecl child) {
		// The variable is not added itself; a new field declaration copies its source info, name
		// and type, and it is then registered like any other field.
		STFieldDecl fd = new STFieldDecl();
		fd.setSourceInfo(child.getSourceInfo());
		fd.setName(child.getName());
		fd.addChild(child.getSTType());
		addChild(fd);
	}
	public void addChild(STFieldDecl child) {
        // Appended to the child list and also registered by symbol so getStorageDecl can find it.
        super.addChild(child);
        stAdd( child );
    }
    
	public void addChild(STFunDecl child) {
        // Appended and registered by symbol; functions are found through getFunDecl.
        super.addChild(child);
        stAdd( child );
    }

	/**
	 * Only the modifiers, interface flag, names and namespace are copied here. The other fields keep their
	 * defaults in the clone.
	 */
	@Override
    protected STNode cloneStart(STNode cloneRoot) {
    	STClassDecl dest = new STClassDecl(this);
        dest.modifiers = modifiers;
        dest.name = name;
        dest.canonicalName = canonicalName;
        dest.interfaceK = interfaceK;
        dest.namespace = namespace;
        dest.namespaceName = namespaceName;
        dest.namespaceLocalName = namespaceLocalName;
        nodeCloneStart(cloneRoot, dest);
        return dest;
    }

    protected void cloneFinish(STNode cloneRoot) {
        nodeCloneFinish(cloneRoot);
    }

    @Override
	public String toString() {
		return super.toString() + "(" + name + ")";
	}

	@Override
	public STDecl getStorageDecl(String symbol) {
		return stStorageGet(symbol);
	}

	public STFunDecl[] getFunDecl(String symbol) {
		STFunDecl[] fd = funMap.get(symbol);
		// Unknown symbols give an empty array, never null.
		return (fd == null) ? new STFunDecl[0] : fd;
	}

	@Override
	public <P, R> R accept(STVisitor<P, R> visitor, P data) {
		return visitor.visit(this, data);
	}

	@Override
	public void setModifiers(IRModifiers ... modifiers) {
		// Adds to the current modifiers, while the IRModifierSet overload below replaces them
		// outright.
		this.modifiers = this.modifiers.add(modifiers);
	}

	public void setModifiers(IRModifierSet modifiers) {
		this.modifiers = modifiers;
	}

	@Override
	public void clearModifiers(IRModifiers ... modifiers) {
		this.modifiers = this.modifiers.remove(modifiers);
	}

	@Override
	public boolean checkModifiers(IRModifiers ... modifiers) {
		return this.modifiers.contains(modifiers);
	}

	@Override
	public IRModifierSet getModifiers() {
		return modifiers;
	}
}
