/*
 * Gives static helpers that structural matching subclasses use to read names, annotations,
 * constants, call arguments, parameters and taint slots from the IR and metadata. Most helpers
 * return null or false on null input. Type and annotation checks compare unique names, either
 * exactly or by a regular expression that must match the whole name. The call-chain helpers run a
 * breadth-first search over callers or callees. Argument helpers resolve temporary variables to
 * the expression assigned to them, and parameter helpers skip hidden leading parameters by asking
 * Parameter where positional argument 0 sits.
 */
package cn.com.solbevel.java.structural;

import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.java.taint.Slot;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.StringConstant;
import cn.com.solbevel.scan.ir.nodes.IRArrayAccess;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.nodes.IRWhileStmt;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.annotations.Annotation;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.model.ParameterLocation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 结构化匹配的公共基类，提供按类型、注解、调用参数、调用链查找的工具方法。
 * 类型与注解都按 TypeMeta 的 unique name（带命名空间）比较。
 */
public abstract class StructuralCommon {

    /**
     * Unique name checked against annotation types in the two deprecation checks.
     */
    private static final String DEPRECATED = "java.lang.Deprecated";

    /**
     * 调用链查找时对方法的判断
     */
    public interface FunMetaMatcher {
        boolean matchFunMeta(FunMeta funMeta);
    }

    // ---------------------------------------- 类型 ----------------------------------------

    public static String getTypeMetaName(TypeMeta typeMeta) {
        if (typeMeta == null) {
            return null;
        }
        return typeMeta.getUniqueName();
    }

    /**
     * 已定义类型取 unique name，其他类型取 toString()
     */
    public static String getTypeName(Type type) {
        if (type == null) {
            return null;
        }
        // Naming goes by getBase(), so two types with the same base get the same name.
        Type base = type.getBase();
        if (base instanceof Type.Defined) {
            return getTypeMetaName(((Type.Defined) base).getDef());
        }
        return base.toString();
    }

    /**
     * simple 为 true 时已定义类型取不带命名空间的简单名称
     */
    public static String getTypeName(Type type, boolean simple) {
        // When simple is false or the type has no TypeMeta, this falls back to the full name from
        // getTypeName(type).
        TypeMeta typeMeta = simple ? getTypeMeta(type) : null;
        return typeMeta != null ? typeMeta.getSimpleName() : getTypeName(type);
    }

    public static TypeMeta getTypeMeta(Type type) {
        return type == null ? null : type.getTypeMeta();
    }

    public static TypeMeta getFieldTypeMeta(FieldMeta fieldMeta) {
        return fieldMeta == null ? null : getTypeMeta(fieldMeta.getType());
    }

    public static TypeMeta getTypeMetaByIRFunDecl(IRFunDecl funDecl) {
        FunMeta funMeta = funDecl == null ? null : funDecl.getMetaData();
        return funMeta == null ? null : funMeta.getEnclosingType();
    }

    /**
     * 类型本身或其任一父类型的名称等于 name
     */
    public static boolean superTypeMetasContains(TypeMeta typeMeta, String name) {
        if (typeMeta == null) {
            return false;
        }
        for (TypeMeta aSuper : typeMeta.getAllSupers()) {
            // name is the receiver of equals, so it must not be null; supers without a unique name
            // never match.
            if (name.equals(aSuper.getUniqueName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 类型本身或其任一父类型的名称整体匹配 pattern
     */
    public static boolean superTypeMetasMatches(TypeMeta typeMeta, Pattern pattern) {
        if (typeMeta == null) {
            return false;
        }
        for (TypeMeta aSuper : typeMeta.getAllSupers()) {
            String name = aSuper.getUniqueName();
            // Supers without a unique name are skipped instead of being matched.
            if (name != null && pattern.matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 外层类型（不含自身）带有 Deprecated 注解
     */
    public static boolean enclosingTypeIsDeprecated(TypeMeta typeMeta) {
        // Starts from the immediately enclosing type and walks outward, so an annotation on the
        // type itself is not seen here.
        for (TypeMeta outer = typeMeta == null ? null : typeMeta.getEnclosingType(); outer != null;
                outer = outer.getEnclosingType()) {
            if (typeMetaAnnotationsContains(outer, DEPRECATED)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 父类型（不含自身）带有 Deprecated 注解
     */
    public static boolean superTypeIsDeprecated(TypeMeta typeMeta) {
        if (typeMeta == null) {
            return false;
        }
        for (TypeMeta aSuper : typeMeta.getAllSupers()) {
            // The identity check keeps the type's own annotation from counting, since only supers
            // are asked about.
            if (aSuper != typeMeta && typeMetaAnnotationsContains(aSuper, DEPRECATED)) {
                return true;
            }
        }
        return false;
    }

    public static boolean parameterTypesContains(Collection<Type> types, String name) {
        for (Type type : types) {
            // getTypeName may give null, and name.equals(null) is false, so such types never
            // match.
            if (name.equals(getTypeName(type))) {
                return true;
            }
        }
        return false;
    }

    public static boolean exceptionTypesContains(Type[] types, String name) {
        // A null array counts as containing nothing.
        return types != null && parameterTypesContains(java.util.Arrays.asList(types), name);
    }

    // ---------------------------------------- 注解 ----------------------------------------

    public static boolean annotationsContains(Collection<? extends Annotation> annotations, String name) {
        // Quoting turns the name into a literal, so the whole-string match behaves as exact
        // equality; a new Pattern is compiled on every call.
        return annotationsMatches(annotations, Pattern.compile(Pattern.quote(name)));
    }

    /**
     * 任一注解类型的名称整体匹配 pattern
     */
    public static boolean annotationsMatches(Collection<? extends Annotation> annotations, Pattern pattern) {
        if (annotations == null) {
            return false;
        }
        for (Annotation annotation : annotations) {
            Type type = annotation.getAnnotationType();
            // The annotation is named through its type's class symbol; annotations with no type or
            // no name are skipped.
            String name = type == null ? null : getTypeMetaName(type.getClassSymbol());
            if (name != null && pattern.matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }

    public static boolean typeMetaAnnotationsContains(TypeMeta typeMeta, String name) {
        return typeMeta != null && annotationsContains(typeMeta.getAnnotations(), name);
    }

    public static boolean typeMetaAnnotationsMatches(TypeMeta typeMeta, Pattern pattern) {
        return typeMeta != null && annotationsMatches(typeMeta.getAnnotations(), pattern);
    }

    public static boolean funMetaAnnotationsContains(FunMeta funMeta, String name) {
        return funMeta != null && annotationsContains(funMeta.getAnnotations(), name);
    }

    public static boolean funMetaAnnotationsMatches(FunMeta funMeta, Pattern pattern) {
        return funMeta != null && annotationsMatches(funMeta.getAnnotations(), pattern);
    }

    public static boolean fieldMetaAnnotationsContains(FieldMeta fieldMeta, String name) {
        return fieldMeta != null && annotationsContains(fieldMeta.getAnnotations(), name);
    }

    public static boolean fieldMetaAnnotationsMatches(FieldMeta fieldMeta, Pattern pattern) {
        return fieldMeta != null && annotationsMatches(fieldMeta.getAnnotations(), pattern);
    }

    public static boolean varDeclAnnotationsContains(IRVarDecl varDecl, String name) {
        return varDecl != null && annotationsContains(varDecl.getAnnotations(), name);
    }

    // ---------------------------------------- 常量 ----------------------------------------

    /**
     * 字符串常量与 value 完全相同
     */
    public static boolean constantValueEquals(ConstantValue constantValue, String value) {
        // Any constant that is not a StringConstant gives false.
        return constantValue instanceof StringConstant && ((StringConstant) constantValue).getValue().equals(value);
    }

    /**
     * 字符串常量整体匹配 pattern
     */
    public static Boolean constantValueMatches(ConstantValue constantValue, Pattern pattern) {
        // Uses matches(), so the pattern must cover the whole string: "ab" matches a.* but not b.
        return constantValue instanceof StringConstant
                && pattern.matcher(((StringConstant) constantValue).getValue()).matches();
    }

    /**
     * 表达式可能取到的常量值，无法求出的值不在其中
     */
    public static List<ConstantValue> partialConstantValues(IRExpression expression) {
        // Copied into a new list, so callers may change it without touching the collection the
        // expression returned.
        return new ArrayList<>(expression.getConstantValues(false));
    }

    /**
     * 数组访问的各级下标都是常量
     */
    public static boolean isAllConstantIndexInArray(IRArrayAccess arrayAccess) {
        IRLocation location = arrayAccess;
        // Walks from the outermost access inward through getBase(): for a[1][2] both 2 and 1 are
        // checked, while a[1][i] fails at i.
        while (location instanceof IRArrayAccess) {
            IRArrayAccess access = (IRArrayAccess) location;
            // A missing index counts as non-constant.
            if (access.getIndex() == null || access.getIndex().getConstantValue() == null) {
                return false;
            }
            location = access.getBase();
        }
        return true;
    }

    // ---------------------------------------- 调用与参数 ----------------------------------------

    /**
     * 临时变量换成给它赋值的表达式
     */
    private static IRExpression realExpression(IRLocation location) {
        // Only temp-named variables are resolved, and only when Tools yields a single-use
        // expression; otherwise the location itself is returned.
        if (location instanceof IRVarAccess && Tools.isTempVarName(((IRVarAccess) location).getName())) {
            IRExpression expression = Tools.getSingleUseTempExpression((IRVarAccess) location);
            if (expression != null) {
                return expression;
            }
        }
        return location;
    }

    private static IRNodeAndTemp nodeAndTemp(IRLocation location) {
        if (location == null) {
            return null;
        }
        IRExpression expression = realExpression(location);
        // Keeps both the resolved expression and the original variable access, which is null when
        // the location is not a variable access, so taint code can still refer to the temp.
        return new IRNodeAndTemp(expression, location instanceof IRVarAccess ? (IRVarAccess) location : null);
    }

    /**
     * 调用的显式实参（不含 this）
     */
    private static List<IRLocation> explicitArguments(IRFunCall funCall) {
        // Copied so that removing this never changes the call's own list; remove(Object) drops
        // only the first element equal to the this argument.
        List<IRLocation> args = new ArrayList<>(funCall.getArglist());
        IRLocation thisArg = Parameter.getArgumentThis(funCall);
        if (thisArg != null) {
            args.remove(thisArg);
        }
        return args;
    }

    /**
     * 调用的显式实参，临时变量换成它的赋值表达式
     */
    public static List<IRExpression> getRealArglist(IRFunCall funCall) {
        List<IRExpression> result = new ArrayList<>();
        for (IRLocation arg : explicitArguments(funCall)) {
            result.add(realExpression(arg));
        }
        return result;
    }

    /**
     * 调用的 this 实参，临时变量换成它的赋值表达式；没有 this 时为 null
     */
    public static IRExpression getFunCallInstance(IRFunCall funCall) {
        IRLocation thisArg = Parameter.getArgumentThis(funCall);
        return thisArg == null ? null : realExpression(thisArg);
    }

    public static List<IRNodeAndTemp> getTaintRealArglist(IRFunCall funCall) {
        List<IRNodeAndTemp> result = new ArrayList<>();
        for (IRLocation arg : explicitArguments(funCall)) {
            result.add(nodeAndTemp(arg));
        }
        return result;
    }

    public static IRNodeAndTemp getTaintFunCallInstance(IRFunCall funCall) {
        // nodeAndTemp turns a missing this argument into null.
        return nodeAndTemp(Parameter.getArgumentThis(funCall));
    }

    /**
     * 去掉隐含参数（this 等）之前的形参类型
     */
    public static List<Type> getParameterTypes(FunMeta funMeta) {
        Type[] parameterTypes = funMeta.getParameterTypes();
        // If positional argument 0 does not exist, first equals the length and the list is empty,
        // and a negative first is stopped by the i > -1 test; for example three raw types with
        // first = 1 give types 1 and 2.
        int first = firstRealParameter(funMeta, parameterTypes.length);
        List<Type> result = new ArrayList<>();
        for (int i = first; i > -1 && i < parameterTypes.length; i++) {
            result.add(parameterTypes[i]);
        }
        return result;
    }

    /**
     * 方法声明中的显式形参；没有声明时（库函数）为签名的形参类型，名为 p0, p1, ...
     */
    public static List<IRVarDecl> getRealParams(FunMeta funMeta) {
        IRFunDecl funDecl = funMeta.getDecl();
        List<IRVarDecl> params = new ArrayList<>();
        if (funDecl != null) {
            // Declared parameters are taken as the declaration lists them, so hidden ones are
            // sliced off below just as for library methods.
            params = funDecl.getParamList();
        } else {
            Type[] types = funMeta.getParameterTypes();
            for (int i = 0; i < types.length; i++) {
                // Names follow raw positions, so after slicing with first = 1 the names start at
                // p1, not p0.
                params.add(new IRVarDecl(funMeta.getSourceLocation(), "p" + i, new IRType(funMeta.getSourceLocation(), types[i])));
            }
        }
        int first = firstRealParameter(funMeta, params.size());
        // An out-of-range first gives an empty list, and copying the sublist keeps callers from
        // writing through to the declaration's own list.
        return first < 0 || first >= params.size() ? new ArrayList<IRVarDecl>()
                : new ArrayList<>(params.subList(first, params.size()));
    }

    private static int firstRealParameter(FunMeta funMeta, int count) {
        try {
            // The raw index of positional argument 0 is where explicit parameters start; when
            // there is none, returning count makes callers produce an empty list.
            return Parameter.getRawIndex(funMeta, Parameter.getPositional(0));
        } catch (Parameter.NoSuchArgumentException e) {
            return count;
        }
    }

    public static IRWhileStmt getNSTWhileStmt(IRNode node) {
        // Starts at the parent, so a while statement passed in is never returned for itself; null
        // when no ancestor is a while statement.
        for (IRNode parent = node == null ? null : node.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof IRWhileStmt) {
                return (IRWhileStmt) parent;
            }
        }
        return null;
    }

    /**
     * 块中来自源码的语句，不含声明
     */
    public static List<IRNode> getRealChildNodeList(IRBlock block) {
        List<IRNode> result = new ArrayList<>();
        for (IRStatement statement : block.getStatements()) {
            // Only the block's direct statements are looked at; nested blocks are not entered.
            if (!(statement instanceof IRDeclStatement) && statement.isSourceInfoReal()) {
                result.add(statement);
            }
        }
        return result;
    }

    public static AccessPath getFieldAccessAccessPath(String fieldName) {
        // A one-step field access path tagged with SkyCSharpProject.LANGUAGE.
        return AccessPath.create(new AccessPath.FieldAccess(fieldName, SkyCSharpProject.LANGUAGE));
    }

    // ---------------------------------------- 调用链 ----------------------------------------

    /**
     * 从 funMeta 出发（含自身）沿被调用方法能到达一个满足 matcher 的方法
     */
    public static boolean reaches(FunMeta funMeta, FunMetaMatcher matcher) {
        return search(funMeta, matcher, true);
    }

    /**
     * 从 funMeta 出发（含自身）沿调用者能到达一个满足 matcher 的方法
     */
    public static boolean reachedBy(FunMeta funMeta, FunMetaMatcher matcher) {
        return search(funMeta, matcher, false);
    }

    private static boolean search(FunMeta start, FunMetaMatcher matcher, boolean callees) {
        // A method is marked seen when it is queued, not when it is polled, so each one is queued
        // at most once and recursion or cycles in the call graph still end.
        Set<FunMeta> seen = new HashSet<>();
        Deque<FunMeta> work = new ArrayDeque<>();
        work.add(start);
        seen.add(start);
        while (!work.isEmpty()) {
            FunMeta funMeta = work.poll();
            // The start method is tested too, so a matching start gives true without following any
            // call.
            if (matcher.matchFunMeta(funMeta)) {
                return true;
            }
            for (FunMeta next : callees ? funMeta.getCallees() : funMeta.getCallers()) {
                if (seen.add(next)) {
                    work.add(next);
                }
            }
        }
        return false;
    }

    // ---------------------------------------- 污点位置 ----------------------------------------

    /**
     * 方法的显式形参位置
     */
    public static List<Slot> getParameterSlots(FunMeta funMeta) {
        List<Slot> slots = new ArrayList<>();
        // The count follows getParameterTypes, so hidden leading parameters get no slot and
        // positional indices start at 0.
        int count = getParameterTypes(funMeta).size();
        for (int i = 0; i < count; i++) {
            slots.add(new Slot(Parameter.getPositional(i)));
        }
        return slots;
    }

    /**
     * 无返回值时为 null
     */
    public static Slot getReturnSlot(FunMeta funMeta) {
        Type returnType = funMeta.getReturnType();
        // A null return type is treated like void.
        if (returnType == null || Type.VOID.equals(returnType)) {
            return null;
        }
        return new Slot(Parameter.RETURN);
    }

    /**
     * 静态方法为 null
     */
    public static Slot getThisSlot(FunMeta funMeta) {
        return funMeta.isStatic() ? null : new Slot(Parameter.THIS);
    }

    public static ParameterLocation getParameterLocation(Slot slot) {
        return new ParameterLocation(slot.getParameter(), AccessPath.IDENTITY);
    }
}
