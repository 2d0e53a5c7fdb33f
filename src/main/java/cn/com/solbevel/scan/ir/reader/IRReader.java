/*
 * Turns the cached bean tree of one compilation unit into the IR node tree. parse fetches the bean
 * tree, evicts it from the cache and sets the language. compilationUnit then sends each
 * declaration through typeDecl to the class, field, function and variable builders. Those descend
 * through block, statement, expression, location, literal and type builders. The builders share
 * mutable instance state: curBlock receives temporaries hoisted out of calls and compound values,
 * tmpCounter and the two label maps are reset for each function, and annotation code collects in
 * synthetic functions that are appended to the unit last. Static collections track include files
 * and seen paths across all readers.
 */
package cn.com.solbevel.scan.ir.reader;

import cn.com.solbevel.java.bean.AssociativeIndexBean;
import cn.com.solbevel.java.bean.CompilationUnitBean;
import cn.com.solbevel.java.bean.IndexBean;
import cn.com.solbevel.java.bean.ModifiableBean;
import cn.com.solbevel.java.bean.NodeBean;
import cn.com.solbevel.java.bean.SourceInfoBean;
import cn.com.solbevel.java.bean.TypeBean;
import cn.com.solbevel.java.bean.decl.ClassDeclBean;
import cn.com.solbevel.java.bean.decl.DeclBean;
import cn.com.solbevel.java.bean.decl.FieldDeclBean;
import cn.com.solbevel.java.bean.decl.FunDeclBean;
import cn.com.solbevel.java.bean.decl.SourceNoneBean;
import cn.com.solbevel.java.bean.decl.VarDeclBean;
import cn.com.solbevel.java.bean.expression.AllocationBean;
import cn.com.solbevel.java.bean.expression.ExpressionBean;
import cn.com.solbevel.java.bean.expression.FunCallBean;
import cn.com.solbevel.java.bean.expression.FunIdentifierBean;
import cn.com.solbevel.java.bean.expression.OpExpBean;
import cn.com.solbevel.java.bean.literal.BooleanLiteralBean;
import cn.com.solbevel.java.bean.literal.CharLiteralBean;
import cn.com.solbevel.java.bean.literal.DoubleLiteralBean;
import cn.com.solbevel.java.bean.literal.FloatLiteralBean;
import cn.com.solbevel.java.bean.literal.IntLiteralBean;
import cn.com.solbevel.java.bean.literal.LiteralExpBean;
import cn.com.solbevel.java.bean.literal.LongLiteralBean;
import cn.com.solbevel.java.bean.literal.NullLiteralBean;
import cn.com.solbevel.java.bean.literal.StringLiteralBean;
import cn.com.solbevel.java.bean.location.ArrayAccessBean;
import cn.com.solbevel.java.bean.location.DereferenceBean;
import cn.com.solbevel.java.bean.location.FieldAccessBean;
import cn.com.solbevel.java.bean.location.LocationBean;
import cn.com.solbevel.java.bean.location.VarAccessBean;
import cn.com.solbevel.java.bean.statement.AssignmentStmtBean;
import cn.com.solbevel.java.bean.statement.BlockBean;
import cn.com.solbevel.java.bean.statement.CallStmtBean;
import cn.com.solbevel.java.bean.statement.DeclStatementBean;
import cn.com.solbevel.java.bean.statement.GotoBean;
import cn.com.solbevel.java.bean.statement.IfElseBean;
import cn.com.solbevel.java.bean.statement.NoOpStmtBean;
import cn.com.solbevel.java.bean.statement.ReturnStmtBean;
import cn.com.solbevel.java.bean.statement.StatementBean;
import cn.com.solbevel.java.bean.statement.ThrowStmtBean;
import cn.com.solbevel.java.bean.statement.WhileStmtBean;
import cn.com.solbevel.java.cache.CacheManagerService;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.nodes.IRAllocation;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBinaryOpExp;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRClassDecl;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRDecl;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFieldDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunIdentifier;
import cn.com.solbevel.scan.ir.nodes.IRFunctionPointerCall;
import cn.com.solbevel.scan.ir.nodes.IRGoto;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRIfThenElse;
import cn.com.solbevel.scan.ir.nodes.IRIndexedAccess;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRMapAccess;
import cn.com.solbevel.scan.ir.nodes.IRNoOpStmt;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRThrowStmt;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRUnaryOpExp;
import cn.com.solbevel.scan.ir.nodes.IRValueReturn;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.nodes.IRWhileStmt;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.BackEndNameTable;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.FilePath;
import cn.com.solbevel.util.IRFile;
import cn.com.solbevel.util.SourceFile;
import cn.com.solbevel.util.fset.FHashMap;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FMap;
import cn.com.solbevel.util.fset.FTreeList;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The state for one walk lives in plain instance fields that are updated without synchronization,
 * so one reader handles one parse at a time. The static members are the only part shared between
 * readers.
 */
public class IRReader {

	/**
	 * The IR file whose cached bean tree parse reads and then evicts. It also supplies the
	 * translation source and is handed to the resulting compilation unit.
	 */
	private IRFile nstFile;

	// the resulting compilation unit
	private IRCompilationUnit result;

	// this field serves as global data for this reader
	private Language language;

	/**
	 * Body of the newest synthetic annotation function. annotations replaces it with a fresh block
	 * and a fresh function when it is still null or already holds more than 1000 children.
	 */
	private IRBlock annFunBlock;

	/**
	 * Synthetic annotation functions in creation order. Their current count supplies the numeric
	 * suffix of the next one's name, and compilationUnit adds all of them to the unit after the
	 * ordinary declarations.
	 */
	private List<IRFunDecl> annFunDecls;

	// counter to make sure that each temporary variable
	// generated by the reader has a unique name
	private int tmpCounter;

	// block used to accumulate local statements
	private IRBlock curBlock;

    /**
     * Gives the file path for positions whose bean names no source file, and for the whole-file
     * source info of the unit.
     */
    private SourceFile translationSource;
	// function label map
	private FMap<String,IRStatement> labelsInFunc;
	
	// goto statements, keyed by their target label
	private Map<String,List<IRStatement>> labelsUsed;
	
    /**
     * Set when a SourceNoneBean declaration is met and never cleared in this class. After that, si
     * returns the dummy producer, and classDecl skips fields an already known type holds.
     */
    private boolean sourceNone = false;
    
    /**
     * Captures only the file and its translation source. language stays null until parse sets it,
     * so sourceType returns null before then.
     */
    public IRReader(IRFile nstFile){
        this.nstFile = nstFile;
        this.result = null; 
        this.language = null;
        this.translationSource = this.nstFile.getTranslationSource();
        this.annFunBlock = null;
        this.annFunDecls = new ArrayList<IRFunDecl>();
        this.tmpCounter = 0;
        this.labelsUsed = new HashMap<String, List<IRStatement>>();
        this.curBlock = null;
    }
    
    
    /**
     * The bean tree is removed from the cache right after it is fetched, so a second parse on the
     * same file does not find it. Any exception is caught and dropped, so a failure before result
     * is assigned makes this return null on a new reader.
     */
    public IRCompilationUnit parse() {
    	
    	try {
            CompilationUnitBean compilationUnitNode = CacheManagerService.getAST(nstFile);  
            CacheManagerService.removeAST(nstFile);
            // The bean stores the language as an ordinal, which must index Language.values(). An
            // out-of-range value throws and ends up in the catch below.
            this.language = Language.values()[compilationUnitNode.getLanguage()];
            this.result =  compilationUnit(compilationUnitNode);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Builds the unit with whole-file source info (all positions 0). Declarations for which
	 * typeDecl returns null are left out: source-none markers, unrecognised kinds, and top-level
	 * functions rejected as duplicates. Annotation functions are attached only after the loop.
	 */
	private IRCompilationUnit compilationUnit(CompilationUnitBean compilationUnitNode) {
		IRCompilationUnit nstCompilationUnit = new IRCompilationUnit(
		            new SourceInfo(0, 0, 0, 0, this.translationSource.getFilePath()),
		                sourceType(), nstFile);
		
		ArrayList<IRDecl> tds = new ArrayList<IRDecl>();
		List<DeclBean> decls = compilationUnitNode.getDecls();   
        for (DeclBean declNode : decls){
        	// Top-level declarations pass checkDups true, so class and function builders consult
        	// the backend name table.
        	IRDecl td = typeDecl(declNode,true);
        	if(td!=null){
        		tds.add(td);
        	}
        }
        
        nstCompilationUnit.addDecls(tds);

		// This must follow the declaration loop, because annotation functions are created only
		// while declarations are being read.
		for(IRFunDecl decl : annFunDecls){
            nstCompilationUnit.addChild(decl);
        }
        
        nstCompilationUnit.setSourceLanguage(Language.values()[compilationUnitNode.getLanguage()]);
        return nstCompilationUnit;
	}
	
	// map from a primary file path of a compilation unit to a list
    // of file paths that it includes
    private static final Map<FilePath, List<FilePath>> INCLUDE_FILE_MAP = new ConcurrentHashMap<FilePath, List<FilePath>>();
    
    /**
     * This method returns all the files that were included by the parsing of the 
     * file-path passed in as the argument.
     * 
     * @param sourceFile
     */
    public static List<FilePath> getIncludeFiles(FilePath sourceFile) {
        // Returns null for a path that has no entry. The map is concurrent, so the lookup needs no
        // extra lock.
        return INCLUDE_FILE_MAP.get(sourceFile);
    }
    
    /**
     * This class-level method returns the set of secondary FilePaths currently
     * encountered by the system.
     */
    public static synchronized Set<FilePath> getSecondaryFilePaths() {
        // Returns a new set of every seen path that is not also a primary path. For example, seen
        // {a.h, b.c} with primary {b.c} gives {a.h}.
        Set<FilePath> result = new HashSet<FilePath>();
        
        // Iterating a synchronizedSet requires holding its monitor, so this lock is taken around
        // the loop. contains on the primary set takes that set's own lock.
        synchronized(ALL_FULL_PATHS_SEEN) {
            for(FilePath path : ALL_FULL_PATHS_SEEN)
                if(PRIMARY_FULL_PATHS_SEEN.contains(path)) continue;
                else
                    result.add(path);

            return result;
        }
    }
    
    /**
     * Every file path seen, primary or not. It is wrapped as a synchronized set, so any iteration
     * must hold its monitor, as getSecondaryFilePaths does.
     */
    private static final Set<FilePath> ALL_FULL_PATHS_SEEN = 
        Collections.synchronizedSet(new HashSet<FilePath>());

    /**
     * Paths that were seen as primary. A seen path missing from this set counts as secondary.
     */
    private static final Set<FilePath> PRIMARY_FULL_PATHS_SEEN = 
        Collections.synchronizedSet(new HashSet<FilePath>());
    
	/**
	 * Dispatches on the runtime class of the bean. It returns null for a SourceNoneBean and for
	 * unrecognised kinds. checkDups is passed on to the function and class builders only.
	 */
	private IRDecl typeDecl(DeclBean declNode,boolean checkDups) {
		IRDecl nstDecl = null;
		if (declNode instanceof VarDeclBean) {
			VarDeclBean varDeclNode = (VarDeclBean) declNode;
			nstDecl = varDecl(varDeclNode);
		} else if (declNode instanceof FunDeclBean) {
			FunDeclBean funDeclNode = (FunDeclBean) declNode;
			nstDecl = funDecl(funDeclNode,checkDups,true);
		}else if (declNode instanceof ClassDeclBean) {
			ClassDeclBean classDeclNode = (ClassDeclBean) declNode;
			nstDecl = classDecl(classDeclNode,checkDups);
		}else if(declNode instanceof SourceNoneBean){
			// Both changes last for the rest of this reader's walk, including declarations that
			// follow in the same unit. From here on every si call yields the dummy producer.
			sourceNone = true;
			language = Language.CSHARP;
		}else{
			writeLog("无法识别的声明类型");
		}
		return nstDecl;
	}
    
	/**
	 * Builds the class node: modifiers, optional name, supertypes, namespace names, annotations,
	 * then fields and then methods as children. With checkDups set, an existing backend type with
	 * the same name and language sets exists and is fetched into tm. Methods keep checkDups. Any
	 * method that funDecl rejects as a duplicate (null) is left out.
	 */
	private IRClassDecl classDecl(ClassDeclBean classDeclNode,boolean checkDups) {
		boolean exists = false;
		IRClassDecl nstClassDecl = null;
		String name = classDeclNode.getName();
		nstClassDecl = new IRClassDecl(si(classDeclNode),sourceType());
		IRModifierSet modifiers = readModifiers(classDeclNode);
        nstClassDecl.setModifiers(modifiers);
        // A blank name leaves the node unnamed. The backend lookup below still uses the raw name.
        if(StringUtils.isNotBlank(name))
        	nstClassDecl.setName(name);
        TypeMeta tm = null;
        //system: typeMeta <-- classDeclNode  是否重复解析了
        synchronized (BackEndNameTable.TYPE_LOCK)
		{
			// Holding TYPE_LOCK across typeExists and getType makes the check and the fetch one
			// step for any code that takes the same lock. tm is non-null whenever exists is true.
			if(checkDups)
				{
		           if(NameTable.getBACKEND().typeExists(name, sourceType()))
		           {
		        	   exists =true;
		        	   tm = NameTable.getBACKEND().getType(name, sourceType());
		           }
		        }
		}
        List<TypeBean> extendNodes = classDeclNode.getExtendsList();
        // A null extends list leaves the node's list unset. An empty list sets an empty one.
        if(extendNodes!=null){
	        List<IRType> typeList = new ArrayList<IRType>();
	        for(TypeBean extendNode:extendNodes){
	        	typeList.add(type(extendNode));
	        }
	        nstClassDecl.setExtendsList(typeList);
        }
        nstClassDecl.setNamespace(classDeclNode.getNamespaceName());
        nstClassDecl.setNamespaceLocalName(classDeclNode.getNamespaceLocalName());
        nstClassDecl.setTrueSimpleName(classDeclNode.getTrueSimpleName());
        nstClassDecl.setCanonicalName(null);
       
        // Annotations are read before the members, so their synthetic code is emitted ahead of
        // anything the members produce.
        annotations(classDeclNode,nstClassDecl);
        
        List<FieldDeclBean> fieldDeclNodes = classDeclNode.getFieldDecls();
        for (FieldDeclBean fieldDeclNode: fieldDeclNodes) {
        	IRDecl member  = fieldDecl(fieldDeclNode);
        	// Applies only after a source-none marker, when the type is already known. A field the
        	// known type already holds locally (looked up without loading) is skipped so it is not
        	// added a second time.
        	if(sourceNone&&exists){
        		if(tm.getLocalFieldNoLoad(((IRFieldDecl)member).getName())
        				!=null) continue;
        	}
        	nstClassDecl.addChild(member);
		}
        
        List<FunDeclBean> funDeclNodes = classDeclNode.getFunDecls();
        for(FunDeclBean funDeclNode : funDeclNodes){
        	// checkDups is kept for methods, so a method whose body matches a recorded body
        	// location comes back null and is skipped.
        	IRDecl member = funDecl(funDeclNode,checkDups,false);
        	if(member==null) continue;
        	nstClassDecl.addChild(member);
        }
        return nstClassDecl;
	}

	/**
	 * 用于解析成员变量
	 * @param fieldDeclNode
	 */
	private IRFieldDecl fieldDecl(FieldDeclBean fieldDeclNode) {
		// Field nodes take their type, optional name, modifiers and annotations from the bean. A
		// constant value bean becomes a literal expression through literalExp.
		IRFieldDecl nstFieldDecl  =new IRFieldDecl(si(fieldDeclNode));
        IRType type = type(fieldDeclNode.getType());
        String name = fieldDeclNode.getName();
        nstFieldDecl.setNstType(type);
        if (StringUtils.isNotBlank(name))
        	nstFieldDecl.setName(name);
        IRModifierSet modifiers = readModifiers(fieldDeclNode);
        nstFieldDecl.setModifiers(modifiers);
		LiteralExpBean constantValueNode = fieldDeclNode.getConstantValue();
		if (constantValueNode != null) {
			IRLiteralExp literalExp = literalExp(constantValueNode);
			nstFieldDecl.setConstantValue(literalExp);
		}
		 annotations(fieldDeclNode, nstFieldDecl);
		return nstFieldDecl;
	}
	
	/**
	 * First resets the per-function state: the label map, the goto map, and tmpCounter, so
	 * temporaries restart at ~tp~0 in each function. Children are added in order: return type,
	 * parameters, then body. With checkDups, an existing FunMeta with the same unique name and a
	 * body location equal to this body's source info marks a duplicate. The method then returns
	 * null and drops the collected labels.
	 */
	private IRFunDecl funDecl(FunDeclBean funDeclNode,boolean checkDups,boolean def) {
	    boolean needRet = true;
	    labelsInFunc = FHashMap.emptyMap();
	    this.labelsUsed.clear();
	    tmpCounter = 0;
	    IRFunDecl nstFunDecl  = new IRFunDecl(si(funDeclNode),this.language);
	    IRModifierSet modifiers = readModifiers(funDeclNode);
	    nstFunDecl.setModifiers(modifiers);
	    IRType rt =  type(funDeclNode.getReturnType());
	    // The return type becomes the first child, ahead of the formals and the body.
	    nstFunDecl.addChild(rt);
	    nstFunDecl.setUniqueName(funDeclNode.getUniqueName());
	    List<VarDeclBean> paramNodes = funDeclNode.getParms();
	    
	    if(paramNodes != null) {
            for(VarDeclBean paramNode : paramNodes) {
                IRVarDecl formal = varDecl(paramNode);
                nstFunDecl.addChild(formal);
            }
        }
	    nstFunDecl.setIsVarArg(funDeclNode.isVarArg());
	    
	    String name = funDeclNode.getName();
	    if(StringUtils.isNotBlank(name))
	    	nstFunDecl.setName(name);
	    
	    String namespace = funDeclNode.getNamespac();
	    if (StringUtils.isNotBlank(namespace)) 
	    	nstFunDecl.setNamespace(namespace);
	    
	    List<String> overrides = funDeclNode.getOverrides();
	    if(overrides != null && !overrides.isEmpty())
	    {
	    	nstFunDecl.setOverrides(overrides);
	    }
	    
	    Set<TypeBean> exceptionTypeNodes = funDeclNode.getExceptions();

	    if(exceptionTypeNodes != null) {
            List<IRType> exceptionTypes = Lists.newArrayList();
            for(TypeBean exceptionTypeNode : exceptionTypeNodes) {
            	IRType exceptionType = type(exceptionTypeNode);
            	// Each exception type is parented directly to the function node rather than added
            	// as a child.
            	exceptionType.setParent(nstFunDecl);
                exceptionTypes.add(exceptionType);
            }
            nstFunDecl.setExceptions(exceptionTypes);
        }
	    annotations(funDeclNode, nstFunDecl);
	    // function body
	    BlockBean blockNode = funDeclNode.getBody();
	    if(blockNode != null) {
             // methodBody true makes block append a return when the last statement read is not
             // one. Temporaries hoisted while reading the body land inside it.
             IRBlock body = block(blockNode, true, true);
             // FUNCTION_LOCK covers only the lookup. Nothing is registered in the table here.
             synchronized (BackEndNameTable.FUNCTION_LOCK)
             {
                  if(checkDups)
                  {
                     FList<FunMeta> existing = NameTable.getBACKEND().getFunctions(sourceType(), nstFunDecl.getUniqueName());
                     if(existing != null)
                     {
                        for(FunMeta ex : existing)
                        {
                           // Duplicate detection uses SourceInfo equality, and both sides must be
                           // non-null. For example, a body recorded at the same file and line and
                           // column span as this one marks the function as already read.
                           if(body.getSourceInfo() != null && ex.getBodyLocation() != null && body.getSourceInfo().equals(ex.getBodyLocation()))
                           {
                              
                              needRet = false;
                              break;
                           }
                        }
                     }
                  }
             }
            if (body != null)
                 nstFunDecl.addChild(body);
        }
	    
        // Labels are attached only to a function that is kept. A rejected duplicate returns null
        // below.
        if(needRet && (null!=nstFunDecl)) 
            nstFunDecl.addLabeledStatements(labelsInFunc);
        return needRet ? nstFunDecl : null;
	}
	
	/**
	 * Each label is set on the IR statement and added to labelsInFunc. That map is replaced on
	 * every with call, and a repeated label overwrites the earlier statement's entry. A null label
	 * list is skipped.
	 */
	private void setLabels(StatementBean statementNode, IRStatement nstStatement) {
		List<String> labels = statementNode.getLabels();
        if(null==labels)return;
        for(String label : labels) 
        {
            nstStatement.setLabel(label);
            labelsInFunc = labelsInFunc.with(label, nstStatement);
        }

	}

	/**
	 * 
	 * @param blockNode
	 * @param methodBody:是否为函数体
	 * @param isFirst
	 */
	private IRBlock block(BlockBean blockNode, boolean methodBody,
			boolean isFirst) {
		// While the children are read, the new block is curBlock. Temporaries created while
		// reading a statement are therefore added to this block before that statement is. For
		// example, `x = f()` yields the temp declaration, then `~tp~N = f()`, then the assignment.
		IRStatement st = null;
        IRBlock oldBlock = this.curBlock;
        String label = null;
        //创建一个语句块
        this.curBlock = new IRBlock(si(blockNode));
        IRBlock nstBlock = this.curBlock;
        // The block's own labels are registered before its statements, so each label maps to the
        // block itself.
        setLabels(blockNode, nstBlock);
        try {
	        List<StatementBean> statementNodes = blockNode.getStatements();
	        
	        // Every result is added, including a null from an unrecognised statement kind.
	        for(StatementBean statementNode:statementNodes){
	        	st = statement(statementNode,label);
	        	nstBlock.addChild(st);
	        }
	        return nstBlock;
        }finally {
        	//if function body forgot to have a return, add one
            if( methodBody &&
                (st == null || !(st instanceof IRReturnStmt)) ) 
            {
                // The synthetic return sits on the block's end line. Its column is set from its
                // own end column, and it is labelled as tool-generated.
                IRReturnStmt ret = new IRReturnStmt(si(blockNode));
                ret.setLineStart(nstBlock.getLineEnd());
                ret.setLineEnd(nstBlock.getLineEnd());
                ret.setColumn(ret.getColumnEnd());
                ret.setLabel("~tool_generated~");
                nstBlock.addChild(ret);
            }
            // Runs even when reading a child throws, so the enclosing builder always gets its own
            // block back as curBlock.
            this.curBlock = oldBlock;
        }
	}

	/**
	 * Dispatches on the runtime class of the bean, giving null for unrecognised kinds. The label
	 * parameter is not read.
	 */
	private IRStatement statement(StatementBean statementNode,String label) {
		IRStatement nstStatement = null;
		if (statementNode instanceof AssignmentStmtBean) {
			AssignmentStmtBean assignmentStmtNode = (AssignmentStmtBean) statementNode;
			nstStatement = assignmentStmt(assignmentStmtNode);
		} else if (statementNode instanceof BlockBean) {
			BlockBean blockNode = (BlockBean) statementNode;
			nstStatement = block(blockNode, false, false);
		} else if (statementNode instanceof CallStmtBean) {
			CallStmtBean callStmtNode = (CallStmtBean) statementNode;
			nstStatement = callStmt(callStmtNode);
		} else if (statementNode instanceof IfElseBean) {
			IfElseBean ifElseNode  =(IfElseBean) statementNode;
			nstStatement = ifElse(ifElseNode);
		} else if (statementNode instanceof WhileStmtBean) {
			WhileStmtBean whileStmtNode = (WhileStmtBean) statementNode;
			nstStatement = whileStmt(whileStmtNode);
		} else if (statementNode instanceof DeclStatementBean) {
			DeclStatementBean declStatementNode = (DeclStatementBean) statementNode;
			nstStatement = declStatement(declStatementNode);
		} else if (statementNode instanceof GotoBean) {
			GotoBean gotoNode = (GotoBean) statementNode;
			nstStatement = nstGoto(gotoNode);
		} else if(statementNode instanceof NoOpStmtBean){
			NoOpStmtBean noOpStmtNode = (NoOpStmtBean) statementNode;
			nstStatement = noOpStmt(noOpStmtNode);
		}else if(statementNode instanceof ReturnStmtBean){
			ReturnStmtBean returnStmtNode = (ReturnStmtBean) statementNode;
			nstStatement =returnStmt(returnStmtNode);	
		}else{
			writeLog("无法识别的语句类型");
		}
		// Labels are applied after the node is built, so they attach to the returned node. For a
		// nested block, block has already put the same entries, and this second pass only repeats
		// them.
		setLabels(statementNode,nstStatement);
		return nstStatement;
	}

	
	/**
	 * ThrowStmtBean arrives here as a ReturnStmtBean subtype and yields an IRThrowStmt. A value
	 * that is neither a location nor a literal is moved into a temporary first. For example,
	 * `return a + b` emits `~tp~N` declared and assigned `a + b` in curBlock, then `return ~tp~N`.
	 * With no value, a plain IRReturnStmt is returned.
	 */
	private IRReturnStmt returnStmt(ReturnStmtBean returnStmtNode) {
		boolean isThrow = false;
		if(returnStmtNode instanceof ThrowStmtBean){
			isThrow = true;
		}
		ExpressionBean returnValueNode =  returnStmtNode.getExpr();
		IRExpression expr = null;
		if(returnValueNode != null) {
		     expr = expression(returnValueNode);
		     if (!(expr instanceof IRLocation || expr instanceof IRLiteralExp
		         || expr == null))
		       expr = createTempForExpression(expr);
		}
		if(expr==null)
           return new IRReturnStmt(si(returnStmtNode));
		IRValueReturn valRet = isThrow ? 
		      new IRThrowStmt(si(returnStmtNode)):
		      new IRValueReturn(si(returnStmtNode));
		
		valRet.setExpression(expr);
		return valRet;
	}

	private IRNoOpStmt noOpStmt(NoOpStmtBean noOpStmtNode) {
		return new IRNoOpStmt(si(noOpStmtNode));
	}

	private IRGoto nstGoto(GotoBean gotoNode) {
		 IRGoto nstGoto = new IRGoto(si(gotoNode));
	        String targetLabel = gotoNode.getTargetLabel();
	        nstGoto.setTargetLabel(targetLabel);
	        // Each goto is recorded under its target label. The list is created on first use, and
	        // the whole map is cleared at the start of every function.
	        List<IRStatement> al = this.labelsUsed.get(targetLabel);
	        if(al==null) 
	        {
	            al = new ArrayList<IRStatement>();
	            this.labelsUsed.put(targetLabel, al);
	        }
	        al.add(nstGoto);
	        return nstGoto;
	}

	private IRDeclStatement declStatement(DeclStatementBean declStatementNode) {
		VarDeclBean varDeclNode = declStatementNode.getDecl();
        IRVarDecl vd = varDecl(varDeclNode);
        return new IRDeclStatement(si(declStatementNode),vd);
	}

	/**
	 * A missing predicate becomes the literal 1. A call in the predicate is hoisted while curBlock
	 * is still the enclosing block, so its temporary assignment is placed ahead of the loop node,
	 * not inside the body.
	 */
	private IRWhileStmt whileStmt(WhileStmtBean whileStmtNode) {
		IRWhileStmt nstWhileStmt = new IRWhileStmt(si(whileStmtNode));
		ExpressionBean predicateNode = whileStmtNode.getPredicate();
        IRExpression expr = expression(predicateNode);
        if(expr == null)
        {
        	
            expr = IRLiteralExp.create(si(whileStmtNode),1);
        }

        nstWhileStmt.setPredicate(checkForNestedFunctionCall(expr));
        BlockBean blockNode = whileStmtNode.getBody();
        IRBlock block = block(blockNode, false, true);
        nstWhileStmt.setBody(block);
        return nstWhileStmt;
	}

	/**
	 * The then block is read first. When an else block exists, the node is replaced by an
	 * IRIfThenElse and the native flag is set again on it. The predicate and then part are set
	 * last, so they land on whichever node is returned. A missing predicate becomes the literal 1.
	 */
	private IRIfThen ifElse(IfElseBean ifElseNode) {
		IRIfThen nstIfElse = new IRIfThen(si(ifElseNode));
		nstIfElse.setNative(ifElseNode.isNative());
		ExpressionBean predicateNode = ifElseNode.getPredicate();
       
		IRExpression expr = expression(predicateNode);
        if(expr == null)
        {
        	
            writeLog("错误的ifElse语句");
            expr = IRLiteralExp.create(si(ifElseNode),1);
        }
        
        BlockBean thenNode = ifElseNode.getIfBody();
        IRBlock thenPart = block(thenNode, false, true); 
        BlockBean elseNode = ifElseNode.getElseBody();
        if (null != elseNode) 
        {
                IRBlock elsePart = block(elseNode, false, true);
                nstIfElse = new IRIfThenElse(si(ifElseNode));
                ((IRIfThenElse)nstIfElse).setElseBody(elsePart);
                nstIfElse.setNative(ifElseNode.isNative());
        }

        // A call in the predicate is hoisted into the enclosing block ahead of this statement.
        nstIfElse.setPredicate(checkForNestedFunctionCall(expr));
        nstIfElse.setIfBody(thenPart);
        return nstIfElse;
	}

	/**
	 * Wraps the call read by funCall. The result is cast to IRFunCall, so the call expression must
	 * come back as a call node.
	 */
	private IRCallStmt callStmt(CallStmtBean callStmtNode) {
		IRCallStmt nstCallStmt = new IRCallStmt(si(callStmtNode));
		FunCallBean  funCallNode = callStmtNode.getCall();
        IRExpression call = funCall(funCallNode);
        nstCallStmt.setCall((IRFunCall)call);
        return nstCallStmt;
	}

	/**
	 * The left side is read before the right side, so temporaries from the left side precede those
	 * of the right side in curBlock. The left side is cast to IRLocation when the node is built.
	 */
	private IRAssignmentStmt assignmentStmt(AssignmentStmtBean assignmentStmtNode) {
		ExpressionBean lhsStmtNode = assignmentStmtNode.getLhs();
        ExpressionBean rhsStmtNode = assignmentStmtNode.getRhs();
        IRExpression lhs = expression(lhsStmtNode);
        if(!(lhs instanceof IRLocation)) {
        }
        IRExpression rhs = expression(rhsStmtNode);
        // A missing right side is replaced by the literal 1.
        if(rhs == null) {
            assert(false);
            rhs = IRLiteralExp.create(si(assignmentStmtNode),1);
        }
        return new IRAssignmentStmt(si(assignmentStmtNode),(IRLocation)lhs, rhs);
	}

	/**
	 * Dispatches on the runtime class of the bean. An unrecognised kind yields null, which callers
	 * either check, replace with a literal, or pass on.
	 */
	private IRExpression expression(ExpressionBean expressionNode) {
		IRExpression nstExpression = null;
		if (expressionNode instanceof AllocationBean) {
			AllocationBean allocationNode = (AllocationBean) expressionNode;
			nstExpression = allocation(allocationNode);
		} else if (expressionNode instanceof FunCallBean) {
			FunCallBean funCallNode = (FunCallBean) expressionNode;
			nstExpression = funCall(funCallNode);
		} else if (expressionNode instanceof FunIdentifierBean) {
			FunIdentifierBean funIdentifierNode  =(FunIdentifierBean) expressionNode;
			nstExpression = funId(funIdentifierNode);
		} else if (expressionNode instanceof LiteralExpBean) {
			LiteralExpBean literalNode = (LiteralExpBean) expressionNode;
			nstExpression = literalExp(literalNode);
		} else if (expressionNode instanceof OpExpBean) {
			OpExpBean opExpNode = (OpExpBean) expressionNode;
			nstExpression = opExp(opExpNode);
		} else if (expressionNode instanceof LocationBean) {
			LocationBean locationNode = (LocationBean) expressionNode;
			nstExpression = location(locationNode);
		}else{
			writeLog("无法识别的expression类型");
		}
		return nstExpression;
	}

	/**
	 * arrayAccess and dereference return plain IRExpression, so their results are cast here. Any
	 * result they produce must be a location.
	 */
	private IRLocation location(LocationBean locationNode) {
		IRLocation nstLocation = null;
		if(locationNode instanceof ArrayAccessBean){
			ArrayAccessBean arrayAccessNode = (ArrayAccessBean) locationNode;
			nstLocation = (IRLocation) arrayAccess(arrayAccessNode);
		}else if(locationNode instanceof DereferenceBean){
			DereferenceBean dereferenceNode = (DereferenceBean) locationNode;
			nstLocation = (IRLocation) dereference(dereferenceNode);
		}else if(locationNode instanceof FieldAccessBean){
			FieldAccessBean fieldAccessNode = (FieldAccessBean) locationNode;
			nstLocation = fieldAccess(fieldAccessNode);
		}else if(locationNode instanceof VarAccessBean){
			VarAccessBean varAccessNode = (VarAccessBean) locationNode;
			nstLocation = varAccess(varAccessNode);
		}else{
			writeLog("无法识别的location类型");
		}
		return nstLocation;
	}

	/**
	 * Builds a named variable access without resolving it. Only a type cast on the bean is copied.
	 */
	private IRVarAccess varAccess(VarAccessBean varAccessNode) {
		IRVarAccess nstVarAccess = new IRVarAccess(si(varAccessNode));
		nstVarAccess.setName(varAccessNode.getName());
		 expressionTypeCast(varAccessNode, nstVarAccess);
		return nstVarAccess;
	}

	/**
	 * 对应java中的变量,函数,属性访问
	 * 例如: A.System.out
	 * @param fieldAccessNode
	 */
	private IRFieldAccess fieldAccess(FieldAccessBean fieldAccessNode) {
		// Reads the field type, then the optional base, hoisting a call base into a temporary. For
		// languages whose field access dereferences implicitly, the base is made a location and
		// wrapped in IRDereference. For example, `getObj().f` becomes `~tp~0 = getObj()` followed
		// by field f of `*~tp~0`. A null base passes a null location to create.
		IRType et = type(fieldAccessNode.getType());
		IRExpression expr = null ;
        ExpressionBean fieldBaseNode = fieldAccessNode.getInstance();
        if(fieldBaseNode!=null){
        	expr = expression(fieldBaseNode);
	        expr = checkForNestedFunctionCall(expr);
	        
	        if(sourceType().fieldAccessDoesImplicitDereference() ) {
	            expr = convertToLocation(expr);
	            IRDereference deref = new IRDereference(expr.getSourceInfo());
	            deref.setBase((IRLocation)expr);
	            expr = deref;
	        }
        }
        IRFieldAccess nstFieldAccess = IRFieldAccess.create(si(fieldAccessNode),(IRLocation)expr,et, fieldAccessNode.getName());
        expressionTypeCast(fieldAccessNode, nstFieldAccess);
        return nstFieldAccess;
	}

	/**
	 * Collapses `*&x` to `x` by taking the REF node's operand and detaching it. Otherwise the base
	 * is forced to a location, with a non-location hoisted into a temporary, and becomes the
	 * dereference's child. result is always an IRDereference when tested, so the instanceof checks
	 * hold.
	 */
	private IRExpression dereference(DereferenceBean dereferenceNode) {
		IRExpression result = null;
        result = new IRDereference(si(dereferenceNode));
        LocationBean dereferenceBaseNode = dereferenceNode.getBase();
        IRExpression expr = expression(dereferenceBaseNode);
        // Collapse useless '*' and '&':
        if( (result instanceof IRDereference) &&
            (expr instanceof IROpExp) &&
            (((IROpExp)expr).getOperator() == IROperators.REF) )
        {
            result = (IRExpression)expr.getChild(0);
            // The operand is detached from the REF node so that it can be reused as a standalone
            // result.
            result.setParent(null);
        }
        else {
            if( (result instanceof IRDereference) )
            {
                expr = convertToLocation(expr);
            }
            result.addChild(expr);
        }

        adjustColumnNumberForArrayAddr(result);
        return result;

	}

	
	/**
	 * The operator comes from an ordinal into IROperators.values(). With no right-hand bean, the
	 * unary cases below are used. Unary + and - become binary nodes with literal 0 as first child,
	 * so `-x` reads as `0 - x`. A negated number literal is folded in place, so `-5` becomes the
	 * literal -5 with no operator node. An unrecognised operator returns null before any operand
	 * is read, so no temporaries are emitted.
	 */
	private IRExpression opExp(OpExpBean opExpNode) {
		 int operatorIndex = opExpNode.getOperatorIndex();
	        ExpressionBean lhsNode = opExpNode.getLhs();
	        ExpressionBean rhsNode = opExpNode.getRhs();
	        IRExpression nstExpression = null;
    	
	        IRExpression or  =null;
            IRExpression expr = null;
            IROperators operator =  IROperators.values()[operatorIndex];
            
            if (rhsNode == null) {
                switch (operator) {
                  case ADD: // +
                       // TODO: Should we elide this op?
                       or  = new IRBinaryOpExp(si(opExpNode),IROperators.ADD); 
                       // The literal 0 has null source info and becomes the first child. The
                       // operand added below becomes the second.
                       or.addChild(IRLiteralExp.create(null,0));
                       break;
                  case SUBTRACT: // -
                       // TODO: Should we elide this op?
                       or  = new IRBinaryOpExp(si(opExpNode),IROperators.SUBTRACT); 
                       or.addChild(IRLiteralExp.create(null,0));
                       break;
                  case EXPONENT: // *
                       // The node built for this case is a dereference with no base yet. The
                       // operand is made a location and added as its child below, unless it
                       // collapses with a REF.
                       or  = new IRDereference(si(opExpNode)); // with an empty RHS -- the easiest way to build it here.
                       break;
                  case BWCOMPLEMENT: // ~
                       or  = new IRUnaryOpExp(si(opExpNode),IROperators.BWCOMPLEMENT);
                       break;
                  case REF: // &
                       or  = new IRUnaryOpExp(si(opExpNode),IROperators.REF);
                       break;
                  case ARRAYLEN:
                       or  = new IRUnaryOpExp(si(opExpNode),IROperators.ARRAYLEN);
                       break;
                  case NOT:
                       or  = new IRUnaryOpExp(si(opExpNode),IROperators.NOT);
                       break;
                  case COALESCE:
                      or = new IRBinaryOpExp(si(opExpNode), IROperators.COALESCE);
                      break;
                  case AS:
                      or = new IRBinaryOpExp(si(opExpNode), IROperators.AS);
                      break;
                      default:
                     writeLog("无法识别的运算符");
                    return null;
                }
                
                // The single operand is read only after the operator node is chosen, so its
                // temporaries follow no other work of this call.
                expr = expression(lhsNode);
                // Collapse useless '*' and '&':
                if( (or instanceof IRDereference) &&
                    (expr instanceof IROpExp) &&
                    (((IROpExp)expr).getOperator() == IROperators.REF) ) 
                {
                    nstExpression = (IRExpression)expr.getChild(0);
                    nstExpression.setParent(null);
                }

                // Collapse useless '-' when we have a single opereand:
                else if( (operator != null) &&
                         (operator == IROperators.SUBTRACT) &&
                         (expr instanceof IRLiteralExp) &&
                         (((IRLiteralExp)expr).getNumber() != null) )
                {
                    ((IRLiteralExp)expr).negate();
                    nstExpression = expr;
                }
                else {
                    expr = checkForNestedFunctionCall(expr);
                    if(or instanceof IRDereference) 
                    {
                        expr = convertToLocation(expr);
                    }
                    // A null operand is not added, which leaves the operator node without that
                    // child.
                    if( expr!=null)
                    	or.addChild(expr);
                    nstExpression = or;
                }
                // Column adjustment for `&a[0]` runs only on the unary path, because only there
                // can the node be a REF.
                adjustColumnNumberForArrayAddr(nstExpression);
            } else {
                // Several source operators map onto one IR operator: CONCATENATE onto ADD, LIKE
                // and IN onto EQUAL, BETWEEN onto NOT_EQUAL. Operands are read left then right,
                // and a call in either one is hoisted. Temporaries therefore appear in source
                // order.
                switch (operator) {
                  case ADD:
                  case CONCATENATE:
                      or  = new IRBinaryOpExp(si(opExpNode),IROperators.ADD); 
                      break;
                  case SUBTRACT:
                      or  = new IRBinaryOpExp(si(opExpNode),IROperators.SUBTRACT); 
                      break;
                  case MULTIPLY:
                      or  = new IRBinaryOpExp(si(opExpNode),IROperators.MULTIPLY); 
                      break;
                  case DIVIDE:
                      or  = new IRBinaryOpExp(si(opExpNode),IROperators.DIVIDE); 
                      break;
                  case MOD:
                       or  = new IRBinaryOpExp(si(opExpNode),IROperators.MOD); 
                       break;
                  case AND:
                      or  = new IRBinaryOpExp(si(opExpNode),IROperators.AND); 
                      break;
                  case OR:
                      or  = new IRBinaryOpExp(si(opExpNode),IROperators.OR); 
                      break;
                  case XOR:
                      or  = new IRBinaryOpExp(si(opExpNode),IROperators.XOR); 
                      break;
                  case LSHIFT:
                      or  = new IRBinaryOpExp(si(opExpNode),IROperators.LSHIFT); 
                      break;
                  case RSHIFT:
                      or  = new IRBinaryOpExp(si(opExpNode),IROperators.RSHIFT); 
                      break;
                  case BWRSHIFT:
                      or  = new IRBinaryOpExp(si(opExpNode),IROperators.BWRSHIFT);
                      break;
                  case LIKE:
                  case IN:
                  case EQUAL:
                      or  = new IRBinaryOpExp(si(opExpNode),IROperators.EQUAL); 
                      break;
                  case BETWEEN:
                  case NOT_EQUAL:
                      or  = new IRBinaryOpExp(si(opExpNode),IROperators.NOT_EQUAL); 
                      break;
                  case LESS_THAN:
                      or  = new IRBinaryOpExp(si(opExpNode),IROperators.LESS_THAN); 
                      break;
                  case GREATER_THAN:
                      or  = new IRBinaryOpExp(si(opExpNode),IROperators.GREATER_THAN); 
                      break;
                  case LESS_THAN_EQUAL:
                      or  = new IRBinaryOpExp(si(opExpNode),IROperators.LESS_THAN_EQUAL); 
                      break;
                  case GREATER_THAN_EQUAL:
                      or  = new IRBinaryOpExp(si(opExpNode),IROperators.GREATER_THAN_EQUAL); 
                      break;
                  case IS:
                      or = new IRBinaryOpExp(si(opExpNode), IROperators.IS);
                      break;
                  case COALESCE:
                      or = new IRBinaryOpExp(si(opExpNode), IROperators.COALESCE);
                      break;
                  case AS:
                      or = new IRBinaryOpExp(si(opExpNode), IROperators.AS);
                      break;
                      default:
                      writeLog("无法识别的运算符");
                     return null;
                }
                expr = expression(lhsNode);
                expr = checkForNestedFunctionCall(expr);
                or.addChild(expr);
                
                expr = expression(rhsNode);
                expr = checkForNestedFunctionCall(expr);
                or.addChild(expr);
                nstExpression = or;
                }
            // Applied to whatever node ends up as the result, including a folded literal or a
            // collapsed operand. A null result is skipped.
            expressionTypeCast(opExpNode, nstExpression);
            return nstExpression;
	}

	/**
	 * Acts only on nodes without a positive start column. For `&a[0]` with a literal zero index,
	 * the REF node takes the indexed access's start column. For example, REF at column 0 and
	 * `a[0]` starting at 7 gives column 7.
	 */
	private void adjustColumnNumberForArrayAddr(IRExpression address) {
		if ((address == null) || (address.getColumnStart() > 0))
            return;

        if (address instanceof IROpExp
            && ((IROpExp) address).getOperator() == IROperators.REF) 
        {
            IRExpression tmp = (IRExpression) address.getChild(0);
            if (tmp instanceof IRIndexedAccess) 
            {
                if (((IRIndexedAccess) tmp).getIndex() instanceof IRLiteralExp) 
                {
                    Number i = ((IRLiteralExp) ((IRIndexedAccess) tmp)
                            .getIndex()).getNumber();
                    if (i != null && i.intValue() == 0) 
                    {
                        address.setColumn(tmp.getColumnStart());
                    }
                }
            }
        }
	}

	/**
	 * Skips wrapping IROpExp nodes that have a null operator, following first children. If the
	 * innermost node is a call, that call alone is hoisted into a temporary, and an access to the
	 * temporary is returned; the wrappers are dropped. Anything else comes back unchanged as the
	 * original expression.
	 */
	private IRExpression checkForNestedFunctionCall(IRExpression expr) {
		 IRExpression orig = expr;
         while ((expr instanceof IROpExp)
             && (((IROpExp) expr).getOperator() == null))
               expr = (IRExpression) expr.getChild(0);
         if (expr instanceof IRFunCall)
             return createTempForExpression(expr);
         return orig;
	}

	/**
	 * Each literal bean kind maps to its own IRLiteralExp.create overload, and a null literal uses
	 * the no-value overload. An unrecognised kind gives null, and the type cast step then does
	 * nothing.
	 */
	private IRLiteralExp literalExp(LiteralExpBean literalExpNode) {
		IRLiteralExp nstLiteralExp = null;
		if(literalExpNode instanceof StringLiteralBean){
			StringLiteralBean stringLiteralNode = (StringLiteralBean) literalExpNode;
            nstLiteralExp = IRLiteralExp.create(si(literalExpNode),stringLiteralNode.getValue());
		}else if(literalExpNode instanceof BooleanLiteralBean){
			BooleanLiteralBean booleanLiteralNode = (BooleanLiteralBean) literalExpNode;
			nstLiteralExp = IRLiteralExp.create(si(literalExpNode),booleanLiteralNode.isValue());
		}else if(literalExpNode instanceof CharLiteralBean){
			CharLiteralBean charLiteralNode = (CharLiteralBean) literalExpNode;
			nstLiteralExp = IRLiteralExp.create(si(literalExpNode),charLiteralNode.getValue());
		}else if(literalExpNode instanceof IntLiteralBean){
			IntLiteralBean intLiteralBean = (IntLiteralBean) literalExpNode;
			nstLiteralExp = IRLiteralExp.create(si(literalExpNode),intLiteralBean.getValue());
		}else if(literalExpNode instanceof LongLiteralBean){
			LongLiteralBean longLiteralBean = (LongLiteralBean) literalExpNode;
			
			nstLiteralExp = IRLiteralExp.create(si(literalExpNode),longLiteralBean.getValue());
		}else if(literalExpNode instanceof FloatLiteralBean){
			FloatLiteralBean floatLiteralBean = (FloatLiteralBean) literalExpNode;
			nstLiteralExp = IRLiteralExp.create(si(literalExpNode),floatLiteralBean.getValue());
		}else if(literalExpNode instanceof DoubleLiteralBean){
			DoubleLiteralBean doubleLiteralBean = (DoubleLiteralBean) literalExpNode;
			nstLiteralExp = IRLiteralExp.create(si(literalExpNode),doubleLiteralBean.getValue());
		}else if(literalExpNode instanceof NullLiteralBean){
			nstLiteralExp = IRLiteralExp.create(si(literalExpNode));
		}else{
			writeLog("无法识别的常量类型");
		}
		
        expressionTypeCast(literalExpNode, nstLiteralExp);
		return nstLiteralExp;
	}

	private IRFunIdentifier funId(FunIdentifierBean funIdentifierNode) {
		assert(false);
		IRFunIdentifier fid = new IRFunIdentifier(si(funIdentifierNode));
        fid.setName(funIdentifierNode.getName());
        return fid;
	}

	/**
	 * With no pointer, the result is a direct call, virtual unless the bean marks it nonvirtual.
	 * With a pointer, it is a function-pointer call whose pointer expression is stored as read,
	 * without hoisting. Every argument is forced to a location, so compound arguments become
	 * temporaries in argument order. The finished call may be swapped for a literal by
	 * unwrapSpecialFunction.
	 */
	private IRExpression funCall(FunCallBean funCallNode) {
		IRFunCall funCall =  null;
        ExpressionBean pointerNode = funCallNode.getPointer();
        
        if(pointerNode==null)
        {
        	funCall =new IRFunCall(si(funCallNode));
        	
        	boolean nonvirtual = funCallNode.isNonvirtual();
        	funCall.setVirtual(!nonvirtual);
        }
        else
        {
        	IRExpression expr  = expression(pointerNode);
        	funCall = new IRFunctionPointerCall(si(funCallNode));
            
            funCall.setPointer(expr);
        }
        
        funCall.setUniqueName(funCallNode.getUniqueName());
        
        List<IRLocation> args  = Lists.newArrayList();
        List<ExpressionBean> arglist = funCallNode.getArglist();
        if (arglist != null) {
        	 List<String> argNameList = funCallNode.getArgNames();
             for(int index = 0; index < arglist.size();index++) {
                ExpressionBean arg = arglist.get(index);
                IRExpression argExpr = expression(arg);
                IRLocation argExprLoc = convertToLocation(argExpr);
                
                // A name is attached to each argument that has one, even when the name list is
                // shorter than the argument list.
                if(argNameList != null && index < argNameList.size()) {
                    String argName = argNameList.get(index);
                    argExprLoc.annotate(IRFunCall.ANN_ARG_NAME, argName);
                }

                // argExprLoc is already a location, so this second conversion returns it
                // unchanged.
                args.add(convertToLocation(argExprLoc));
            }
             
            // The name list is stored on the call only when it covers every argument. For example,
            // names [a] for two arguments annotates the first argument, logs a warning, and leaves
            // the call without argNames.
            if(argNameList != null) 
            {
                if(argNameList.size() == arglist.size())   
                {
                    funCall.setArgNames(
                        new FTreeList<String>(argNameList));
                }else
                {
                    MessageManager.warnInternal(
                        new StringBuilder("You need to specify names either for all arguments or none for call at: ")
                            .append(funCall.getSourceInfo()).toString());
                }
            }  
        }
        
        // set arguments:
        funCall.setArgs(args);
        
        // set expression type cast, if any:
        expressionTypeCast(funCallNode, funCall);

        // check if call is a 'special' call and return an appropriate node:
        return unwrapSpecialFunction(funCall);
        
	}

	/**
	 * A call whose unique name is "~classliteral" is replaced by a literal of a type. That type is
	 * the type cast on the right side of the last statement in curBlock. The cast requires that
	 * statement to be an IRAssignmentStmt, as when the call's last argument was hoisted into a
	 * temporary. If no cast is found, the call itself is returned. The temporary's statements stay
	 * in the block either way.
	 */
	private IRExpression unwrapSpecialFunction(IRFunCall call) {
		IRExpression result = call;
        
        if(call.getUniqueName() != null) {
            // special function call to 'class literal'?
            if(call.getUniqueName().equals("~classliteral")) 
            {
                IRAssignmentStmt tmpAssign =(IRAssignmentStmt)
                    curBlock.getStatement(curBlock.getNumStatements()-1);
                
                IRType type = tmpAssign.getRhs().getTypeCast();
                if(type != null) 
                {
                    result = IRLiteralExp.create(call, type);
                }
            }
        }        
        
        return result;
    }
        
	
	/**
	 * The bare type is built first, and the allocation variant of arraysAndPointers then adds
	 * array dimensions with their size expressions. For Java, a named array type gets one more
	 * pointer level after that.
	 */
	private IRAllocation allocation(AllocationBean allocationNode) {
		TypeBean typeNode = allocationNode.getType();
		IRType type  =bareType(typeNode);

		arraysAndPointers(allocationNode,typeNode,type);
		
		IRAllocation nstAllocation = new IRAllocation(si(allocationNode),type);
		expressionTypeCast(allocationNode, nstAllocation);
		if(sourceType().isJava() &&
		     (type.getArrayDimensions() > 0) && type.isNamedType()) 
		{
                type.setPointer();
        }
		return  nstAllocation; 
	}
	
	/**
     * if the given expression node contains a type-cast, this method
     * reads it and sets it on the given IRExpression 
     * @param expressionNode
     * @param nstExpression
     */
    private void expressionTypeCast(ExpressionBean expressionNode,
        IRExpression nstExpression) 
    {
        // set potential type-cast on this expression
        TypeBean typeCastNode = expressionNode.getTypeCast();
        // A null node is skipped, so callers may pass the result of a build that produced nothing.
        if(typeCastNode != null && nstExpression!=null) 
        {
            IRType nstType = type(typeCastNode);
            nstExpression.setTypeCast(nstType);
        }
    }

	

	/**
	 * deal with the arrays and pointers for new expressions
	 * @param allocationNode
	 * @param typeNode
	 * @param nstType
	 */
	private void arraysAndPointers(AllocationBean allocationNode, TypeBean typeNode, IRType nstType) {
		// A pointer depth above zero makes the method return before any array information is set.
		int pointerDepth = 0;
		Integer pointerDepthNode = typeNode.getPointerDepth();
		
		if(pointerDepthNode != null) {
            pointerDepth = pointerDepthNode;
        }
		
		if (pointerDepth > 0){
			writeLog("数组类型是指针");
			return;
		}

		
		// arrays
		int arrayDimensions = 0;
		Integer arrayDimensionsNode = typeNode.getArrayDimensions();
		
		if(arrayDimensionsNode != null) {
            arrayDimensions = arrayDimensionsNode;
        }
		
		IRExpression[] dims = new IRExpression[arrayDimensions];
		int[] idxs = new int[arrayDimensions];
		
		List<IndexBean> dimensionNodes = allocationNode.getDimensions();
		int dimensionCount = dimensionNodes.size();
		// Given size expressions fill the trailing dimensions, and the leading ones stay unsized.
		// For example, 3 dimensions with 1 size expression gives lack 2: positions 0 and 1 stay
		// unsized, and position 2 takes expression 0. A negative lack, meaning more sizes than
		// dimensions, returns with no array set.
		int lack = arrayDimensions - dimensionCount;
		if (lack < 0) {
			writeLog("数组索引异常");
			return;
		}

		for (int i = 0; i < arrayDimensions; i++) {
			int idx = -1;
			IRExpression dim = null;
			if(i >= lack) {
                IndexBean indexNode = dimensionNodes.get(i-lack);
                if (indexNode instanceof AssociativeIndexBean){
                	writeLog("数组索引是mapkey");
                }
                    
                ExpressionBean expressionNode = indexNode.getIndex(); 
                dim = expression(expressionNode);
                
                // A numeric literal size is kept as a fixed int, truncated by intValue; literal 10
                // gives setArray(10). Any other size is hoisted to a location, and its dimension
                // is left unsized with the expression stored.
                if(dim instanceof IRLiteralExp
                    && ((IRLiteralExp)dim).getNumber() != null) {
                    idx = ((IRLiteralExp)dim).getNumber().intValue();
                } else {
                    dim = convertToLocation(dim);
                }
            }
			idxs[i] = idx;
			dims[i] = dim;
		}

		for (int i = 0; i < arrayDimensions; i++) {
			int idx = idxs[i];
			if (idx == -1)
				nstType.setArray();
			else
				nstType.setArray(idx);
			// For Java, every array level also adds a pointer level.
			if (sourceType().isJava())
				nstType.setPointer();
		}
		// Sizes are stored from the last dimension back to the first. A null entry marks a
		// dimension with no size.
		for (int i = arrayDimensions - 1; i > -1; i--) {
			nstType.setArrayDimSize(i, dims[i]);
		}

	}
	
	/**
	 * A location is returned unchanged. Any other expression is hoisted, so the caller receives an
	 * access to a new temporary.
	 */
	private IRLocation convertToLocation(IRExpression expr) {
        if(expr instanceof IRLocation)
            return ((IRLocation)expr);
        else
            return (IRLocation)createTempForExpression(expr);
    }

	/**
	 * Declares a temporary of ANYTYPE named `~tp~` plus the counter, then appends the declaration
	 * and the assignment of the expression to curBlock. For example, the first temporary in a
	 * function is `~tp~0`. curBlock must be set. Two separate access objects are built, one for
	 * the assignment target and one to return, both resolved to the same declaration.
	 */
	private IRVarAccess createTempForExpression(IRExpression result) {
		 SourceInfo si = result.getSourceInfo();
	        IRType type = new IRType(si, "ANYTYPE", sourceType());
	        String tmpname = new StringBuilder("~tp~").append(tmpCounter++).toString();
	        IRVarDecl nstvd = new IRVarDecl(si, tmpname, type);
	        IRDeclStatement ds = new IRDeclStatement(si, nstvd);
	        curBlock.addChild(ds);
	        	        
	        IRVarAccess nstva = new IRVarAccess(si);
	        nstva.resolve(nstvd);
	        nstva.setName(nstvd.getName());
	        IRAssignmentStmt stmt = new IRAssignmentStmt(si,nstva,result);
	        curBlock.addChild(stmt);
	        
	        // now fake that it had been correctly resolved
	        nstva = new IRVarAccess(si);
	        nstva.resolve(nstvd);
	        nstva.setName(nstvd.getName());
	        return nstva;
	}

	/**
	 * Reads the base as a location, then the index, hoisting a call index. An associative index
	 * yields an IRMapAccess. Any other index yields an IRIndexedAccess whose base first passes
	 * adjustAddressOfZerothElem, so `(&a[0])[i]` reads as `a[i]`. Where the language dereferences
	 * implicitly on array access, the base is wrapped in IRDereference.
	 */
	private IRExpression arrayAccess(ArrayAccessBean arrayAccessNode) {
		IRExpression nstArrayAccess = null;
		LocationBean arrayBaseNode = arrayAccessNode.getBase();
		IRExpression base = location(arrayBaseNode);

		IndexBean  indexNode = arrayAccessNode.getIndex();
		nstArrayAccess = expression(indexNode.getIndex());
		nstArrayAccess = checkForNestedFunctionCall(nstArrayAccess);

		 if(indexNode instanceof AssociativeIndexBean)
         {
	           if(nstArrayAccess != null && base != null)
	           {
	               if(sourceType().arrayAccessDoesImplicitDereference() ) 
	               {
	                   IRDereference deref = new IRDereference(base.getSourceInfo());
	                   deref.setBase(convertToLocation(base));
	                   base = deref;
	               }
	               IRMapAccess associativeAccess = new IRMapAccess(si(arrayAccessNode), convertToLocation(base),nstArrayAccess);
	               nstArrayAccess = associativeAccess;
	           }
		 }else
		 {
             boolean toolGenerated0 = false;
             
             // special case: an index that is an access to "~ZERO" stands for
             // a tool-generated '0' index.
	   	        if(nstArrayAccess instanceof IRVarAccess && ((IRVarAccess)nstArrayAccess).getName().equals("~ZERO"))
	   	        {
	   	            toolGenerated0 = true;
	   	            nstArrayAccess = IRLiteralExp.create(nstArrayAccess.getSourceInfo(), 0L);
	   	        }
	   	        if(nstArrayAccess != null && base != null)
	   	        {
	   	        	base = adjustAddressOfZerothElem(base);
	   	            // array access implies an address dereference check before the access:
				    if( sourceType().arrayAccessDoesImplicitDereference() ) 
				    {
				        IRDereference deref = new IRDereference(base.getSourceInfo());
				        deref.setBase(convertToLocation(base));
				        base = deref;
				    }
				    
				    IRIndexedAccess indexedAccess = new IRIndexedAccess(si(arrayAccessNode), convertToLocation(base),nstArrayAccess);
				    
				    if(toolGenerated0)
				        indexedAccess.setToolGenerated();
				    nstArrayAccess = indexedAccess;
        		}
            }   
            
            // The type cast is applied to whichever node is returned.
            expressionTypeCast(arrayAccessNode, nstArrayAccess);
            return nstArrayAccess;

	}
	
	/**
     * this method adjusts the NST representation in the case where there is 
     * the address-of operation on the 'zeroth' element of a C/C++ array or pointer.
     * 'arr' and '&arr[0]' refer to the same thing in C. To make our life easier elsewhere 
     * downstream, we want to represent this as a single base address location rather than
     * via &arr[0] (IRIndexedAccess).
     * @param base
     * @return IRLocation adjusted in the case where we see &arr[0]
     */
    private IRLocation adjustAddressOfZerothElem(IRExpression base)
    {
        // case &arr[0] :
        if(base instanceof IROpExp && ((IROpExp)base).getOperator() == IROperators.REF)
        {
            // A cast on the `&` node is moved onto the array base returned in its place.
            IRType topLevelCast = base.getTypeCast();
            IRLocation tmp = (IRLocation)base.getChild(0);
            
            if(tmp instanceof IRIndexedAccess) 
            {
                if (((IRIndexedAccess) tmp).getIndex() instanceof IRLiteralExp) 
                {
                    Number i = ((IRLiteralExp) ((IRIndexedAccess) tmp)
                            .getIndex()).getNumber();
                    if (i != null && i.intValue() == 0) 
                    {
                        IRLocation loc = ((IRIndexedAccess) tmp).getBase();
                        if(topLevelCast != null)
                        {
                            loc.setTypeCast(topLevelCast);
                        }
                        
                        return loc;
                    }
                }
            }
        }        
        
        // Any other base is returned as a location, with a non-location hoisted into a temporary.
        if(base instanceof IRLocation)
            return (IRLocation)base;
        else
            return convertToLocation(base); // force a type of conversion here..    
    }
    

	/**
	 * Builds the variable node from type, name, modifiers, an optional namespace-local name and
	 * annotations. Parameters, locals and top-level variables all use it.
	 */
	private IRVarDecl varDecl(VarDeclBean varDeclNode) {
		IRType nstType = type(varDeclNode.getType());
		String name = varDeclNode.getName();
		IRVarDecl nstVarDecl = new IRVarDecl(si(varDeclNode),name,nstType);
		IRModifierSet modifiers = readModifiers(varDeclNode);
		nstVarDecl.setModifiers(modifiers);
		String namespaceLocalName = varDeclNode.getNamespaceLocalName();
		if (StringUtils.isNotBlank(namespaceLocalName)) 
			nstVarDecl.setNamespaceLocalName(namespaceLocalName);
		
		annotations(varDeclNode,nstVarDecl);
		return nstVarDecl;
	}
   
	/**
     * this method extracts the annotations from the given declNode, builds their
     * code into the blocks of the "~sksy~annotations~function~" methods
     * (annFunDecls) and sets the resulting annotations on the given nstNode.
     * @param declNode
     * @param nstNode
     */
	private void annotations(DeclBean declNode, IRNode nstNode) {
		// A null annotation list returns before any synthetic function is created.
		List<Pair<BlockBean, ExpressionBean>> annotationList = declNode.getAnnotations();
		if(annotationList==null) return;
		
		List<IRExpression> annotations = new ArrayList<IRExpression>(2);
	
		// A new synthetic function with a void return type and a fresh body is started on first
		// use and whenever the current body exceeds 1000 children. Its name ends with the count of
		// earlier functions, so the first is `~sksy~annotations~function~0`.
		if(annFunBlock == null || annFunBlock.getChildCount()>1000){
			annFunBlock = new IRBlock(si(declNode));
			
			// set-up new IR Method declaration that we will add to the tree
            IRFunDecl annFunDecl =new IRFunDecl(si(declNode), this.language);
            
			IRType voidType = new IRType(si(declNode));
	        voidType.setPrimitiveType(PrimitiveType.VOID);
	        annFunDecl.addChild(voidType); 
	            
	        annFunDecl.setName(
	                new StringBuilder("~sksy~annotations~function~")
	                .append(this.annFunDecls.size()).toString());
	        
	        annFunDecl.addChild(annFunBlock);
	        annFunDecls.add(annFunDecl); 
		}
		
		// Each pair is a block of setup statements plus the annotation expression. They are read
		// in order, and the resulting expressions are attached to the node in the same order.
		for(Pair<BlockBean, ExpressionBean>annotationNode :annotationList){
			IRExpression annotation = annotationBlock(annotationNode.getLeft(),annotationNode.getRight());
			annotations.add(annotation);
		}
		setAnnotations(annotations,nstNode);
	}

	private void setAnnotations(List<IRExpression> annotations, IRNode node) {
		
		if(annotations==null || annotations.isEmpty()) return;
		Iterator<IRExpression>ai = annotations.iterator();
		
		while(ai.hasNext()){
			node.addSourceAnnotation(ai.next());
		}
		
	}

	/**
	 * block saves and restores curBlock itself; its result is then made curBlock, so temporaries
	 * from the annotation expression go into it. The expression must read as an IRFunCall, because
	 * it is cast for the call statement appended to the block. Outside any code block the block
	 * goes into the annotation function. Inside one, it is added to the enclosing block.
	 */
	private IRExpression annotationBlock(BlockBean blockNode, ExpressionBean expressionNode) {
		IRBlock oldBlock = this.curBlock;
		try {
			this.curBlock =block(blockNode, false , true);

			IRExpression annotation = expression(expressionNode);
            IRCallStmt callStmt = new IRCallStmt(annotation);
            callStmt.setCall((IRFunCall)annotation);
            this.curBlock.addChild(callStmt);
            
            if(oldBlock == null) 
            {
                this.annFunBlock.addChild(this.curBlock);
            }
            else
            {
                oldBlock.addChild(this.curBlock);
            }
			return annotation;
		}
		finally {
			// Restores the enclosing block even when reading throws, so callers keep their own
			// curBlock.
			this.curBlock = oldBlock;
		}
		
	
	}

	/**
	 * Modifiers are ordinals into IRModifiers.values(). Each add returns a new set that replaces
	 * the previous one. A null list yields EMPTY.
	 */
	private IRModifierSet readModifiers(ModifiableBean modifiableNode) {
		IRModifierSet modifiers = IRModifierSet.EMPTY;
		

		List<Integer> modifiersNode = modifiableNode.getModifiers();
		if(modifiersNode != null) {
            for(Integer modifierNode : modifiersNode) {
                IRModifiers modifier = IRModifiers.values()[modifierNode];
                modifiers = modifiers.add(modifier);
            }
            return modifiers;
        }else return modifiers;
        

	}

	/**
	 * A bean with a return type is a function-pointer type: the return type is read first and
	 * wrapped in NSTFunPtrType, and each argument type is parented to that return type. Other
	 * beans go to bareType. In both cases, pointer levels and array dimensions are applied last on
	 * the resulting type.
	 */
	private IRType type(TypeBean typeNode) {
		IRType nstType = null;
		TypeBean returnTypeNode = typeNode.getReturnType();
		if (returnTypeNode!=null) {
			nstType = type(returnTypeNode);
			IRType.NSTFunPtrType funPtrType = new IRType.NSTFunPtrType(
					si(returnTypeNode), nstType);
			List<IRType> funArgList = Lists.newArrayList();
			List<TypeBean> funArgNodes = typeNode.getFunArgs();
			
			if (funArgNodes != null) {
				for (TypeBean funArgNode : funArgNodes) {
					IRType funArg = type(funArgNode);
					funArg.setParent(nstType);
					funArgList.add(funArg);
				}
			}
			funPtrType.setFunArgs(funArgList);
			nstType = funPtrType;
		} else {
			nstType = bareType(typeNode);
		}
		
		// and wrap with arrays and pointers (hope the user didn't do this too),
		// for instance you can have something like "int* arr[]" or:
		// "int**(int)*"
		arraysAndPointers(typeNode, nstType);
		return nstType;
	}

	/**
	 * The primitive type is an ordinal into PrimitiveType.values(). EMPTY falls back to the bean's
	 * name. NULL becomes the named type "_UnknownType~". Any other value sets that primitive. With
	 * no primitive at all, the name is used, and a blank name gives the any type.
	 */
	private IRType bareType(TypeBean typeNode) {
		 IRType nstType = new IRType(si(typeNode));
	        
	        Integer primitiveTypeNode = typeNode.getPrimitiveType();
	        if(primitiveTypeNode != null) {
	            PrimitiveType primitiveType =PrimitiveType.values()[primitiveTypeNode];
	            switch(primitiveType) {
	            case EMPTY:
	                String name = typeNode.getName();
	                if(StringUtils.isNotBlank(name))
	                    nstType.setNamedType(name,sourceType());
	                else {
	                    writeLog("错误的类型");
	                    nstType.setAnyType();
	                }
	                break;
	            case NULL:
	            	nstType.setNamedType("_UnknownType~", sourceType());
	                break;
                default:
                    nstType.setPrimitiveType(primitiveType);
                    break;
             }
        }else {
        	String name = typeNode.getName();
            if(StringUtils.isNotBlank(name))
                nstType.setNamedType(name,sourceType());
            else {
                writeLog("错误的类型");
                nstType.setAnyType();
            }
        }
		return nstType;
	}

	/**
	 * 处理数组与指针
	 * @param typeNode
	 * @param nstType
	 */
	private void arraysAndPointers(TypeBean typeNode, IRType nstType) {
		
		// Pointer levels are applied first, then arrays. For Java, each array level adds one more
		// pointer. For example, pointer depth 2 and one dimension in Java gives setPointer twice,
		// then setArray and setPointer. Every dimension size is then set to null, last to first.
		Integer pointerDepthNode = typeNode.getPointerDepth();
		
		if (pointerDepthNode != null){
			int pointerDepth = pointerDepthNode;
			for (int i = 0; i < pointerDepth; i++)
				nstType.setPointer();
		}
		
		Integer arrayDimensionsNode = typeNode.getArrayDimensions();
		if(arrayDimensionsNode != null) {
            int arrayDimensions = arrayDimensionsNode;
            for(int i = 0; i < arrayDimensions; i++) {
                nstType.setArray();
                if (sourceType().isJava()) {
                    nstType.setPointer();
                }
            }
            // initialized to all nulls:
            for(int i = arrayDimensions-1; i > -1; i--) {
                nstType.setArrayDimSize(i, null);
            }
        }
	}

	/**
	 * 生成SourceInfo
	 * @param node
	 */
	private SourceInfoProducer si(NodeBean node){
		// Returns the dummy producer after a source-none marker or when the bean has no source
		// info. Otherwise it builds a new SourceInfo from the bean's positions, using the
		// translation source path when the bean names no file.
		if(sourceNone) return DUMMY_SOURCE_INFO_PRODUCER;
		SourceInfoBean sourceInfo = node.getSourceInfo();
		if (sourceInfo!=null) {
			int sourceLineStart =sourceInfo.getLineStart();
			int sourceLineEnd = sourceInfo.getLineEnd();
			int sourceColumnStart = sourceInfo.getColumnStart();
			int sourceColumnEnd = sourceInfo.getColumnEnd();
			FilePath  sourceFile = sourceInfo.getSourceFile();
			FilePath filePath ;
			if(sourceFile!=null)
				filePath = sourceFile;
			else filePath = translationSource.getFilePath();
			 beforeSourceInfo = new SourceInfo(sourceLineStart ,
                        sourceLineEnd, sourceColumnStart, sourceColumnEnd, filePath);
			return  beforeSourceInfo;
		}
		return DUMMY_SOURCE_INFO_PRODUCER;
	}
	
	
	/**
	 * The language chosen in parse, or CSHARP after a source-none marker. It is null before parse
	 * runs.
	 */
	private Language sourceType(){
		 return this.language;
	}
	
   /**
    * Used for nodes with no real position: line start 0, line end and both columns -1, both files
    * UNKNOWN, and no macro expansion.
    */
   private static final SourceInfoProducer DUMMY_SOURCE_INFO_PRODUCER =
       new SourceInfoProducer() {
           
           @Override
           public int getLineStart() 
           {
               return 0;
           }
       
           @Override
           public int getLineEnd() 
           {
               return -1;
           }
       
           @Override
           public int getColumnStart() 
           {
               return -1;
           }
       
           @Override
           public int getColumnEnd() 
           {
               return -1;
           }
       
           public int getFileIndex() 
           {
               return 0;
           }
       
           @Override
           public FilePath getFile() 
           {
               return FilePath.UNKNOWN;
           }
       
           @Override
           public boolean isMacroExpansion() 
           {
               return false;
           }

           @Override
           public FilePath getAuxFile()
           {
               return FilePath.UNKNOWN;
           }
           
        public int getAuxFileIndex() {
            return -1;
        }

        @Override
        public int getAuxLine() {
            return 0;
        }
    };
	
	/**
	 * Holds the most recent SourceInfo that si built from a bean.
	 */
	private SourceInfo beforeSourceInfo = null;
	private void writeLog(String message){
	}

	/**
	 * The counter is static, so every reader sees the same object.
	 */
	public static AtomicLong getTotalReparseTime() {
		return totalReparseTime;
	}
	/**
	 * Replaces the counter object for every reader, not just this one.
	 */
	public static void setTotalReparseTime(AtomicLong totalReparseTime) {
		IRReader.totalReparseTime = totalReparseTime;
	}
	private static AtomicLong totalReparseTime = new AtomicLong();
	
	
}
