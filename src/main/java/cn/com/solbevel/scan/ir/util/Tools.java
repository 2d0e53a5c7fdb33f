package cn.com.solbevel.scan.ir.util;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.ConstantValueResolver;
import cn.com.solbevel.scan.analyzer.constants.StringConstant;
import cn.com.solbevel.scan.analyzer.preproc.ConstantPropagation;
import cn.com.solbevel.scan.analyzer.vuln.HumanReadableWriter;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRArrayAccess;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBinaryOpExp;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRClassDecl;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRDecl;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFieldDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRGoto;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRIfThenElse;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRStaticFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRThrowStmt;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.symbols.SymbolTable;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Namespace;
import cn.com.solbevel.scan.metadata.StaticFieldMeta;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownFunMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;
import cn.com.solbevel.scan.util.collections.ThreadSafe;
import cn.com.solbevel.util.SKYFile;
import cn.com.solbevel.util.StringUtil;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static utilities used by the analyses.
 */
public class Tools {
  public static String getCanonicalTypeName(final IRClassDecl type) {
    final Language sourceType = type.getCompilationUnit().getSourceLanguage();
    if (!sourceType.isC() && !sourceType.isJsp())
      return type.getCanonicalName();
    else {
      String ns = type.getNamespace().getNamespaceName();
      String ln = type.getNamespaceLocalName();
      if (ns != null && !ns.isEmpty()) {
        String delim = type.getNamespace().getNamespaceSeparator();
        if (delim.equals(ns))
          ns = "";
        return ns + delim + ln;
      } else
        return ln;
    }
  }
  public static String getCanonicalVariableName(IRVarDecl input) {
    return getCanonicalVariableName(input, false);
  }

  public static IRVarDecl getCanonicalVariable(IRVarDecl input) {
    IRVarDecl vd = ConstantPropagation.getCanonicalTemporaryName(input);
    if (vd != null && !vd.isTempVar()) {
      return vd;
    }
    return null;
  }

  public static String getCanonicalVariableName(IRVarDecl input, boolean unmangle) {
    IRVarDecl vd = ConstantPropagation.getCanonicalTemporaryName(input);
    if (vd == null) {
      return null;
    }
    if (vd.isTempVar()) {
      return null;
    }

    if ("this~".equals(vd.getName())) {
      return "this";
    }
    if (unmangle)
      return vd.getMetaData().getSimpleName();
    else
      return vd.getName();
  }

  private static final AnnotationKey.PersistentAnnotationKey<Integer> SINGLE_USE_TEMP_INITIALIZER =
    new AnnotationKey.PersistentAnnotationKey<>(AnnotationKey.Identifier.SINGLE_USE_TEMP_INITIALIZER, -1);

  @Nullable
  public static String getStringForVar(@NotNull IRVarDecl vd) {
    String str = getCanonicalVariableName(vd, true);
    if (str != null) {
      return str;
    }
    return getSingleUseTempString(vd);
  }

  private static String getSingleUseTempString(IRVarDecl vd) {
    IRExpression expr = getSingleUseTempExpression(vd);
    return expr != null ? new HumanReadableWriter(expr).getString() : null;
  }

  public static IRExpression getSingleUseTempExpression(IRVarAccess va) {
    IRVarDecl vd = va.getResolvedDecl();
    return getSingleUseTempExpression(vd);
  }

  public static IRExpression getSingleUseTempExpression(IRVarDecl vd) {
    if (!vd.isTempVar() || vd.isStatic())
      return null;

    Integer initializerID = vd.getAnnotation(SINGLE_USE_TEMP_INITIALIZER);
    if (initializerID == -2)
      return null;

    final IRFunDecl fd = vd.getEnclosingFunDecl();
    if (fd == null)
      return null;

    if (initializerID < 0) {
      final Map<IRVarDecl, FSet<Integer>> initializers = new IdentityHashMap<>();
      new IRVisitorAdapter<Void,Void>() {
        @Override
        public Void visit(IRVarDecl vd, Void data) {
          super.visit(vd,data);
          if (vd.isTempVar())
            initializers.putIfAbsent(vd, FHashSet.<Integer>emptySet());
          return null;
        }
        @Override
        public Void visit(IRAssignmentStmt assn, Void data) {
          super.visit(assn, data);
          IRLocation lhs = assn.getLhs();
          if (!(lhs instanceof IRVarAccess))
            return null;
          IRVarDecl vd = ((IRVarAccess)lhs).getResolvedDecl();
          if (!vd.isTempVar())
            return null;
          if (vd.getEnclosingFunDecl() != fd)
            return null;
          initializers.merge(vd, new FHashSet<>(assn.getRhs().getId()), FSet::union);
          return null;
        }
      }.visit(fd, null);

      for (Map.Entry<IRVarDecl,FSet<Integer>> entry : initializers.entrySet()) {
        IRVarDecl decl = entry.getKey();
        if (decl.getAnnotation(SINGLE_USE_TEMP_INITIALIZER) != -1)
          continue;
        FSet<Integer> inits = entry.getValue();
        if (!(inits.size() == 1)) {
          decl.annotate(SINGLE_USE_TEMP_INITIALIZER, -2);
        }
        else {
          decl.annotate(SINGLE_USE_TEMP_INITIALIZER, inits.arb());
        }
      }

      FSet<Integer> myInits = initializers.get(vd);
      if (myInits != null && myInits.size() == 1) {
        IRNode node = fd.getNodeById(myInits.arb());
        if (node instanceof IRExpression)
          return (IRExpression) node;
      }
      return null;
    }
    else {
      IRNode node = fd.getNodeById(initializerID);
      return node instanceof IRExpression ? (IRExpression) node : null;
    }
  }

  private static final String[] DOTNET_NUMERIC_TYPES = new String[] {
    "System.Int16",
    "System.UInt16",
    "System.Int32",
    "System.UInt32",
    "System.Int64",
    "System.UInt64",
    "System.Decimal",
    "System.Double",
    "System.Byte",
    "System.Boolean",
    "System.SByte",
    "System.Single"
  };
  public static boolean isNumericType(Type t) {
    while (t instanceof Type.Pointer)
      t = t.removePointers();
    if (t instanceof Type.Primitive) {
      Type.Primitive p = Util.cast(t);
      return p.getDef().isNumericType();
    }
    else if (t instanceof Type.Defined) {
      TypeMeta c = ((Type.Defined)t).getDef();
      Language lang = c.getSourceLanguage();
      if (c.checkModifiers(IRModifiers.ENUM)) {
        if (!lang.isJava()) {
          return true;
        }
        // A Java enum counts as numeric only if all its local fields are final or artificial
        for (FieldMeta fm : c.getLocalFields()) {
          if (!fm.checkModifiers(IRModifiers.FINAL)
            && !fm.isArtificialField())
            return false;
        }
        return true;
      }
      else if (lang.isJava()) {
	TypeMeta number = NameTable.getBACKEND().getType("java.lang.Number", Language.JAVA);
	if (number != null && c.isA(number) || "java.lang.Boolean".equals(c.getCanonicalName()))
          return true;
	else
	  return false;
      }
      else if (lang.isDotnet()) {
	TypeMeta enumBase = NameTable.getBACKEND().getType("System.Enum", lang);
        if (enumBase != null && c.isA(enumBase)) {
          return true;
        }
        for (String ts : DOTNET_NUMERIC_TYPES) {
          if (ts.equals(c.getCanonicalName()))
            return true;
        }
      }
    }
    return false;
  }

  public static Type cTypeStringToPrimitiveType(String typeName) {
    PrimitiveType pt = PrimitiveType.getBySourceCodeName(typeName);
    return pt != null ? Type.get(pt) : null;
  }

  public static String primitiveTypeToString(PrimitiveType pt) {
    return pt.getDisplayName();
  }

  public static String unescape(String s) {

    StringBuilder result = new StringBuilder();
    int i = 0;
    int j;
    char next;

    while ((j = s.indexOf('\\', i)) > -1) {

      result.append(s.substring(i, j));
      j++;
      next = s.charAt(j);

      switch (next) {
        case '\"':
          result.append('\"');
          i = j + 1;
          break;

        case '\'':
          result.append('\'');
          i = j + 1;
          break;

        case '?':
          result.append('?');
          i = j + 1;
          break;

        case '\\':
          result.append('\\');
          i = j + 1;
          break;

        case 'a':
          result.append('\u0007');
          i = j + 1;
          break;

        case 'b':
          result.append('\b');
          i = j + 1;
          break;

        case 'f':
          result.append('\f');
          i = j + 1;
          break;

        case 'n':
          result.append('\n');
          i = j + 1;
          break;

        case 'r':
          result.append('\r');
          i = j + 1;
          break;

        case 't':
          result.append('\t');
          i = j + 1;
          break;

        case 'v':
          result.append('\u000B');
          i = j + 1;
          break;

        default:
          if (next >= '0' && next <= '7') { // octal escape?
            if (s.length() > j + 1 && s.charAt(j + 1) >= '0' && s.charAt(j + 1) <= '7') {
              if (s.length() > j + 2 && s.charAt(j + 2) >= '0' && s.charAt(j + 2) <= '7' && next <= '3') { // three digit octal sequence will not overflow
                result.append((char)Integer.parseInt(s.substring(j, j + 3), 8));
                i = j + 3;
              }
              else { // two octal digits
                result.append((char)Integer.parseInt(s.substring(j, j + 2), 8));
                i = j + 2;
              }
            }
            else { // one octal digit
              result.append((char)Integer.parseInt(s.substring(j, j + 1), 8));
              i = j + 1;
            }
          }
          else { // was not really an escape sequence after all
            result.append('\\').append(next);
            i = j + 1;
          }
      }
    }
    if (i < s.length()) {
      result.append(s.substring(i));
    }
    return result.toString();

  }

  public static String externalizeFunctionName(FunMeta function, boolean includeNewKeyword) {
    if (function == null) {
      return "";
    }
    return externalizeFunctionName(function, includeNewKeyword, true);
  }

  public static String externalizeFunctionName(FunMeta function, boolean includeNewKeyword, boolean includeClassname) {
    String funname;

    String clsname = null;
    if (function.getEnclosingType() != null) {
      TypeMeta cls = function.getEnclosingType();
      String altClsname = cls.getAltSimpleName();
      clsname = altClsname != null ? altClsname : cls.getSimpleName();
    }

    String classFunSep = ".";
    if (function.getSourceLanguage().isC())
      classFunSep = "::";

    if (clsname != null && function.isConstructor())
      return (includeNewKeyword ? "new " : "") + clsname;

    funname = function.getAltSimpleName();
    if (funname == null)
      funname = function.getSimpleName();

    if (funname != null && function.getSourceLanguage().isPython()) {
      if (funname.startsWith("~python~"))
        funname = funname.substring(8);
      if (funname.endsWith("~file~function"))
        funname = ("import_"+funname.substring(0, funname.length() - "~file~function".length()));
    }

    return (includeClassname && clsname != null ? clsname + classFunSep : "") + funname;
  }

  public static Namespace getNamespaceForVar(IRVarDecl var) {
    final Language lang = var.getCompilationUnit().getSourceLanguage();
    final SKYFile inFile = var.getCompilationUnit().getSourceFile();
    Namespace.Scope scope = null;

    if ((lang.isCobol() && !var.checkModifiers(IRModifiers.EXTERN)) || (lang.isAbap() && var.isStatic()))
      scope = new Namespace.FileScope(inFile);

    // handle static fields in C
    else if (lang.isC() && var.checkModifiers(IRModifiers.STATIC)) {
      String ns = var.getDeclaredNamespace(); // null means C file scoping
      if (ns == null)
        scope = new Namespace.FileScope(inFile);
      else
        scope = new Namespace.LocalScope(inFile, ns);
    } else if (lang.isPython() || lang.isSwift()) {
      String ns = var.getNamespaceName();
      if (ns != null)
        return Namespace.getNamespace(ns, lang, scope);
    }

    return Namespace.getNamespace("", lang, scope);
  }

  private static boolean skipC(String instance, IRNode context, IRDecl result, SymbolTable st) {
    boolean isC = context.getCompilationUnit().getSourceLanguage().isC();
    if (!isTempVarName(instance) &&
      !(result instanceof IRFieldDecl) &&
      isC && st instanceof IRBlock &&
      result.getSourceInfo().getLineStart() > context.getSourceInfo().getLineStart() &&
      (Util.eq(context.getSourceInfo().getFile(), result.getSourceInfo().getFile())))
      return true;
    return false;
  }

  public static IRDecl resolveStorage(String instance, IRNode context) {
    IRDecl result = null;
    // Resolve storage means find declaration of a variable given the context.  Return null if declaration not found
    final SymbolTable st;
    if (context instanceof SymbolTable) st = (SymbolTable)context;
    else st = context.getEnclosingTable();
    final Language lang = context.getLanguage();
    final boolean isJava = lang == Language.JAVA;
    final boolean isJsp = lang == Language.JSP;
    final SymbolTable firstTable = st;
    for (SymbolTable t = st; t != null; t = t.getEnclosingTable())
    {
      result = t.getStorageDecl(instance);
      if ((result != null)
        && (isTempVarName(instance)
          || result instanceof IRFieldDecl
          || !isJava || !(t instanceof IRBlock) || result.getSourceInfo().getLineStart() <= context.getSourceInfo().getLineStart())
        && (!isJsp || !"out".equals(instance) || t != firstTable || !(t instanceof IRBlock) || ((IRBlock)t).indexOf(result.getEnclosingStatement()) <= ((IRBlock)t).indexOf(context.getEnclosingStatement()))
        && !skipC(instance, context, result, t)
        )
      {
        break;
      }
    }
    if (result == null && lang.isC()) {
      // C: take the first declaration found in any enclosing table
      for (SymbolTable t = firstTable; t!=null; t=t.getEnclosingTable()) {
        result = t.getStorageDecl(instance);
        if (result != null) return result;
      }
    }
    return result;
  }

  public static IRLocation getUnderlyingLocation(IRExpression expr) {
    if (expr instanceof IRLocation) {
      return (IRLocation) expr;
    }
    return null;

  }

  public static boolean compareLocations(IRLocation a, IRLocation b) {
    if (a.isVarAccess() && b.isVarAccess()) {
      return a.getVarAccess().getResolvedDecl().equals(b.getVarAccess().getResolvedDecl());
    }
    if (a.isFieldAccess() && b.isFieldAccess()) {
      if (a.getFieldAccess().getFieldResolution().equals(b.getFieldAccess().getFieldResolution())) {
        return true;
      }
    }
    return false;
  }

  @ThreadSafe
  public static boolean isTempVarName(String name) {
    if (StringUtil.isEmpty(name))
      return false;
    else
      return name.startsWith("~t");
  }

  public static boolean isHiddenName(String name) {
    if (name.startsWith("~") || isTempVarName(name) || name.endsWith("~hidden"))
      return true;
    return false;
  }

  public static boolean isWriteAccess(IRLocation location) {
    IRNode jr = location;
    for (IRNode prnt = location.getParent(); prnt != null; prnt = prnt.getParent()) {
      if ( (prnt instanceof  IROpExp) || (prnt instanceof IRDereference))  {

        /* handle odd aliasing/array access/pointer dereferences in C++ */
        if (prnt instanceof IRDereference) {
          Type prntType = location.getTypeAsWritten(true);
          if (!(prntType instanceof Type.Array) && !(prntType instanceof Type.Pointer))
            return false;
        }
        /* end handle odd aliasing/array access/pointer dereferences in C++ */

        jr = prnt;
        continue;
      }
      else if (prnt instanceof IRAssignmentStmt && ((IRAssignmentStmt) prnt).getLhs() == jr) {
        return true;
      }
      return false;
    }
    return false;
  }

  public static String addEscapes(String s) {
    return addEscapes(s, false);
  }

  public static String addEscapes(String s, boolean singleQuote) {
    StringBuffer sb = null;
    for (int i = 0; i < s.length(); i++) {
      final char c = s.charAt(i);
      String stringToAppend = null;
      switch (c) {
        case '\b' : stringToAppend = "\\b"; break;
        case '\t' : stringToAppend = "\\t"; break;
        case '\n' : stringToAppend = "\\n"; break;
        case '\f' : stringToAppend = "\\f"; break;
        case '\r' : stringToAppend = "\\r"; break;
        case '"'  : stringToAppend = "\\\""; break;
        case '\'' : if (!singleQuote) { if (sb != null) sb.append(c); continue; } stringToAppend = "\\'"; break;
        case '\\' : stringToAppend = "\\\\"; break;
        default:
          if (c < ' ' || c > '~') {
            String tmp = "0000"+Integer.toString(c, 16);
            stringToAppend = "\\u"+tmp.substring(tmp.length()-4,tmp.length());
            break;
          } else {
            if (sb != null) sb.append(c);
            continue;
          }
      }
      if (sb == null) {
        sb = new StringBuffer();
        if (i > 0) sb.append(s.substring(0, i));
      }
      sb.append(stringToAppend);
    }
    if (sb != null)
      return sb.toString();
    else
      return s;
  }

  public static boolean isRuntimeConstant(IRLocation location) {
    if (location instanceof IRVarAccess) {
      final IRVarAccess va = (IRVarAccess)location;
      final IRVarDecl vd = va.getResolvedDecl();
      return vd.isRuntimeConstant();
    } else if (location.isFieldAccess()) {
      final FieldMeta fm = ((IRFieldAccess)location).getFieldResolution();
      return fm.isRuntimeConstant();
    } else {
      return false;
    }
  }

  public static List<IRBlock> getAssociatedCatchBlocks(IRBlock tryBlock) {
    if (!tryBlock.isTryBlock()) {
      throw new IllegalArgumentException();
    }

    List<IRBlock> catchBlocks = new ArrayList<IRBlock>();
    IRBlock parent = (IRBlock)tryBlock.getParent();
    List<IRStatement> stmts = parent.getStatements();
    int i = 0;
    while(i < stmts.size() && stmts.get(i) != tryBlock) { i++; }

    for (i = i + 1; i < stmts.size(); i++) {
      IRStatement next = stmts.get(i);
      if (!(next instanceof IRBlock) || !((IRBlock)next).isCatchBlock()) {
        break;
      }

      catchBlocks.add((IRBlock)next);
    }

    return catchBlocks;
  }

  public static IRBlock getAssociatedFinallyBlock(IRBlock tryBlock) {
    if (!tryBlock.isTryBlock()) {
      throw new IllegalArgumentException();
    }

    IRBlock parent = (IRBlock)tryBlock.getParent();
    List<IRStatement> stmts = parent.getStatements();
    int i = 0;
    IRStatement next = null;
    while(i < stmts.size() && stmts.get(i) != tryBlock) { i++; }

    // Skip over any catch blocks after the try block...
    do {
      i++;
    } while (i < stmts.size() && (next = stmts.get(i)) instanceof IRBlock && ((IRBlock)next).isCatchBlock());

    if (i < stmts.size()) next = stmts.get(i);

    if (i < stmts.size() && next instanceof IRBlock && ((IRBlock)next).isFinallyBlock()) {
      return (IRBlock)next;
    } else {
      return null; // no finally block
    }
  }

  private static void appendTypeSymbol(Type arg, StringBuffer result) {
    if (arg instanceof Type.Primitive) {
      PrimitiveType pt = ((Type.Primitive)arg).getDef();
      switch(pt) {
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
        case FLOAT128:
          result.append('F');
          break;

        case VOID:
          result.append('V');
          break;

        default:
          assert false : pt.name();
      }
    }
    else if (arg instanceof Type.Defined) {
      result.append('L').append(((Type.Defined)arg).getDef().getCanonicalName().replace('.', '/')).append(';');
    }
    else if (arg instanceof Type.Pointer) {
      // pointers are described by their target type
      appendTypeSymbol(((Type.Pointer)arg).getTarget(), result);
    }
    else if (arg instanceof Type.Array) {
      result.append('[');
      appendTypeSymbol(((Type.Array)arg).getElement(), result);
    }
    else
      assert false : arg.getClass().getName();

  }

  public static String getJavaSignatureString(FunMeta function) {
    assert function.getSourceLanguage().isJava();
    StringBuffer result = new StringBuffer();

    String name;
    if (function.isInitializer())
      name = "<clinit>";
    else if (function.isConstructor())
      name = "<init>";
    else
      name = function.getSimpleName();
    result.append(name);

    result.append('(');
    Type returnValue = function.getReturnType();
    Type[] args = function.getParameterTypes();
    int startArg = 0;
    if (function.hasImplicitThisArg())
      ++startArg;

    for (int i = startArg; i < args.length; ++i)
      appendTypeSymbol(args[i], result);

    result.append(")");
    if (returnValue != null)
      appendTypeSymbol(returnValue, result);

    return result.toString();
  }

  public static boolean isInFinallyBlock(IRExpression expr) {
    for (IRBlock b = expr.getEnclosingBlock(); b != null; b = b.getEnclosingBlock()) {
      if (b.isFinallyBlock() || b.isInlineFinallyBlock()) {
        return true;
      }
    }
    return false;
  }

  public static boolean isInAutoToStringCallIfElse(IRExpression expr) {
    for (IRNode n = expr.getParent(); n != null; n = n.getParent()) {
      if (n instanceof IRIfThenElse) {
        IRIfThenElse ifThenElse = (IRIfThenElse)n;
        String label = ifThenElse.getLabel();
        if ("__toString____L__~tool~generated~".equals(label)) {
          return true;
        }
      }
    }
    return false;
  }

  public static boolean isInstanceOf(FunMeta fm) {
    if (fm == null)
      return false;
    if (fm.getUniqueName() != null && fm.getUniqueName().equals("__instanceof")) {
     return true;
    }
    return false;
  }

  /**
   * In Java, the toString() method is implicitly called for all instances of Objects.
   *
   * For example:
   *
   * (1) "" + obj;  ==> "" + obj.toString();
   *
   * returns if the given location is a use of a toString method implicitly performed for the object.
   */
  public static boolean isImplicitObjectToStringConversion(IRLocation loc) {
    if (loc.getLanguage().isJava()) {
      Type meType = loc.getTypeAsWritten();
      if (!(meType instanceof Type.Pointer))
        return false;

      if (!(loc.getParent() instanceof IROpExp))
        return false;

      IROpExp top = (IROpExp) Util.cast(loc.getParent());

      for (;top.getParent() instanceof IROpExp; top = (IROpExp) Util.cast(top.getParent())) {
        continue;
      }

      Type expType = top.getTypeAsWritten();
      if (Util.eq(Language.JAVA.canonicalStringType(), expType))
        return true;
      return false;
    }
    return false;
  }

  public static IRVarAccess getBaseVar(IRExpression loc) {
    if (!(loc instanceof IRLocation)) {
      return null;
    } else {
      if (loc instanceof IRArrayAccess) {
        return getBaseVar(((IRArrayAccess)loc).getBase());
      } else if (loc instanceof IRDereference) {
        return getBaseVar(((IRDereference)loc).getBase());
      } else if (loc instanceof IRFieldAccess) {
        return getBaseVar(((IRFieldAccess)loc).getInstance());
      } else if (loc instanceof IRVarAccess) {
        return (IRVarAccess)loc;
      }
    }
    return null;
  }

  public static boolean canConvert(Type from, Type to) {
    if (from == null || to == null)
      return false;

    if (from instanceof Type.Unknown || to instanceof Type.Unknown)
      return false;

    if (from.equals(to))
      return true;

    if (to instanceof Type.Any)
      return true;

    if (from instanceof Type.Pointer && to instanceof Type.Pointer)
      return canConvert(((Type.Pointer)from).getTarget(), ((Type.Pointer)to).getTarget());

    if ((from instanceof Type.Array) && (to instanceof Type.Array))
      return canConvert(((Type.Array)from).getElement(), ((Type.Array) to).getElement());

    if (from instanceof Type.Typedef)
      return canConvert(((Type.Typedef) from).getTarget(), to);

    if (to instanceof Type.Typedef)
      return canConvert(from, ((Type.Typedef)to).getTarget());

    if ((from instanceof Type.Defined) && (to instanceof Type.Defined)) {
      TypeMeta fromClass = from.getClassSymbol();
      TypeMeta toClass = to.getClassSymbol();

      if (fromClass.equals(toClass) || isSubClass(fromClass, toClass))
        return true;
    }
    return false;
  }

  public static boolean isSubClass(TypeMeta from, TypeMeta to) {
    for (TypeMeta cs : from.getSuperClasses()) {
      if (cs != null) {
        if (cs.equals(to) || isSubClass(cs, to))
          return true;
      }
    }
    return false;
  }

  public static boolean adjustJumpsToCatchBlocks(IRBlock block) {
    final Map<IRStatement, IRStatement> insertions = new HashMap<>();

    new IRVisitorAdapter<Void, Void>() {
      // The catch handlers of each enclosing try block. The Map maps from the caught type to the block
      // for the catch handler
      private final Stack<Map<Type, IRBlock>> catchTypeStack = new Stack<Map<Type, IRBlock>>();
      private Stack<IRBlock> tryBlockStack = new Stack<IRBlock>();
      private Set<IRBlock> jumpGeneratedFor = new HashSet<IRBlock>();

      long count = 0;

      @Override
      public Void visit(IRBlock block, Void data) {
        if (!block.isTryBlock())
            return super.visit(block, data);

        Map<Type, IRBlock> map = new HashMap<Type, IRBlock>();
        for (int index = 1; index < block.getChildCount(); index++) {
            IRNode child = block.getChild(index);
            IRBlock tmp;
            if (child instanceof IRBlock && (tmp = (IRBlock) child).isCatchBlock()) {
                map.put(tmp.getCatchType(), tmp);
            }
        }

        catchTypeStack.push(map);
        tryBlockStack.push(block);
        try {
            return super.visit(block, data);
        } finally {
            tryBlockStack.pop();
            catchTypeStack.pop();
        }
      }

      @Override
      public Void visit(IRFunCall fc, Void data) {
        FunMeta fm = fc.getPrimaryFunResolution();
        if (fm == null || fm instanceof UnknownFunMeta) {
            return super.visit(fc, null);
        }

        IRBlock containingTry = tryBlockStack.empty() ? null : tryBlockStack.peek();

        Type[] exceptions = fm.getExceptions();
        if (exceptions != null) {
            outer: for (int s = catchTypeStack.size() - 1; s >= 0; s--) {
                Map<Type, IRBlock> map = catchTypeStack.get(s);
                for (Type exception : exceptions) {
                    for (Type t : map.keySet()) {
                        if (Tools.canConvert(exception, t)) {
                            generateJumpToCatch(fc, map.get(t), true);
                            jumpGeneratedFor.add(containingTry);
                            break outer;
                        }
                    }
                }
            }
        }

        if (containingTry != null && !jumpGeneratedFor.contains(containingTry)) {
            // If we haven't generated a jump yet for this try block but are inside one,
            // then pick one of the catch blocks and just make the jump to it.
            Map<Type, IRBlock> map = catchTypeStack.peek();
            Map.Entry<Type,IRBlock> ent = map.entrySet().iterator().next();
            generateJumpToCatch(fc, ent.getValue(), true);
            jumpGeneratedFor.add(containingTry);
        }
        return super.visit(fc, null);
      }

      @Override
      public Void visit(IRThrowStmt throwStmt, Void data) {
        if (throwStmt.getThrown() == null) return null;
        Type exception = throwStmt.getTypeOfThrow();
        if (exception != null) {
            for (int s = catchTypeStack.size() - 1; s >= 0; s--) {
                Map<Type, IRBlock> map = catchTypeStack.get(s);
                for (Type t : map.keySet()) {
                    if (Tools.canConvert(exception, t)) {
                        generateJumpToCatch(throwStmt, map.get(t), false);
                        return null;
                    }
                }
            }
        }

        return null;
      }

      private void generateJumpToCatch(IRNode at, IRBlock catchBlock, boolean forCall) {
          MessageManager.log("** adding catch jump to: " + catchBlock.getLabel() + " for: " + at);

          if (forCall) {
              IRCompilationUnit cu = at.getCompilationUnit();
              IRVarDecl vd = (IRVarDecl) Util.cast(cu.getStorageDecl("~t~cplusplus~exception"));
              IRVarAccess va = new IRVarAccess(vd);
              IRLiteralExp val = IRLiteralExp.create(at, count++);

              IRBinaryOpExp cmp = new IRBinaryOpExp(at, IROperators.EQUAL);
              cmp.setLhs(va);
              cmp.setRhs(val);

              IRGoto jump = new IRGoto(at);
              jump.setTargetLabel(catchBlock.getLabel());
              IRBlock ifBody = new IRBlock(at);
              ifBody.addChild(jump);

              IRIfThen ifElse = new IRIfThen(at);
              ifElse.setPredicate(cmp);
              ifElse.setIfBody(ifBody);
              ifElse.setParent(at.getEnclosingBlock());
              assert ifElse.isThrowIf();

              insertions.put(at.getEnclosingStatement(), ifElse);
          } else {
              IRGoto jump = new IRGoto(at);
              jump.setTargetLabel(catchBlock.getLabel());
              insertions.put(at.getEnclosingStatement(), jump);
          }
      }
    }.visit(block, null);

    for (IRStatement at : insertions.keySet()) {
      IRBlock parent = at.getEnclosingBlock();

      if (at instanceof IRReturnStmt) {
        parent.insertChild(insertions.get(at), parent.indexOf(at));
      } else {
        parent.insertChild(insertions.get(at), parent.indexOf(at)+1);
      }
    }

    return !insertions.isEmpty();
  }

  public static TypeMeta getTypeSymbolSafely(String fullyQualifiedTypeName) {
    TypeMeta result;
    try {
      result = NameTable.getBACKEND().getType(fullyQualifiedTypeName, Language.CSHARP);
    } catch (Exception t) {
      MessageManager.log("Could not resolve type: "+fullyQualifiedTypeName, t);
      result = UnknownTypeMeta.getUnknownType();
    }
    return result;
  }

  public static FunMeta getFunctionSafely(TypeMeta enclosingClass, String uniqNameOfFunc) {
    try {
      FList<FunMeta> functions = NameTable.getBACKEND().getFunctions(enclosingClass.getSourceLanguage(), uniqNameOfFunc);
      if (!functions.isEmpty())
        return functions.get(0);
      return new UnknownFunMeta("UNKNOWN", Language.CSHARP);
    } catch (Exception t) {
      return new UnknownFunMeta("UNKNOWN", Language.CSHARP);
    }
  }
  
  public static Collection<TypeMeta> getTypesByLanguage(Language lang) {
    Collection<TypeMeta> allTypes;
    Collection<TypeMeta> desiredTypes = new HashSet<TypeMeta>();    

    if (NameTable.getBACKEND() == null) {
        MessageManager.log("No back-end name-table yet.");
    }

    try {
        allTypes = NameTable.getBACKEND().getAllTypes();
        for (TypeMeta typeSymbol : allTypes) {
            if (typeSymbol.getSourceLanguage() == lang) {
                desiredTypes.add(typeSymbol);
            }
        }
    } catch (Exception t) {
        MessageManager.log("Error while filtering the name table.", t);
    }

    return desiredTypes;
  }



  /** Adds <code>value</code> to the set stored under <code>key</code>, creating the set if needed.
   *
   */
  public static <T, U> void mapAdd(Map<T, Set<U>> map, T key, U value)
  {
    if (map == null) return;

    Set<U> valueSet = map.get(key);
    if (valueSet == null) {
        valueSet = new HashSet<U>();
        map.put(key, valueSet);
    }
    valueSet.add(value);
  }

  /** Attempts to resolve <code>callStmt</code> to the function with the specified unique name. Returns the resolved FunMeta if successful, or <code>null</code> otherwise. */
  public static FunMeta resolveTo(IRCallStmt callStmt, String uniqueName) {
    if (callStmt != null) {
        IRFunCall call = callStmt.getCall();
        if (call != null) {
            return resolveTo(call, uniqueName);
        }
    }
    return null;
  }

  /** Attempts to resolve <code>call</code> to the function with the specified unique name. Returns the resolved FunMeta if successful, or <code>null</code> otherwise. */
  public static FunMeta resolveTo(IRFunCall call, String uniqueName) {
    if (call != null) {
      FunMeta target = call.getPrimaryFunResolution();
      if (target != null) {
        String targetUniqueName = target.getUniqueName();
        if (targetUniqueName != null && targetUniqueName.equals(uniqueName)) {
            return target;
        }
      }
    }
    return null;
  }

  /** Finds all call sites to functions with names matching <code>uniqueName</code> in <code>node</code>. */
  public static Set<IRFunCall> findCallsTo(IRFunDecl node, final String uniqueName) {
    final Set<IRFunCall> calls = new HashSet<IRFunCall>();
    IRVisitorAdapter<Void, Void> finder = new IRVisitorAdapter<Void, Void>() {
        @Override
        public Void visit(IRFunCall funCall, Void data) {
            try {
                FunMeta target = Tools.resolveTo(funCall, uniqueName);
                if (target != null) {
                    calls.add(funCall);
                }
            } catch (Exception e) {
            }
            return null;
        }
    };
    finder.visit(node, null);
    return calls;
  }

  public static String findStringValue(IRLocation access) {
    if (access instanceof IRVarAccess && ((IRVarAccess)access).isTempVar()) {
        ConstantValue constant = ConstantValueResolver.getSingleValue(access);
        if (constant instanceof StringConstant) {
            return ((StringConstant)constant).getValue();
        }
    }

    if (access instanceof IRStaticFieldAccess) {
        IRStaticFieldAccess fa = Util.cast(access);
        FieldMeta fm = fa.getFieldResolution();
        StorageMeta sm = fm.getStorageMeta();
        if (sm instanceof StaticFieldMeta) {
            ConstantValue cv = sm.getConstantValue();
            if (cv instanceof StringConstant) {
                return ((StringConstant)cv).getValue();
            }
        }
    }

    return null;
  }
}
