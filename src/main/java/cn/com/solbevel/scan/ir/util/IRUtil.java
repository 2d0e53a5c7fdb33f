/*
 * Builds and rewrites IR trees for later analysis passes: it negates comparison predicates, hoists
 * expressions into temporaries, splices statement lists into blocks, and creates
 * allocation-plus-constructor sequences that use null-typed dummy arguments. It also finds
 * get_Item/set_Item call sites, gathers per-function node metrics, and makes or registers unique
 * function names in the backend name table. Statement splicing goes through insertStatements.
 * allocAndConstruct builds on makeDummyArgument and makeNSTType. Shared name-table state is
 * reached through NameTable.getBACKEND(), and fake-function registration is serialized on
 * NameTable.FUNCTION_LOCK.
 */
package cn.com.solbevel.scan.ir.util;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAllocation;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBinaryOpExp;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRNonstaticFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRUnaryOpExp;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.BackEndNameTable;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.StringUtil;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FTreeList;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * IR 构造与变换的工具方法。
 */
public class IRUtil {
    
    /**
     * Operator expressions go to simplifyPredicate. Any other expression is returned as is when
     * invert is false, or wrapped as NOT(clone) when it is true. The wrapper only points up to the
     * original's parent and is not added as its child, so the caller must put it into the tree
     * itself.
     */
    public static IRExpression simplifyExpression(IRExpression expr, boolean invert) {
        if (expr instanceof IROpExp)
            return simplifyPredicate((IROpExp) expr, invert);
        else if(invert){
            IRExpression result = new IRUnaryOpExp(expr.getSourceInfo(),IROperators.NOT);
            result.addChild(expr.clone());
            result.setParentOnly(expr.getParent());
            return result;
        }
        return expr;
    }
     /**
      * NOT nodes are removed by recursing on the operand with the flag flipped. For example,
      * inverting NOT(a<b) gives simplifyExpression(a<b,false), which returns a<b unchanged, and a
      * non-inverted NOT(a<b) becomes a>=b.
      */
     private static IRExpression simplifyPredicate(IROpExp oe, boolean invert){
        if(oe.getOperator() == IROperators.NOT){
            IRExpression result = simplifyExpression(oe.getLhs(), !invert);
            //表达式未被改变时返回原表达式
            return (!invert&&result==oe.getLhs())?oe:result;
        }
       
        // When invert is false the original node is returned untouched.
        IROpExp predicate = oe;
        if(invert){
            //比较运算符取反
          IROperators newop=null;
            // Only the six comparison operators have a direct opposite here; for example,
            // LESS_THAN becomes GREATER_THAN_EQUAL, so a<b inverts to a>=b. Any other operator
            // leaves newop null and falls through to the NOT wrapper.
            switch(oe.getOperator()){
              case EQUAL:newop = IROperators.NOT_EQUAL;break;
              case NOT_EQUAL:newop = IROperators.EQUAL;break;
              case LESS_THAN:newop = IROperators.GREATER_THAN_EQUAL;break;
              case GREATER_THAN:newop = IROperators.LESS_THAN_EQUAL;break;
              case LESS_THAN_EQUAL:newop = IROperators.GREATER_THAN;break;
              case GREATER_THAN_EQUAL:newop = IROperators.LESS_THAN;break;
            }
        // The rebuilt comparison clones both operands from child indexes 0 and 1, so the original
        // predicate stays attached where it was. Like the other new nodes here, it is linked to
        // the parent only one way.
        if(newop!=null){
          predicate = new IRBinaryOpExp(oe.getSourceInfo(),newop);
          predicate.addChild(oe.getChild(0).clone());
          predicate.addChild(oe.getChild(1).clone());
          predicate.setParentOnly(oe.getParent());      
        }else{
          // Non-comparison operators such as logical connectives are negated as a whole by
          // NOT(clone), with no distribution over their operands.
          IRExpression result = new IRUnaryOpExp(oe.getSourceInfo(),IROperators.NOT);
          result.addChild(oe.clone());
          result.setParentOnly(oe.getParent());
          return result;
        }
    }  
    return predicate;
  }
    
    /**
     * 将表达式放到临时变量里，然后返回对临时变量的引用。
     * 临时变量的名称由给定的prefix和counter值构造。
     * 赋值语句插入到target语句之前。
    */
    public static IRVarAccess introduceTemp(IRStatement target, IRExpression expr, String prefix, int counter){
      // Defaults: the assignment goes before target, a fresh access is returned, block appending
      // is off and the type falls back to ANYTYPE.
      return IRUtil.introduceTemp(target,expr,prefix,counter,false,true,false);
    }
  
    /**
     * Same as the four-argument form, except that the temporary gets the given type instead of
     * ANYTYPE.
     */
    public static IRVarAccess introduceTemp(IRStatement target, IRExpression expr, String prefix, int counter,Type type){
      return IRUtil.introduceTemp(target,expr,prefix,counter,false,true,false,type);
    }

    /**
     * Same defaults, but the after flag chooses whether the assignment goes before or after
     * target.
     */
    public static IRVarAccess introduceTemp(IRStatement target, IRExpression expr, String prefix, int counter, boolean after){
       return IRUtil.introduceTemp(target,expr,prefix,counter,after,true,false);
    }
  /**
   * 将表达式放到临时变量里，然后返回对临时变量的引用。
   * 临时变量的名称由给定的prefix和counter值构造。
   * 赋值语句根据after插入到target语句之前或之后；
   * 若target是IRBlock且isInIRBlock为true，则追加到该块末尾。
   * 如果isNewIRVarAccess为true，返回一个新的引用，否则返回赋值语句中使用的同一引用。
   */
  public static IRVarAccess introduceTemp(IRStatement target, IRExpression expr, String prefix, int counter,
          boolean after, boolean isNewIRVarAccess,boolean isInIRBlock) {
    // Passes a null type, which makes the full overload declare the temporary as ANYTYPE.
    return introduceTemp(target,expr,prefix,counter,after,isNewIRVarAccess,isInIRBlock,null);
  }
  
  public static IRVarAccess introduceTemp(IRStatement target, IRExpression expr, String prefix, int counter,
      boolean after, boolean isNewIRVarAccess,boolean isInIRBlock,Type type) {
    // expr becomes the right-hand side of the new assignment, so it must not already have a
    // parent; callers pass a clone.
    assert expr.getParent() == null : "Expression is already hooked up in NST. Missing clone() call?";
 
    // Add declaration of temporary variable.
    IRVarDecl declaration = new IRVarDecl(expr, prefix + counter,type==null?new IRType(expr,"ANYTYPE",target.getLanguage()):new IRType(expr,type));
    // The declaration always goes at index 0 of the enclosing function body, wherever the
    // assignment lands. The name is prefix plus counter, so prefix "tmp" with counter 3 gives
    // "tmp3". Nothing here checks for a name clash, so callers must vary the counter.
    target.getEnclosingFunDecl().getBody().insertChild(new IRDeclStatement(declaration), 0);
    IRVarAccess access = new IRVarAccess(declaration);
    // Introduce temporary variable.
    IRAssignmentStmt assign = new IRAssignmentStmt(expr,access, expr);
    //target为IRBlock时将赋值语句追加到块末尾
    if(target instanceof IRBlock&&isInIRBlock){
      // Used only when both conditions hold: the assignment becomes the last statement of the
      // target block itself.
      IRBlock irBlock = (IRBlock) target;
      irBlock.addChild(assign);
    }else{
      // Otherwise the assignment goes into target's enclosing block, at target's own index (before
      // it) or at that index plus one (after it).
      IRBlock assignBlock = target.getEnclosingBlock();
      int assignIndex = assignBlock.indexOf(target);
      if (after){
        assignIndex++;
      }
      assignBlock.insertChild(assign, assignIndex);
    }
    // Return an access to the new temporary (must not be the same instance that is used in the statement).
    if (isNewIRVarAccess) {
      // Returns a separate node for the same declaration so that the caller can attach it
      // somewhere without taking the one already owned by the assignment.
      return new IRVarAccess(declaration);
    }
    return access;

  }

  /**
   * Index handling: an index above childCount is clamped to childCount, so it appends, and a
   * negative index is clamped to 0.
   */
  public static void insertStatements(List<IRStatement> toAdd, IRBlock block, int nodeIndex) {
    // The statements on the list are inserted as they are, without cloning.
    if (nodeIndex > block.getChildCount())
      nodeIndex = block.getChildCount();
    
    if (nodeIndex < 0) nodeIndex = 0;
    
    //每次插入节点的位置都是一样的，所以倒着插入
    for (int i = toAdd.size () - 1; i >= 0; i--)
    {
      // Every insert uses the same index, so going backwards keeps the list order. For example,
      // [A,B,C] at index 2 inserts C, then B, then A, leaving A,B,C at slots 2 to 4.
      block.insertChild(toAdd.get(i), nodeIndex);
    }
  }
  
  public static void addStatementsBefore(List<IRStatement> newStatements, IRStatement existingStatement) 
  {
    IRBlock enclosingBlock;
    int insertionPoint;
    enclosingBlock = existingStatement.getEnclosingBlock ();
    insertionPoint = enclosingBlock.indexOf (existingStatement);
    // If existingStatement is not found in its enclosing block, nothing is inserted.
    if (insertionPoint < 0) return;
    insertStatements (newStatements, enclosingBlock, insertionPoint);
  }
  
  /**
   * Adds new statements after the given one.
   */
  public static void addStatementsAfter(List<IRStatement> newStatements, IRStatement existingStatement) 
  {
    // Return statements are refused: the assertion fires when assertions are on, and otherwise the
    // next line returns without inserting anything.
    assert !(existingStatement instanceof IRReturnStmt) : "Do not add statements after a return statement.";
    
    if (existingStatement instanceof IRReturnStmt) return;
    
    IRBlock enclosingBlock;
    int insertionPoint;
    enclosingBlock = existingStatement.getEnclosingBlock ();
    // The slot after existingStatement, so the new statements follow it in their list order.
    insertionPoint = enclosingBlock.indexOf (existingStatement) + 1;
    if (insertionPoint < 0) return;
    insertStatements (newStatements, enclosingBlock, insertionPoint);
  }
  
  /**
   * 创建分配并构造对象的语句序列：
   * 声明临时变量，为其分配构造函数所属类型的对象，
   * 为每个构造参数声明一个以null赋值的哑参数，最后调用构造函数。
   */
  public static List<IRStatement> allocAndConstruct (SourceInfo srcInfo,
                                                     String tempPrefix,
                                                     int tempCount,
                                                     FunMeta constructorSymbol)
  {
    // Builds the statements in this order: declare the temporary, assign it a new object of the
    // constructor's type, declare and null-assign one dummy per parameter, then call the
    // constructor with the temporary first. The order matters: each variable is declared before
    // use and assigned before the call.
    List<IRStatement> desiredStatements;
    
    desiredStatements = new ArrayList<IRStatement> ();
    final Language lang = constructorSymbol.getSourceLanguage();    
    // Declare the variable to assign the object to:
    String tempVarName = "~t~"+tempPrefix+"~"+tempCount;
    // The name is "~t~" + prefix + "~" + count; prefix "ctor" with count 2 gives "~t~ctor~2". It
    // is declared as ANYTYPE in the constructor's source language.
    IRVarDecl tmp = new IRVarDecl(srcInfo, tempVarName,makeNSTType(lang,srcInfo));
    IRDeclStatement declareTmp = new IRDeclStatement(srcInfo, tmp);
    
    FList<IRLocation> constructorArguments = new FTreeList<IRLocation>();
    // The temporary is the first argument, standing for the object being constructed.
    constructorArguments = constructorArguments.withLast(new IRVarAccess(tmp, srcInfo));
    
    // One dummy argument per constructor parameter.
    List<IRStatement> addDummyArguments = new LinkedList<IRStatement>();
    int dummyCount = 0;
    for(Type paramType : constructorSymbol.getParameterTypes()){
      // Each dummy takes its parameter's class unique name as the cast type of its null and is
      // named after the temporary with a running suffix, so the example gives "~t~ctor~2~0",
      // "~t~ctor~2~1", and so on.
      addDummyArguments.addAll(makeDummyArgument(lang,srcInfo,paramType.getClassSymbol().getUniqueName(),tempVarName+"~"+dummyCount++));
    }
    // Each dummy yields a declaration and an assignment. Only declarations add an argument, so
    // there is one argument per parameter, in parameter order.
    for(IRStatement stmt : addDummyArguments){
      if(stmt instanceof IRDeclStatement)
        constructorArguments = constructorArguments.withLast(new IRVarAccess(((IRDeclStatement)stmt).getDecl(), srcInfo));	  
    }
    
    // Define allocation of the object:
    IRAllocation allocFOo = new IRAllocation(srcInfo,makeNSTType(srcInfo,constructorSymbol.getEnclosingType()));
    // The allocation uses the constructor's enclosing type, not the ANYTYPE given to the
    // temporary's declaration.
    IRAssignmentStmt defineTmp = new IRAssignmentStmt(srcInfo, new IRVarAccess(tmp), allocFOo);
    
    // Set the arguments to the constructor call:
    IRFunCall initFOo = new IRFunCall(srcInfo);
    // The call is resolved directly to constructorSymbol, so no later lookup is needed to bind it.
    initFOo.resolve(constructorSymbol);
    initFOo.setArgs(constructorArguments);
    
    // Call the constructor:
   
    IRCallStmt callInitFoo = new IRCallStmt(srcInfo, initFOo);
    
    desiredStatements.add(declareTmp);
    desiredStatements.add(defineTmp);
    desiredStatements.addAll(addDummyArguments);
    desiredStatements.add(callInitFoo);
    
    return desiredStatements;
  }
  
  /**
   * Collects call sites in func whose resolved target is named get_Item or set_Item. When
   * desiredEnclosingClass is non-null, the target's enclosing type must also satisfy isA against
   * it. A null func or a func without metadata gives an empty list when assertions are off.
   */
  public static Collection<IRFunCall> findIndexers (IRFunDecl func, final TypeMeta desiredEnclosingClass)  
  {
    assert func != null : "Do not pass in null for func.";
    assert func.findFunMeta() != null : "Cannot find symbol for func.";
    if (func == null || func.findFunMeta() == null) return new ArrayList<IRFunCall> ();
    
    
    IRVisitorAdapter<Void, Collection<IRFunCall>> indexerFinder;
    indexerFinder = new IRVisitorAdapter<Void, Collection<IRFunCall>>(){
      // Shared between the two overrides: visit(IRFunDecl) creates it and visit(IRFunCall) adds to
      // it, so the traversal must start from the function declaration.
      List<IRFunCall> indexers;
      @Override
      public Collection<IRFunCall> visit(IRFunDecl func, Void data){
        // A new list for each declaration visit, so reusing the visitor does not carry over
        // earlier results.
        indexers = new LinkedList<IRFunCall>();
        super.visit(func,null);
        return indexers;
      }
      @Override
      public Collection<IRFunCall> visit(IRFunCall csite, Void data) {
        FunMeta funcSymbol = csite.getPrimaryFunResolution();
        // Unresolved calls are skipped. Only the primary resolution is checked, not any other
        // candidates.
        if (funcSymbol == null) return indexers;
      
        
        TypeMeta enclosingType = funcSymbol.getEnclosingType();
        // 只比较被调用函数的外围类型。
        if (desiredEnclosingClass==null||(enclosingType != null && enclosingType.isA(desiredEnclosingClass)))
        {
          String name = funcSymbol.getSimpleName();
          if (name.equals("get_Item") || name.equals("set_Item"))
            indexers.add(csite);
        }
        return indexers;
      }
    };
    // Entering through visit(IRFunDecl) makes the list before any call site is reached.
    return indexerFinder.visit (func, null);
  }
  
  public static IRType makeNSTType(SourceInfo srcInfo,TypeMeta typeSymbol) {
    // The IR type takes the symbol's unique name and source language, so it names the concrete
    // class.
    return new IRType(srcInfo,typeSymbol.getUniqueName(),typeSymbol.getSourceLanguage());
  }
  
  /** 
   * 创建给定语言的ANYTYPE类型。
   */
  public static IRType makeNSTType(Language lang,SourceInfo srcInfo) {
    return new IRType(srcInfo,"ANYTYPE", lang);
  }
  
  /**
   * 创建一个新的NST类型。
   */
  public static IRType makeNewNSTType(Language lang,SourceInfo srcInfo, String fullyQualifiedTypeName) 
  {
    // The IR type uses the unique name of the symbol found for the given name, together with the
    // caller's language.
    return new IRType(srcInfo,Tools.getTypeSymbolSafely(fullyQualifiedTypeName).getUniqueName(),lang);
  }
  
 
  /**
   * Gives exactly two statements: the declaration of an ANYTYPE temporary, then its assignment to
   * a null literal cast to typeCast. accessDummyArgument depends on the declaration being first.
   */
  public static List<IRStatement> makeDummyArgument(Language lang,SourceInfo srcInfo, String typeCast, String tempVarName) 
  {
    // Declare temporary var.
    IRVarDecl tmp = new IRVarDecl(srcInfo,tempVarName, new IRType(srcInfo,"ANYTYPE", lang));
    IRDeclStatement declareTmp = new IRDeclStatement(srcInfo, tmp);
    
    
    // Create null literal.
    
    IRLiteralExp.Null typeCastNull = IRLiteralExp.create(srcInfo);
    // The cast carries the parameter's type onto the null value, since the variable itself is
    // untyped.
    typeCastNull.setTypeCast(makeNewNSTType(lang, srcInfo, typeCast));
    
    // Assign temp var to null.
    
    IRAssignmentStmt defineTmp = new IRAssignmentStmt(srcInfo, new IRVarAccess(tmp, srcInfo), typeCastNull);
    
    List<IRStatement> statements = new LinkedList<IRStatement>();
    statements.add(declareTmp);
    statements.add(defineTmp);
    
    return statements;
  }
  
 
  public static IRVarAccess accessDummyArgument(List<IRStatement> stmts, SourceInfo srcInfoForNewAccess)
  {
    // Reads the declaration at index 0 of a makeDummyArgument list; any other first statement
    // causes a ClassCastException.
    return new IRVarAccess(((IRDeclStatement)stmts.get(0)).getDecl(), srcInfoForNewAccess);
  }
  
  
  public static IRVarAccess newThisReference(SourceInfo si, IRFunDecl functionDefinition)
  {
  
    // The first-parameter convention below holds only for instance methods.
    assert !functionDefinition.findFunMeta().isStatic() : "A static method does not have an implicit this parameter.";
    
    // The implicit this parameter is the first parameter.

    IRVarDecl thisReference = functionDefinition.getParamList().get(0);
              
    // Each call makes a new access to the same parameter declaration, so the result can be
    // attached freely.
    return new IRVarAccess(thisReference, si);
  }
  
 
  public static IRFieldAccess newFieldAccess(SourceInfo si, String fieldName, IRFunDecl enclosingFunctionDefinition)
  {
    
    
    IRDereference thisObject;
    enclosingFunctionDefinition.getLanguage();
    
    IRFieldAccess newFieldAccess;
    
    try
    {
      // Builds *this; any exception while doing so, such as one from the parameter lookup, makes
      // the method return null instead of throwing.
      thisObject = new IRDereference(si,newThisReference(si, enclosingFunctionDefinition));
      
    }
    catch(Exception t)
    {
     
      thisObject = null;
    }
    
    if(thisObject!=null)
    {
      // The field is resolved against the class symbol of the dereferenced receiver's written
      // type, and a non-static access is built on it.
      TypeMeta toTM = thisObject.getTypeAsWritten(true).getClassSymbol();
      FieldMeta field = IRFieldAccess.resolveFieldAccess(toTM, fieldName);
      newFieldAccess = new IRNonstaticFieldAccess(si,thisObject, field);
    }
    else
    {
      newFieldAccess = null;
    }
    return newFieldAccess;
  }
  
 
  public static String createUniqueName(TypeMeta enclosingType,  String simpleName)
  {
    
    // For example, type "pkg.Cls" and "foo" give "pkg.Cls.foo".
    return (enclosingType.getUniqueName() + "." + simpleName);
  }
  
  /**
   * 创建调用给定函数的调用语句。
   */
  public static IRCallStmt newCallStmt(SourceInfo si, FunMeta target, IRLocation... args)
  {
    // Resolved directly to target; args keep the order given and become the call's arguments.
    IRCallStmt callStmt = new IRCallStmt(si, new IRFunCall(si));
    callStmt.getCall().resolve(target);
    callStmt.getCall().setArgs(args);
    return callStmt;
  }
  

  public static IRVarAccess newVarAccess(SourceInfo si, IRVarAccess va)
  {
    // A new node on the same declaration, carrying the new source info instead of va's.
    IRVarDecl decl = va.getResolvedDecl();
    return new IRVarAccess(decl, si);
  }
  
  /**
   * Functions with no declaration are skipped. Otherwise the counts are stored on meta and one
   * tab-separated row is written: meta, nodes, returns, call sites, callee edges, caller edges,
   * accessed storages, modified storages.
   */
  public static void performComplexityMetrics(FunMeta meta, PrintWriter writer)
  {
    IRFunDecl decl = meta.getDecl();
    if (decl != null)
    {
      // A new visitor for each call, so the counters start at zero.
      NodeCounterVisitor counter = new NodeCounterVisitor();
      decl.accept(counter, null);
      
      meta.setNodeCount(counter.nodeCount);
      meta.setReturnCount(counter.returnCount);
      
      // Locking on the writer keeps rows from concurrent callers from mixing when they share one
      // writer.
      synchronized(writer)
      {
        writer.append(meta.toString())
              .append("\t").append(String.valueOf(counter.nodeCount))
              .append("\t").append(String.valueOf(counter.returnCount))
              .append("\t").append(String.valueOf(counter.callsiteCount))
              .append("\t").append(String.valueOf(meta.getCalleeEdges().size()))
              .append("\t").append(String.valueOf(meta.getCallerEdges().size()))
              .append("\t").append(String.valueOf(meta.getAccessedStorages().size()))
              .append("\t").append(String.valueOf(meta.getModifiedStorages().size()))
              .append("\n");
      }
    }
  }  
  
  /**
   * A single-component name is first tried as a primitive after trimming, so "int" gives the
   * primitive type. Anything else is normalized for nested classes and looked up in the backend as
   * a Java type.
   */
  private static Type mkTypeForVisibilityFld(String fldTypeFQTN)
  {
    Type fldType = null;
    
    List<String> comps = StringUtil.split(fldTypeFQTN,'.');
    if(comps.size() <=1) 
    {
      String trimmed = fldTypeFQTN.trim();
      PrimitiveType primitive = PrimitiveType.getBySourceCodeName(trimmed);
      if(primitive != null)
      {
        fldType = Type.get(primitive);
        return fldType;
      }
    }
    
    
    
    String normalizedFldTypeFQTN = handleNestedClasses(fldTypeFQTN);

    TypeMeta fldTypeMeta = NameTable.getBACKEND().getType(normalizedFldTypeFQTN,Language.JAVA);
    fldType = Type.get(fldTypeMeta);
    
    return fldType;
  }
  

  /**
   * Scans all backend types in collection order and returns the first whose source file's
   * platform-neutral path string equals path exactly. Returns null if none matches.
   */
  public static TypeMeta jspTypeMetaFromPagePath(String path)
  {
    
    BackEndNameTable backend = NameTable.getBACKEND();
    
    Collection<TypeMeta> allTypes = backend.getAllTypes();
    Iterator iterator = allTypes.iterator();
    
    while(iterator.hasNext()){
      TypeMeta typeMeta = ((TypeMeta)iterator.next());
      if(typeMeta!=null){
        if(typeMeta.getSourceLocation().getFile().getPlatformNeutralString().equals(path))
          return typeMeta;  
      }  
    }
    return null;
  }

  /**
   * Treats the rightmost component starting with a lowercase letter as the end of the package and
   * joins the rest with '$'. For example, "com.acme.Outer.Inner" becomes "com.acme.Outer$Inner".
   */
  private static String handleNestedClasses(String fldTypeFQTN)
  {

    String normalizedFldTypeFQTN = fldTypeFQTN;
    List<String> comps = StringUtil.split(fldTypeFQTN,'.');
    try{
      // 从右向左查找首字母小写的组成部分，找不到时保持原名
      int rightmostLowerCaseIdx = comps.size();
      do
      { 
        // Returns the name unchanged when no component starts with a lowercase letter, so an
        // all-uppercase name passes through as is.
        if (rightmostLowerCaseIdx <= 0) return normalizedFldTypeFQTN;
        rightmostLowerCaseIdx--;
      } while(!Character.isLowerCase(comps.get(rightmostLowerCaseIdx).charAt(0)));
    	
      String nestedClassPart = StringUtil.join(comps.subList(rightmostLowerCaseIdx+1, comps.size()),"$");
      String prefixNamespacePart = StringUtil.join(comps.subList(0,rightmostLowerCaseIdx+1),".");
        
      normalizedFldTypeFQTN = prefixNamespacePart +"."+ nestedClassPart;
    } catch(Exception e) {
      // For example, an empty component makes charAt(0) throw. The error is only logged, and the
      // unchanged input is returned.
      MessageManager.log("caught Exception " + e.toString() +
                      " during body of NSTUtil.mkTypeForVisibilityFld( " +
                      fldTypeFQTN + ")");
    }
    return normalizedFldTypeFQTN;
  }
  
  
  public static FunMeta mkFakeFun(TypeMeta type, String name, Type returnType, Type[] params)
  {
    // The "::FAKE::" prefix keeps these names apart from real unique names. Type "a.B" with "f"
    // gives "::FAKE::a.B.f".
    String un = "::FAKE::"+type.getUniqueName()+"."+name;
    // Holding the shared lock makes the lookup and the add one step for callers using the same
    // lock, so two threads cannot register the same fake name twice.
    synchronized (NameTable.FUNCTION_LOCK) 
    {
      FList<FunMeta> existing = NameTable.getBACKEND().getFunctions(type.getSourceLanguage(), un);
      // method with same unique name is already present
      if (existing != null && !existing.isEmpty ())
        return existing.get (0);
      FunMeta result = new FunMeta(type, un, name, returnType, null, params, IRModifierSet.EMPTY, false, null, null);
      // Returns what addFunction returns, which may differ from result.
      return NameTable.getBACKEND().addFunction(result);
    }
  }
  
  /**
   * 根据类名、函数名、参数类型和修饰符生成函数的唯一名称。
   * 参数类型的编码方式类似JVM描述符。
   */
   public static String getUniqueName(String classname,String funName, Type[] args,IRModifierSet modifiers) 
  {
    // Example: class "a.B", function "f", static, args int[] and type x.Y give
    // "a~B~~f~S~?I^Lx~Y^". A null classname drops the class part, and modifiers must be non-null.
    StringBuffer result = new StringBuffer();
    if (classname != null)
    {
      result.append(classname.replace('.', '~'));
      result.append("~~");
    }
    result.append(funName);
    result.append('~');
    // 静态方法标记
    if (modifiers.contains(IRModifiers.STATIC))
      result.append("S~");
    // Null entries are skipped completely, without even a '^' separator, so they do not show up in
    // the name.
    for (int i = 0; i < args.length; i++)
    {
      Type arg = args[i];
      if (arg == null) continue;
      // One '?' for each array dimension, written before the element code.
      for (int j = 0; j < arg.getArrayDims(); j++) 
      {
        result.append('?');
      }
      PrimitiveType pt = arg.getPrimitiveType();
      if (pt != null) 
      {
        switch (pt)
        {
          case INT:
            result.append('I');
            break;
          case SHORT:
            result.append('S');
            break;
          case LONG:
            result.append('J');
            break;
          case BYTE:
            result.append('B');
            break;
          case CHAR:
            result.append('C');
            break;
          case BOOLEAN:
            result.append('Z');
            break;
          case DOUBLE:
            result.append('D');
            break;
          case FLOAT:
            result.append('F');
            break;
          //数据库类型以Q前缀标记
          case VARCHAR : result.append("QVA"); break;
          case VARCHAR2 : result.append("QV2"); break;
          case NUMBER : result.append("QNU"); break;
          case NATURAL : result.append("QNA"); break;
          case REAL : result.append("QRE"); break;
          case DATE : result.append("QDA"); break;
          case BINARY_INTEGER : result.append("QBI"); break;
          case RAW : result.append("QRA"); break;
          case LONG_RAW : result.append("QLR"); break;
          case DECIMAL:result.append("QDE");break;
          case BLOB:result.append("QBL");break;
          case CLOB:result.append("QCL");break;
          case NCLOB:result.append("QNC");break;
          case BFILE:result.append("QBF");break;
          case LONG_CHAR:result.append("QLC");break;
          case NCHAR:result.append("QNH");break;
          case NVARCHAR2:result.append("QNV");break;
          case TIMESTAMP:result.append("QTS");break;
          case INTERVAL_YEAR:result.append("QIY");break;
          case INTERVAL_DAY:result.append("QID");break;
          case ROWID:result.append("QRO");break;
          case UROWID:result.append("QUR");break;
          case CURSOR:result.append("QCU");break;
          // With assertions off, a primitive with no case adds nothing beyond its '?' marks and
          // '^'.
          default:
            assert false;
            break;
        }
      }
      else
      {
        TypeMeta tm = arg.getDefinedType();
        if (tm != null)
        {
          // Follows getGenericType until it returns null and encodes the last type reached.
          while (tm.getGenericType () != null) {
            tm = tm.getGenericType ();
          }
          result.append('L');
          result.append(tm.getUniqueName().replace('.', '~'));
        }
      }
      // '^' ends each encoded argument, so adjacent codes cannot run together.
      result.append('^');
    }
    return result.toString();
  }
  
  
  /**
   * Counts the nodes that reach defaultVisit, plus return statements and call sites. Each counter
   * belongs to one instance.
   */
  private static class NodeCounterVisitor extends IRVisitorAdapter<Object, Object>
  {
    private int nodeCount;
    private int returnCount;
    private int callsiteCount;
    
    @Override
    protected void defaultVisit (IRNode node, Object data)
    {
      // The base traversal runs before the count goes up.
      super.defaultVisit (node, data);
      nodeCount ++;
    }
    
    @Override
    public Object visit (IRReturnStmt node, Object data)
    {
      returnCount ++;
      // Increments the count, then hands the node to the base handler so traversal continues.
      return super.visit (node, data);
    }
    
    @Override
    public Object visit (IRFunCall node, Object data)
    {
      // Every visited call site is counted, whether it is resolved or not.
      callsiteCount ++;
      return super.visit (node, data);
    }
    
    
  } 

}
