/*
 * Forms the root of one source file's syntax tree and the global symbol table for its
 * declarations. Declarations become children and are registered through stAdd. Other nodes are
 * accepted only after startTopLevelFunction has created a synthetic method, and they are then
 * appended to that method's body block. clear empties the unit and marks it cleared.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.ir.symbols.FrontendSymbolTable;
import cn.com.solbevel.parse.metadata.Namespace;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.util.SKYFile;

import java.util.LinkedHashMap;
import java.util.Map;

public class STCompilationUnit extends STNode implements FrontendSymbolTable {
    /**
     * Stays null until enableFunctionMap runs or the unit is copied, and getFunDecl then returns
     * null instead of an array.
     */
    protected LinkedHashMap<String, STFunDecl[]> funMap = null;
    protected LinkedHashMap<String, STDecl> storageMap = new LinkedHashMap<String, STDecl>();
    private Language sourceLanguage;
    private SKYFile sourceFile;
    private boolean cleared = false;
    
    public STCompilationUnit(int i) {
        this();
    }

    public STCompilationUnit() {}

    public STCompilationUnit(SourceInfoProducer sip, Language sourceLang, SKYFile sourceFile) {
    	super(sip);
        this.sourceLanguage = sourceLang;
        this.sourceFile = sourceFile;
    }

    protected STCompilationUnit(STCompilationUnit from) {
    	super(from);

        this.sourceLanguage = from.sourceLanguage;
        this.sourceFile = from.sourceFile;
        // The copy gets fresh empty maps and always has a function map, even when the source unit
        // had none.
        this.storageMap = new LinkedHashMap<String, STDecl>();
        this.funMap = new LinkedHashMap<String, STFunDecl[]>();
    }

    public void enableFunctionMap() {
        this.funMap = new LinkedHashMap<String, STFunDecl[]>();
    }

    
    public void addChild(STNode child) {
    	// Non-declaration nodes are allowed only once startTopLevelFunction has set topLevelBlock;
    	// before that they throw.
    	if (child instanceof STDecl) {
    		addChild((STDecl)child);
    	} else if (topLevelBlock != null) {
    		topLevelBlock.addChild(child);
    	} else {
    		throw new RuntimeException("Invalid child node" + child);
    	}
    }

    private STBlock topLevelBlock;

    public void addChild(STDecl child) {
        super.addChild( child );
        stAdd( child );
    }

    public void addPseudoGlobal(STDecl child) {
        // Registers the declaration for symbol lookup without adding it to the child list.
        stAdd( child );
    }

    public Namespace getNamespaceMeta()
    {
        return Namespace.getDefaultNamespace(getSourceLanguage());
    }

    @Override
    protected Map<String, STFunDecl[]> getFunMap() { return funMap; }
	
    @Override
    protected Map<String, STDecl> getStorageMap() { return storageMap; }

    @Override
    public void removeChild(STNode child) {
        throw new UnsupportedOperationException("Cannot delete children of STCompilationUnit");
    }

    @Override
    protected STNode cloneStart(STNode cloneRoot) {
        STCompilationUnit dest = new STCompilationUnit(this);
        nodeCloneStart(cloneRoot, dest);
        return dest;
    }

    protected void cloneFinish(STNode cloneRoot) {
        nodeCloneFinish(cloneRoot);
    }

	public STDecl getStorageDecl(String symbol) {
        return stStorageGet( symbol );
    }

	public STFunDecl[] getFunDecl(String symbol) {
        if ( funMap == null ) return null;

        STFunDecl[] fd = funMap.get( symbol );

        // With the map enabled, an unknown symbol gives an empty array; this differs from the null
        // returned when the map is disabled.
        return ( fd == null ) ? new STFunDecl[0] : fd;
    }

    public SKYFile getSourceFile() {
        return sourceFile;
    }
    
    public void setSourceFile(SKYFile sourceFile) {
    	this.sourceFile = sourceFile;
    }

    @Override
    public STCompilationUnit getCompilationUnit() {
        return this;
    }

    public Language getSourceLanguage() {
        return sourceLanguage;
    }

    public void setSourceLanguage(Language lang) {
        sourceLanguage = lang;
    }

    public boolean isCleared() {
		return cleared;
	}

	public void clear() {
		// Marks the unit cleared and empties both maps and the annotations. Each function child
		// has its body detached before the child list is dropped, so a function declaration still
		// held elsewhere no longer keeps its body.
		cleared = true;

        if ( funMap != null )
            funMap.clear();

        storageMap.clear();

        if (annotations != null)
            annotations.clear();

        // discard all function bodies
        {
            STNode child = childHead;
            while (child != null) {
                if (child instanceof STFunDecl) {
                    STBlock block = ((STFunDecl)child).getBody();
                    if (block != null) {
                        child.removeChild(block);
                    }
                }
                child = child.next;
            }
        }
        
        childTail = childHead = null;
    }

    @Override
    public <P, R> R accept(STVisitor<P, R> visitor, P data) {
        return visitor.visit(this, data);
    }
    
    public void startTopLevelFunction() {
    	startTopLevelFunction(null, null);
    }
    
    public void startTopLevelFunction(String globalVariables, String globalVariablesType) {
    	// Only the first call builds the method; later calls do nothing, even when they pass
    	// different arguments.
    	if (topLevelBlock == null) {
    		STFunDecl method = new STFunDecl();
    		STType voidType = new STType(PrimitiveType.VOID);
    		method.setModifiers(IRModifiers.SYNTHETIC);
    		method.setName("~ssy~toplevel~method");
    		// The unique name gets the current time in milliseconds appended, while the plain name
    		// is fixed.
    		method.setUniqueName( "~ssy~toplevel~method"+System.currentTimeMillis());
    		method.addChild(voidType);
    		// The global-variables parameter is added only when both the name and the type are
    		// given, and its type has pointer depth 1.
    		if(globalVariables != null && globalVariablesType != null){
    			STType gblTypes = new STType(globalVariablesType);
     			gblTypes.setPointerDepth(1);
    			STVarDecl gblVars = new STVarDecl();
    			gblVars.setName(globalVariables);
    			gblVars.addChild(gblTypes);
    			method.addChild(gblVars);
    		}
    		// topLevelBlock is assigned before the method is added to this unit, so later
    		// non-declaration children go into this block.
    		method.addChild(topLevelBlock = new STBlock());
    		addChild(method);
    	}
    }
}
