/*
 * Computes the set of constant values an IR expression can take inside one function, by walking
 * its SSA definition chains and folding literals, operators and recognised library calls into
 * ConstantValue objects. Static entry points pick the resolver attached to the expression's
 * enclosing function and read either the whole value set or a single value. Each resolved
 * definition becomes a ConstantTerminal or the shared unresolved node, and getValues turns nodes
 * back into value sets in which null stands for an unknown value. List operations named by list
 * rules are recorded by ConstantValueBuilder while the SSA is built, then replayed as list
 * additions, removals and element reads when their definitions are resolved. Interprocedural
 * parameter and return values come from the ConstantPropagator singleton when one exists.
 */
package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.rules.ListRule;
import cn.com.solbevel.java.rules.ListRule.ListOpSubRule;
import cn.com.solbevel.java.rules.ListRule.ListType;
import cn.com.solbevel.java.rules.ListRule.ReadSubRule;
import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.structural.StructuralCommon;
import cn.com.solbevel.java.util.ProjectUtil;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.scan.analyzer.dataflow.DefinitionResolver;
import cn.com.solbevel.scan.analyzer.util.Location;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;
import cn.com.solbevel.scan.analyzer.util.NstUseDefFinder;
import cn.com.solbevel.scan.analyzer.util.Ssi;
import cn.com.solbevel.scan.analyzer.util.SsiGen;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunIdentifier;
import cn.com.solbevel.scan.ir.nodes.IRIndexedAccess;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownFieldMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.collections.GMultiMap;
import cn.com.solbevel.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A class for looking up and listing constant values of references.
 */
public class ConstantValueResolver extends DefinitionResolver {
    /**
     * Upper bound on the definitions or values tracked for one expression; filter and toNodes
     * collapse anything larger, such as 513 candidate values, to the single unresolved node, which
     * also bounds the cross products built by the calc methods.
     */
    private static final int MAX_VALUES = 512;

    /**
     * Reads through the function's regular resolver with no extraction; the value comes back only
     * when exactly one fully known value reaches the expression, otherwise null.
     */
    public static ConstantValue getSingleValue(IRExpression expr) {
        return getSingleValue(false, expr);
    }

    public static ConstantValue getSingleValue(IRExpression expr, AccessPath extraction) {
        return getSingleValue(false, expr, extraction);
    }

    /**
     * Runs with complete set to false, so the result may contain null for unknown contributors and
     * may have enum constants expanded as getAllConstantValues describes.
     */
    public static Set<ConstantValue> getAllValues(IRExpression expr) {
        return getAllValues(false, expr);
    }

    public static Set<ConstantValue> getAllValues(IRExpression expr, boolean complete) {
        return getAllValues(false, expr, null, complete);
    }

    public static Set<ConstantValue> getAllValues(IRExpression expr, AccessPath extraction, boolean complete) {
        return getAllValues(false, expr, extraction, complete);
    }

    /**
     * The flag picks which resolver the enclosing function declaration supplies:
     * getIgnoreAcrossMethodValueCVR when true, getConstantValueResolver otherwise. Every public
     * static helper makes this same choice, and the overloads without the flag pass false.
     */
    public static ConstantValue getSingleValue(boolean ignoreAcrossMethodValue, IRExpression expr) {
        ConstantValueResolver cvr = ignoreAcrossMethodValue ? expr.getEnclosingFunDecl().getIgnoreAcrossMethodValueCVR()
                : expr.getEnclosingFunDecl().getConstantValueResolver();
        return cvr.getSingleConstantValue(expr);
    }

    public static ConstantValue getSingleValue(boolean ignoreAcrossMethodValue, IRExpression expr, AccessPath extraction) {
        ConstantValueResolver cvr = ignoreAcrossMethodValue ? expr.getEnclosingFunDecl().getIgnoreAcrossMethodValueCVR()
                : expr.getEnclosingFunDecl().getConstantValueResolver();
        return cvr.getSingleConstantValue(expr, extraction);
    }

    public static Set<ConstantValue> getAllValues(boolean ignoreAcrossMethodValue, IRExpression expr) {
        ConstantValueResolver cvr = ignoreAcrossMethodValue ? expr.getEnclosingFunDecl().getIgnoreAcrossMethodValueCVR()
                : expr.getEnclosingFunDecl().getConstantValueResolver();
        return cvr.getAllConstantValues(expr);
    }

    public static Set<ConstantValue> getAllValues(boolean ignoreAcrossMethodValue, IRExpression expr, boolean complete) {
        ConstantValueResolver cvr = ignoreAcrossMethodValue ? expr.getEnclosingFunDecl().getIgnoreAcrossMethodValueCVR()
                : expr.getEnclosingFunDecl().getConstantValueResolver();
        // Passes a null extraction, so the expression's own values are read rather than a
        // component selected by an access path.
        return cvr.getAllConstantValues(expr, null, complete);
    }

    public static Set<ConstantValue> getAllValues(boolean ignoreAcrossMethodValue, IRExpression expr, AccessPath extraction, boolean complete) {
        ConstantValueResolver cvr = ignoreAcrossMethodValue ? expr.getEnclosingFunDecl().getIgnoreAcrossMethodValueCVR()
                : expr.getEnclosingFunDecl().getConstantValueResolver();
        return cvr.getAllConstantValues(expr, extraction, complete);
    }

    /**
     * Marker set holding a single null element; null in any value set built here means at least
     * one contributing definition is unknown, which is why callers test contains(null) before
     * relying on a set. It is unmodifiable, so code that adds values, such as the enum expansion,
     * works on the fresh sets made by getValues(List).
     */
    private static final Set<ConstantValue> UNRESOLVED_SET = Collections.unmodifiableSet(
            new HashSet<ConstantValue>(Arrays.asList((ConstantValue) null)));

    /**
     * Assigner passed to tracker.addDef for every ListFunctionDef and ElementFunctionDef that
     * ConstantValueBuilder.UseDefFinder.call registers at an argument location.
     */
    public static final SsiGen.Builder.VarAssigner<Ssi.DefC> ASSIGNER = new SsiGen.Builder.VarAssigner.DiscardingVarAssigner<>();

    /**
     * Pseudo-operators that let the calc methods evaluate recognised calls and list operations;
     * each travels as a BitSet with the bit at its ordinal set, and the scalar calcConstantValue
     * tests these bits before it looks at the real IROperators value.
     */
    public static enum VirtualOperator {
        EQUALS,
        /**
         * 计算调用String.length()的值
         */
        STRINGLENGTH,
        /***
         * 计算调用String.charAt(int)的值
         */
        CHARAT,
        /**
         * 列表 List.get()
         */
        LISTGET,
        /**
         * 列表 List.add()
         */
        LISTADD,
        /**
         * 列表 List.remove()
         */
        LISTREMOVE,
        /**
         * getProperty(String)
         */
        GETPROPERTY1,
        /**
         * getProperty(String, String)
         */
        GETPROPERTY2;

        /**
         * A BitSet with no bits set, passed for plain operator expressions so that no
         * virtual-operator branch fires.
         */
        public static final BitSet EMPTY = new BitSet();

        /**
         * Builds a fresh set with only this constant's bit; for example CHARAT, the third
         * constant, yields a set with bit 2 on.
         */
        public BitSet getBitSet() {
            BitSet bitSet = new BitSet(values().length);
            bitSet.set(ordinal());
            return bitSet;
        }
    }

    /**
     * Supplies the call-site list definitions recorded while the SSA was built; when it is null,
     * resolve(IRFunCall) goes straight to the other call handlers.
     */
    private final ConstantValueBuilder builder;
    /**
     * Created lazily by getCvr and reused on later calls.
     */
    private SimpleResolver simpleResolver;
    /**
     * Shared terminal for unknown values; getValues maps any node based on it to UNRESOLVED_SET,
     * and toNodes emits it for null, empty or oversized value sets.
     */
    protected final DefChainTerminalNode unresolved;

    public ConstantValueResolver(final NstSpliceSsi ssi, final IRFunDecl func, final ConstantValueBuilder builder) {
        super(ssi, func);
        this.builder = builder;
        this.simpleResolver = null;
        // Takes the first inherited default definition as the unresolved node; the cast relies on
        // it being a terminal node, and getDefaultDef here produces an UnresolvedNode.
        unresolved = (DefChainTerminalNode) defaultDef.get(0);
    }

    /**
     * Returns a separate SimpleResolver built on the same SSA, function and builder, created on
     * the first request under the lock so concurrent callers share one instance; that resolver
     * treats every location read as unknown and refuses to hand out a resolver of its own.
     */
    @Override
    protected synchronized ConstantValueResolver getCvr() {
        if (simpleResolver == null) {
            simpleResolver = new SimpleResolver(ssi, func, builder);
        }

        return simpleResolver;
    }

    /**
     * Determine if recursion is necessary.
     */
    @Override
    protected boolean useFixedPointResolution() {
        return false;
    }

    /**
     * Same as the two-argument form with no extraction; null means zero values, several values or
     * an unknown contributor.
     */
    public ConstantValue getSingleConstantValue(final IRExpression expr) {
        ConstantValue value = getSingleConstantValue(expr, null);
        if (value != null) {
            return value;
        }
        return value;
    }

    /**
     * Uses complete mode, so any unknown contributor yields null before the size test; a set {3}
     * returns 3, while {3, 4} or an empty set returns null.
     */
    public ConstantValue getSingleConstantValue(final IRExpression expr, final AccessPath extraction) {
        final Set<ConstantValue> values = getAllConstantValues(expr, extraction, true);

        if (values != null && values.size() == 1)
            return values.iterator().next();
        else
            return null;
    }

    public Set<ConstantValue> getAllConstantValues(final IRExpression expr) {
        return getAllConstantValues(expr, null, false);
    }

    /**
     * In complete mode the method returns null as soon as one value is null or an array constant
     * holds a null element, so {[1, null]} gives null; otherwise the set is returned as is. In the
     * other mode nulls are kept, and when ConstantPropagator.isComplete() holds, each enum
     * constant's own getConstantValues are added next to the enum constants themselves.
     */
    public Set<ConstantValue> getAllConstantValues(final IRExpression expr, final AccessPath extraction,
                                                   final boolean complete) {
        // Every resolved node is turned into its value here, so the set can mix constants with
        // null entries for unknown contributors.
        final Set<ConstantValue> values = getValues(resolve(expr, extraction));

        if (complete) {
            for (ConstantValue value : values) {
                if (value instanceof ArrayConstant) {
                    final ArrayConstant arrayConstant = (ArrayConstant) value;
                    final List<ConstantValue> contents = arrayConstant.getContents();

                    if (contents.contains(null)) {
                        return null;
                    }
                } else if (value == null) {
                    return null;
                }
            }

            return values;
        } else {
            if (ConstantPropagator.isComplete()) {
                // Enum constants are gathered first and their values added afterwards, so the
                // value set is not modified while it is being iterated.
                Set<EnumConstant> enumConstants = null;
                for (final ConstantValue value : values) {
                    if (value instanceof EnumConstant) {
                        if (enumConstants == null)
                            enumConstants = new LinkedHashSet<>();
                        final EnumConstant enumConstant = (EnumConstant) value;
                        enumConstants.add(enumConstant);
                    }
                }
                if (enumConstants != null) {
                    for (EnumConstant enumConstant : enumConstants) {
                        final Set<ConstantValue> constantValues = enumConstant.getConstantValues();
                        if (constantValues != null) {
                            values.addAll(constantValues);
                        }
                    }
                    return values;
                } else {
                    return values;
                }
            } else {
                return values;
            }
        }
    }

    /**
     * An extraction other than null or IDENTITY wraps every resolved definition of the expression
     * in an Extract node carrying that access path; otherwise the expression's definitions are
     * returned unchanged.
     */
    private List<DefChainNode> resolve(final IRExpression expr, final AccessPath extraction) {
        return (extraction == null || extraction == AccessPath.IDENTITY ? resolve(expr)
                : new ChainNodeBuilder() {
            @Override
            public DefChainNode build(final DefChainNode prev) throws NoFlowException {
                return new Extract(prev, extraction);
            }
        }
                .apply(resolve(expr)));
    }

    /**
     * More than MAX_VALUES incoming definitions are replaced by the lone unresolved node before
     * the base filter runs, so 600 definitions become one unknown.
     */
    @Override
    protected Collection<Identity> filter(List<DefChainNode> in) {
        if (in.size() > MAX_VALUES)
            return super.filter(Arrays.asList((DefChainNode) unresolved));
        else
            return super.filter(in);
    }

    /**
     * Each call creates a new UnresolvedNode; since UnresolvedNode.equals accepts any other
     * instance, these compare equal to the cached unresolved field.
     */
    @Override
    protected DefChainTerminalNode getDefaultDef() {
        return new UnresolvedNode();
    }

    /**
     * A literal becomes one ConstantTerminal, or the unresolved node when the literal carries no
     * constant value.
     */
    @Override
    protected List<DefChainNode> resolve(final IRLiteralExp e) {
        final ConstantValue v = createConstantValue(e);
        final DefChainNode n = (v == null ? unresolved : new ConstantTerminal(v));
        return Arrays.asList(n);
    }

    /**
     * Taking a reference to an indexed element is never folded and yields unknown; every other
     * operator expression goes through calcDefChainNode with no virtual-operator bits.
     */
    @Override
    protected List<DefChainNode> resolve(final IROpExp e) {
        if (e.getOperator() == IROperators.REF && e.getLhs() instanceof IRIndexedAccess)
            return toNodes(UNRESOLVED_SET);

        return calcDefChainNode(e.getLhs(), e.getRhs(), e.getOperator());
    }

    private List<DefChainNode> calcDefChainNode(final IRExpression lhs, final IRExpression rhs, final IROperators operators) {
        return calcDefChainNode(lhs, rhs, operators, VirtualOperator.EMPTY);
    }

    /**
     * Resolves both operands to definitions first. For relational operators it tries to decide the
     * comparison from one operand's values and the other operand's declared type range alone, and
     * only when that gives no answer does it fold every pairing of operand values. A null rhs
     * means a unary operator or a single-operand call, and the right side then stays null.
     */
    private List<DefChainNode> calcDefChainNode(final IRExpression lhs, final IRExpression rhs, final IROperators operators, final BitSet bitSet) {
        Set<ConstantValue> resultValues = null;
        final List<DefChainNode> left = resolveDefs(lhs);
        final List<DefChainNode> right = (rhs == null ? null : resolveDefs(rhs));
        // The range check needs both operands and one of the four ordering operators, and is only
        // tried while isGetType returns true.
        if (rhs != null && isGetType() && (operators == IROperators.LESS_THAN || operators == IROperators.LESS_THAN_EQUAL
                || operators == IROperators.GREATER_THAN
                || operators == IROperators.GREATER_THAN_EQUAL)) {

            Boolean result = null;

            // With byte b, the test b < 200 has right values {200} and left type byte;
            // compareMaxMinValue sees 200 above 127, so the test is always true and becomes
            // BooleanConstant true without knowing b.
            final Set<ConstantValue> rightValues = getValues(right);
            if (!rightValues.isEmpty() && !rightValues.contains(null)) {
                final Type lhsType = lhs.getTypeAsWritten(true);
                result = compareMaxMinValue(rightValues, operators, lhsType);
            }
            // If the right side decided nothing, the left values are checked against the right
            // operand's type with the operator mirrored, so 200 > b is read as b < 200.
            if (result == null) {
                final Set<ConstantValue> leftValues = getValues(left);
                if (!leftValues.isEmpty() && !leftValues.contains(null)) {
                    final Type rhsType = rhs.getTypeAsWritten(true);
                    result = compareMaxMinValue(leftValues, getReverseOperators(operators), rhsType);
                }
            }
            if (result != null) {
                resultValues = new HashSet<>();
                resultValues.add(new BooleanConstant(result));
            }
        }
        if (resultValues == null) {
            resultValues = calcConstantValue(left, right, operators, bitSet);
        }
        return toNodes(resultValues);
    }

    /**
     * Mirrors an ordering operator so the operands can be swapped, turning < into > and <= into >=
     * and back; any other operator maps to null.
     */
    private IROperators getReverseOperators(IROperators operators) {
        if (operators == IROperators.LESS_THAN) {
            return IROperators.GREATER_THAN;
        }
        if (operators == IROperators.LESS_THAN_EQUAL) {
            return IROperators.GREATER_THAN_EQUAL;
        }
        if (operators == IROperators.GREATER_THAN) {
            return IROperators.LESS_THAN;
        }
        if (operators == IROperators.GREATER_THAN_EQUAL) {
            return IROperators.LESS_THAN_EQUAL;
        }
        return null;
    }

    /**
     * Returns true, which enables the type-range shortcut in calcDefChainNode; an override
     * returning false makes every comparison fall through to plain value folding.
     */
    protected boolean isGetType() {
        return true;
    }

    /**
     * Entry for list add and remove definitions; the index or value definitions are null when the
     * rule names no such argument.
     */
    private List<DefChainNode> calcDefChainNode(final List<DefChainNode> listDefs, final List<DefChainNode> indexDefs, final List<DefChainNode> valueDefs, final BitSet bitSet) {
        final Set<ConstantValue> resultValues = calcConstantValue(listDefs, indexDefs, valueDefs, bitSet);
        return toNodes(resultValues);
    }

    /**
     * Forms the cross product of list values with index and value values and applies the
     * per-element calcConstantValue to each combination, collecting the results in a set. With
     * list values {[1], [2]} and value values {3} under LISTADD the results are {[1, 3], [2, 3]}.
     * When neither index nor value definitions exist, each list value adds null, marking the
     * result unknown.
     */
    private Set<ConstantValue> calcConstantValue(final List<DefChainNode> listDefs, final List<DefChainNode> indexDefs, final List<DefChainNode> valueDefs, final BitSet bitSet) {
        final Set<ConstantValue> resultValues = new HashSet<>();
        for (final DefChainNode listDef : listDefs) {
            for (final ConstantValue listValue : getValues(listDef)) {
                final boolean indexExit = (indexDefs != null);
                final boolean valueExit = (valueDefs != null);
                if (!indexExit) {
                    if (!valueExit) {
                        resultValues.add(null);
                    } else {
                        for (final DefChainNode valueDef : valueDefs) {
                            for (final ConstantValue value : getValues(valueDef)) {
                                resultValues.add(calcConstantValue(listValue, null, value, indexExit, valueExit, bitSet));
                            }
                        }
                    }
                } else {
                    for (final DefChainNode indexDef : indexDefs) {
                        for (final ConstantValue indexValue : getValues(indexDef)) {
                            if (!valueExit) {
                                resultValues.add(calcConstantValue(listValue, indexValue, null, indexExit, valueExit, bitSet));
                            } else {
                                for (final DefChainNode valueDef : valueDefs) {
                                    for (final ConstantValue value : getValues(valueDef)) {
                                        resultValues.add(calcConstantValue(listValue, indexValue, value, indexExit, valueExit, bitSet));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return resultValues;
    }

    /**
     * Applies LISTADD or LISTREMOVE to one array constant and returns a new ArrayConstant built
     * from a copy, leaving the input's contents untouched; a non-array list, a missing or
     * non-integer index, an index out of range, or any other bit set gives null.
     */
    private static ConstantValue calcConstantValue(final ConstantValue list, final ConstantValue index, final ConstantValue value, final boolean indexExit, final boolean valueExit, final BitSet bitSet) {
        if (!(list instanceof ArrayConstant)) {
            return null;
        }
        final ArrayConstant arrayConstant = (ArrayConstant) list;
        if (bitSet.get(VirtualOperator.LISTADD.ordinal())) {
            if (!valueExit) {
                return null;
            }
            List<ConstantValue> newcontents = null;
            // Without an index the value is appended; with index 1 on [a, b] and value c the
            // result is [a, c, b]. An index equal to the size appends, while index 3 on a
            // two-element list gives null.
            if (!indexExit) {
                final List<ConstantValue> contents = arrayConstant.getContents();
                newcontents = new ArrayList<>(contents);
                newcontents.add(value);
            } else if (index instanceof IntegerConstant) {
                final List<ConstantValue> contents = arrayConstant.getContents();
                final IntegerConstant integerConstant = (IntegerConstant) index;
                final int addIndex = integerConstant.intValue();
                if (addIndex < 0 || addIndex > contents.size()) {
                    return null;
                }
                newcontents = new ArrayList<>(contents);
                newcontents.add(addIndex, value);
            } else {
                return null;
            }
            return new ArrayConstant(newcontents);
        } else if (bitSet.get(VirtualOperator.LISTREMOVE.ordinal())) {
            List<ConstantValue> newcontents = null;
            if (valueExit) {
                if (value == null) {
                    return null;
                }
                final List<ConstantValue> contents = arrayConstant.getContents();
                if (contents.contains(null)) {
                    return null;
                }
                newcontents = new ArrayList<>(contents);
                newcontents.remove(value);
            } else if (indexExit) {
                if (index instanceof IntegerConstant) {
                    final List<ConstantValue> contents = arrayConstant.getContents();
                    final IntegerConstant integerConstant = (IntegerConstant) index;
                    final int removeIndex = integerConstant.intValue();
                    if (removeIndex < 0 || removeIndex >= contents.size()) {
                        return null;
                    }
                    newcontents = new ArrayList<>(contents);
                    newcontents.remove(removeIndex);
                } else {
                    return null;
                }
            } else {
                return null;
            }
            return new ArrayConstant(newcontents);
        }

        return null;
    }

    /**
     * Folds pairs for virtual operators that need no real operator, as ElementFunctionDef does for
     * LISTGET; the operator is null, and the LISTGET branch of the scalar calcConstantValue
     * returns before it is read.
     */
    private List<DefChainNode> calcDefChainNode(final List<DefChainNode> left, final List<DefChainNode> right, final BitSet bitSet) {
        final Set<ConstantValue> resultValues = calcConstantValue(left, right, (IROperators) null, bitSet);
        return toNodes(resultValues);
    }

    /**
     * Cross product of left and right values through the scalar calcConstantValue; left {1, 2} and
     * right {10} under ADD give {11, 12}, and equal results collapse in the set. A null right list
     * makes each left value fold alone with a null rhs.
     */
    private Set<ConstantValue> calcConstantValue(final List<DefChainNode> left, final List<DefChainNode> right, final IROperators operators, final BitSet bitSet) {
        final Set<ConstantValue> resultValues = new HashSet<>();
        for (DefChainNode l : left) {
            for (ConstantValue lv : getValues(l)) {
                if (right != null) {
                    for (DefChainNode r : right) {
                        for (ConstantValue rv : getValues(r)) {
                            resultValues.add(calcConstantValue(operators, lv, rv, bitSet));
                        }
                    }
                } else {
                    resultValues.add(calcConstantValue(operators, lv, null, bitSet));
                }
            }
        }
        return resultValues;
    }

    /**
     * Decides a comparison purely from the numeric range of a type: the values belong to one
     * operand, the type is the other operand's declared type, and an answer is given only when it
     * holds for every value of that type. Only either Type form of the seven numeric primitive
     * types is handled, with char taken as 0 to 65535 and float and double using the negative of
     * MAX_VALUE as the lower bound; any other type, or values that don't clear the bounds, give
     * null.
     */
    private Boolean compareMaxMinValue(final Set<ConstantValue> values, final IROperators operators, final Type type) {
        Number minValue = null;
        Number maxValue = null;
        if (type == Type.BYTE || type == Type.Primitive.BYTE) {
            minValue = Byte.MIN_VALUE;
            maxValue = Byte.MAX_VALUE;
        } else if (type == Type.CHAR || type == Type.Primitive.CHAR) {
            minValue = (int) Character.MIN_VALUE;
            maxValue = (int) Character.MAX_VALUE;
        } else if (type == Type.SHORT || type == Type.Primitive.SHORT) {
            minValue = Short.MIN_VALUE;
            maxValue = Short.MAX_VALUE;
        } else if (type == Type.INT || type == Type.Primitive.INT) {
            minValue = Integer.MIN_VALUE;
            maxValue = Integer.MAX_VALUE;
        } else if (type == Type.LONG || type == Type.Primitive.LONG) {
            minValue = Long.MIN_VALUE;
            maxValue = Long.MAX_VALUE;
        } else if (type == Type.FLOAT || type == Type.Primitive.FLOAT) {
            minValue = -Float.MAX_VALUE;
            maxValue = Float.MAX_VALUE;
        } else if (type == Type.DOUBLE || type == Type.Primitive.DOUBLE) {
            minValue = -Double.MAX_VALUE;
            maxValue = Double.MAX_VALUE;
        } else {
            return null;
        }
        // x < v is always false when every v is at most the type's minimum, as with an int
        // compared against Integer.MIN_VALUE; x <= v is always false only when every v is strictly
        // below the minimum.
        if (operators == IROperators.LESS_THAN && compare(values, minValue, IROperators.LESS_THAN_EQUAL)) {
            return false;
        }
        if (operators == IROperators.LESS_THAN_EQUAL && compare(values, minValue, IROperators.LESS_THAN)) {
            return false;
        }
        // x < v is always true when every v exceeds the maximum, and x <= v when every v is at
        // least the maximum; the greater-than tests that follow mirror these four cases.
        if (operators == IROperators.LESS_THAN && compare(values, maxValue, IROperators.GREATER_THAN)) {
            return true;
        }
        if (operators == IROperators.LESS_THAN_EQUAL && compare(values, maxValue, IROperators.GREATER_THAN_EQUAL)) {
            return true;
        }
        if (operators == IROperators.GREATER_THAN && compare(values, maxValue, IROperators.GREATER_THAN_EQUAL)) {
            return false;
        }
        if (operators == IROperators.GREATER_THAN_EQUAL && compare(values, maxValue, IROperators.GREATER_THAN)) {
            return false;
        }
        if (operators == IROperators.GREATER_THAN && compare(values, minValue, IROperators.LESS_THAN)) {
            return true;
        }
        if (operators == IROperators.GREATER_THAN_EQUAL && compare(values, minValue, IROperators.LESS_THAN_EQUAL)) {
            return true;
        }
        return null;
    }

    /**
     * True only when every value is an integer or floating-point constant satisfying value op
     * number; the first failing or non-numeric value returns false. Integer values are compared as
     * longs and floating values as doubles, so a float bound such as Float.MAX_VALUE meets an
     * integer value as Long.MAX_VALUE. An empty set returns true, though the callers only pass
     * non-empty sets.
     */
    private boolean compare(final Set<ConstantValue> values, final Number number, final IROperators operators) {
        for (final ConstantValue value : values) {
            if (value instanceof IntegerConstant) {
                final IntegerConstant integerConstant = (IntegerConstant) value;
                if (operators == IROperators.LESS_THAN) {
                    if (integerConstant.longValue() >= number.longValue()) {
                        return false;
                    }
                } else if (operators == IROperators.LESS_THAN_EQUAL) {
                    if (integerConstant.longValue() > number.longValue()) {
                        return false;
                    }
                } else if (operators == IROperators.GREATER_THAN) {
                    if (integerConstant.longValue() <= number.longValue()) {
                        return false;
                    }
                } else if (operators == IROperators.GREATER_THAN_EQUAL) {
                    if (integerConstant.longValue() < number.longValue()) {
                        return false;
                    }
                }
            } else if (value instanceof FloatingPointConstant) {
                final FloatingPointConstant floatingPointConstant = (FloatingPointConstant) value;
                if (operators == IROperators.LESS_THAN) {
                    if (floatingPointConstant.doubleValue() >= number.doubleValue()) {
                        return false;
                    }
                } else if (operators == IROperators.LESS_THAN_EQUAL) {
                    if (floatingPointConstant.doubleValue() > number.doubleValue()) {
                        return false;
                    }
                } else if (operators == IROperators.GREATER_THAN) {
                    if (floatingPointConstant.doubleValue() <= number.doubleValue()) {
                        return false;
                    }
                } else if (operators == IROperators.GREATER_THAN_EQUAL) {
                    if (floatingPointConstant.doubleValue() < number.doubleValue()) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
        return true;
    }


    /**
     * Tries the sources for a call's result in a fixed order: list definitions recorded by the
     * builder, the array-initialiser pseudo call, interprocedural return values, then the
     * recognised equals, Properties.getProperty, getClass, String.length and String.charAt calls.
     * The first source that applies wins, and with none the unresolved node is returned. Builder
     * definitions take precedence over every other source, even when the recorded list yields no
     * terminals.
     */
    @Override
    protected List<DefChainNode> resolve(final IRFunCall c) {
        if (builder != null) {
            final List<Ssi.DefC> forReturn = builder.getCallDefs(c);
            if (forReturn != null) {
                final List<DefChainNode> result = new ArrayList<>();
                // Only element and list definitions are turned into terminals; any other recorded
                // definition kind is skipped.
                for (final Ssi.DefC def : forReturn) {
                    if (def instanceof ElementFunctionDef) {
                        final ElementFunctionDef ccd = Util.cast(def);
                        result.addAll(ccd.toTerminals(this));
                    } else if (def instanceof ListFunctionDef) {
                        final ListFunctionDef lcd = Util.cast(def);
                        result.addAll(lcd.toTerminals(this));
                    }
                }
                return result;
            }
        }
        final ConstantValue forArray = getArrayInitConstant(c);
        if (forArray != null) {
            return Arrays.asList((DefChainNode) (new ConstantTerminal(forArray)));
        }
        // Null means no source has produced values yet; each recognised-call branch below only
        // runs while it stays null.
        Set<ConstantValue> retVals = null;
        final ConstantPropagator propagator = ConstantPropagator.getInstance();
        if (propagator != null) {
            retVals = resolveReturnValue(c, propagator);
        }
        // Argument 0 is taken as the receiver and argument 1 as the compared object, so
        // a.equals(b) folds through the EQUALS virtual operator, which for two string constants
        // compares their contents.
        if (retVals == null && isEqualsMethod(c)) {
            final List<IRLocation> arglist = c.getArglist();
            if (arglist.size() == 2) {
                final IRLocation firstArg = arglist.get(0);
                final IRLocation secondArg = arglist.get(1);
                return calcDefChainNode(firstArg, secondArg, null, VirtualOperator.EQUALS.getBitSet());
            }
        }

        // Only runs when the configuration flag isUniquePropertiesKey is on. Argument 0 is skipped
        // and argument 1 taken as the key; a three-argument call also passes argument 2 as the
        // default value, and lookups go to the project's property pairs.
        if (retVals == null && isGetPropertyMethod(c) && SkyCSharpConfig.isUniquePropertiesKey()) {
            final List<IRLocation> arglist = c.getArglist();
            if (arglist.size() == 2) {
                final IRLocation firstArg = arglist.get(1);
                return calcDefChainNode(firstArg, null, null, VirtualOperator.GETPROPERTY1.getBitSet());
            } else if (arglist.size() == 3) {
                final IRLocation firstArg = arglist.get(1);
                final IRLocation secondArg = arglist.get(2);
                return calcDefChainNode(firstArg, secondArg, null, VirtualOperator.GETPROPERTY2.getBitSet());
            }
        }

        // Each type that may reach the receiver becomes a ClassLiteralConstant, so a receiver
        // known to be only one type gives one value; no reaching types leaves the call unresolved.
        if (retVals == null && isGetClassMethod(c)) {
            final List<IRLocation> arglist = c.getArglist();
            if (arglist.size() == 1) {
                final IRLocation firstArg = arglist.get(0);
                final Set<Type> reachingTypes = firstArg.getReachingTypes(true);
                if (reachingTypes != null && !reachingTypes.isEmpty()) {
                    retVals = new HashSet<ConstantValue>();
                    for (final Type reachingType : reachingTypes) {
                        retVals.add(new ClassLiteralConstant(reachingType));
                    }
                }
            }
        }
        // length() on a receiver with known string values folds to their lengths, so "abc" gives
        // 3.
        if (retVals == null && isLengthMethod(c)) {
            final List<IRLocation> arglist = c.getArglist();
            if (arglist.size() == 1) {
                final IRLocation firstArg = arglist.get(0);
                return calcDefChainNode(firstArg, null, null, VirtualOperator.STRINGLENGTH.getBitSet());
            }
        }

        // charAt folds each string and index pair to the character's code as an IntegerConstant,
        // so "abc" with index 1 gives 98; an index outside the string gives unknown.
        if (retVals == null && isStringCharAtMethod(c)) {
            final List<IRLocation> arglist = c.getArglist();
            if (arglist.size() == 2) {
                final IRLocation stringArg = arglist.get(0);
                final IRLocation indexArg = arglist.get(1);
                return calcDefChainNode(stringArg, indexArg, null, VirtualOperator.CHARAT.getBitSet());
            }
        }
        return toNodes(retVals);
    }

    /**
     * The five call predicates share one pattern: a call with no resolved callee is never matched,
     * otherwise the FunMeta overload decides.
     */
    private boolean isEqualsMethod(IRFunCall c) {
        final FunMeta funMeta = c.getPrimaryFunResolution();
        if (funMeta == null) {
            return false;
        }
        return isEqualsMethod(funMeta);
    }

    private boolean isGetPropertyMethod(IRFunCall c) {
        final FunMeta funMeta = c.getPrimaryFunResolution();
        if (funMeta == null) {
            return false;
        }
        return isGetPropertyMethod(funMeta);
    }

    private boolean isLengthMethod(IRFunCall c) {
        final FunMeta funMeta = c.getPrimaryFunResolution();
        if (funMeta == null) {
            return false;
        }
        return isLengthMethod(funMeta);
    }


    protected boolean isGetClassMethod(IRFunCall c) {
        final FunMeta funMeta = c.getPrimaryFunResolution();
        if (funMeta == null) {
            return false;
        }
        return isGetClassMethod(funMeta);
    }

    private boolean isStringCharAtMethod(IRFunCall c) {
        final FunMeta funMeta = c.getPrimaryFunResolution();
        if (funMeta == null) {
            return false;
        }
        return isStringCharAtMethod(funMeta);
    }

    /**
     * Matches a public method named charAt with exactly one positional parameter, as counted by
     * getParameterTypes, declared on java.lang.String.
     */
    private boolean isStringCharAtMethod(FunMeta funMeta) {
        final String simpleName = funMeta.getSimpleName();
        if (!"charAt".equals(simpleName)) {
            return false;
        }
        if (!funMeta.checkModifiers(IRModifiers.PUBLIC)) {
            return false;
        }
        final List<Type> parameterTypes = getParameterTypes(funMeta);
        if (parameterTypes.size() != 1) {
            return false;
        }
        final TypeMeta typeMeta = funMeta.getEnclosingType();
        return "java.lang.String".equals(getTypeMetaName(typeMeta));
    }

    /**
     * length must be public, take no positional parameters and be declared by java.lang.String
     * itself.
     */
    private boolean isLengthMethod(FunMeta funMeta) {
        final String simpleName = funMeta.getSimpleName();
        if (!"length".equals(simpleName)) {
            return false;
        }
        if (!funMeta.checkModifiers(IRModifiers.PUBLIC)) {
            return false;
        }
        final List<Type> parameterTypes = getParameterTypes(funMeta);
        if (!parameterTypes.isEmpty()) {
            return false;
        }
        final TypeMeta typeMeta = funMeta.getEnclosingType();
        return "java.lang.String".equals(getTypeMetaName(typeMeta));
    }

    /**
     * equals is matched by signature only: public, with a single java.lang.Object parameter,
     * whatever type declares it; type names come from getTypeName.
     */
    private boolean isEqualsMethod(FunMeta funMeta) {
        final String simpleName = funMeta.getSimpleName();
        if (!"equals".equals(simpleName)) {
            return false;
        }
        if (!funMeta.checkModifiers(IRModifiers.PUBLIC)) {
            return false;
        }
        final List<Type> parameterTypes = getParameterTypes(funMeta);
        if (parameterTypes.size() != 1) {
            return false;
        }
        final Type firstParameterType = parameterTypes.get(0);
        final String firstParameterTypeName = getTypeName(firstParameterType);
        return "java.lang.Object".equals(firstParameterTypeName);
    }

    /**
     * getProperty must be a public java.util.Properties method taking either one String or two
     * String parameters; anything else, such as an int second parameter, is rejected.
     */
    private boolean isGetPropertyMethod(FunMeta funMeta) {
        final String simpleName = funMeta.getSimpleName();
        if (!"getProperty".equals(simpleName)) {
            return false;
        }
        if (!funMeta.checkModifiers(IRModifiers.PUBLIC)) {
            return false;
        }
        final List<Type> parameterTypes = getParameterTypes(funMeta);
        if (parameterTypes.size() != 1 && parameterTypes.size() != 2) {
            return false;
        }
        final TypeMeta typeMeta = funMeta.getEnclosingType();
        if (!"java.util.Properties".equals(getTypeMetaName(typeMeta))) {
            return false;
        }
        final Type firstParameterType = parameterTypes.get(0);
        final String firstParameterTypeName = getTypeName(firstParameterType);
        if (!"java.lang.String".equals(firstParameterTypeName)) {
            return false;
        }
        if (parameterTypes.size() == 2 && !"java.lang.String".equals(getTypeName(parameterTypes.get(1)))) {
            return false;
        }
        return true;
    }

    /**
     * getClass matches any public parameterless method of that name, with no check on the
     * declaring type.
     */
    private boolean isGetClassMethod(FunMeta funMeta) {
        final String simpleName = funMeta.getSimpleName();
        if (!"getClass".equals(simpleName)) {
            return false;
        }
        if (!funMeta.checkModifiers(IRModifiers.PUBLIC)) {
            return false;
        }
        final List<Type> parameterTypes = getParameterTypes(funMeta);
        return parameterTypes.isEmpty();
    }

    /**
     * Returns the positional parameter types by skipping entries before the raw index of
     * positional parameter 0; raw types [T0, int] with positional 0 at raw index 1 give [int].
     * When no positional 0 exists the start index becomes the array length, so the list is empty,
     * and a negative start index also leaves it empty.
     */
    private List<Type> getParameterTypes(FunMeta funMeta) {
        final List<Type> realparameterTypes = new ArrayList<>();
        final Type[] parameterTypes = funMeta.getParameterTypes();
        int zIndex = 0;
        try {
            zIndex = Parameter.getRawIndex(funMeta, Parameter.getPositional(0));
        } catch (Parameter.NoSuchArgumentException nse) {
            zIndex = funMeta.getParameterTypes().length;
        }
        for (int i = zIndex; i > -1 && i < parameterTypes.length; i++) {
            realparameterTypes.add(parameterTypes[i]);
        }
        return realparameterTypes;
    }


    /**
     * Null-tolerant wrapper around getUniqueName.
     */
    public String getTypeMetaName(TypeMeta typeMeta) {
        if (typeMeta == null) return null;
        return typeMeta.getUniqueName();
    }

    /**
     * Names the base of a type: defined types by their TypeMeta's unique name, such as
     * java.lang.String, and other kinds by toString; a null type gives null.
     */
    public String getTypeName(Type type) {
        if (type == null) {
            return null;
        }
        final Type base = type.getBase();
        String typeName;
        if (base instanceof Type.Defined) {
            final TypeMeta tm = ((Type.Defined) base).getDef();
            typeName = getTypeMetaName(tm);
        } else {
            typeName = base.toString();
        }
        return typeName;
    }

    /**
     * Interprocedural values at the call's return as reported by the propagator; null means
     * nothing is known and lets the built-in call handlers run.
     */
    protected Set<ConstantValue> resolveReturnValue(final IRFunCall call, final ConstantPropagator interproc) {
        return interproc.getValuesAtReturn(call);
    }

    /**
     * Calls named __array_init become an ArrayConstant of their arguments in order, but only when
     * every argument has exactly one fully known value; one unknown argument, as in {1, x}, drops
     * the whole array to null.
     */
    private ConstantValue getArrayInitConstant(final IRFunCall c) {
        if ("__array_init".equals(c.getName())) {
            final List<ConstantValue> params = new ArrayList<>();
            for (final IRLocation location : c.getArglist()) {
                final ConstantValue cv = getSingleConstantValue(location);
                if (cv == null) {
                    return null;
                }
                params.add(cv);
            }
            return new ArrayConstant(params);
        }
        return null;
    }

    /**
     * Field reads: a field of an enum type becomes an EnumConstant of that type and field name, a
     * field with storage meta takes that meta's constant values, and otherwise the SSA definitions
     * are joined with the field's own constant values. Variable reads: an address-taken variable
     * is unknown, outside scripting languages a storage meta supplies the values, and a static
     * variable without one adds unknown to its SSA definitions. Everything else uses the base
     * resolution.
     */
    @Override
    protected List<DefChainNode> resolve(final IRLocation loc) {
        if (loc instanceof IRFieldAccess) {
            final FieldMeta fm = ((IRFieldAccess) loc).getFieldResolution();
            if (!(fm instanceof UnknownFieldMeta)) {
                final TypeMeta tm = fm.getEnclosingType();
                if (tm.checkModifiers(IRModifiers.ENUM)) {
                    final Set<ConstantValue> cvs = new HashSet<>(1);
                    cvs.add(new EnumConstant(Type.get(tm), fm.getSimpleName()));
                    return toNodes(cvs);
                }
            }
            final StorageMeta gm = fm.getStorageMeta();

            if (gm != null)
                return toNodes(resolve(fm, gm));
            else {
                final List<DefChainNode> defChainNodes = new ArrayList<>();
                final List<DefChainNode> superChainNodes = super.resolve(loc);
                if (superChainNodes != null) {
                    defChainNodes.addAll(superChainNodes);
                }
                Set<ConstantValue> constantValues;
                if ((constantValues = fm.getConstantValues()) != null) {
                    defChainNodes.addAll(toNodes(constantValues));
                }
                return defChainNodes;
            }
        } else if (loc instanceof IRVarAccess) {
            final IRVarDecl vd = ((IRVarAccess) loc).getResolvedDecl();
            // An address-taken variable is always reported as unknown, whatever definitions it
            // has.
            if (vd.getHadAddressTaken())
                return Arrays.asList((DefChainNode) unresolved);
            else if (!loc.getLanguage().isScriptingLanguage() && vd.getStorageMeta() != null)
                return toNodes(vd.getStorageMeta().getConstantValues());
            else if (!loc.getLanguage().isScriptingLanguage() && vd.isStatic()) {
                // Appending the unresolved node means the result never narrows to a single
                // constant, even when the SSA shows one definition.
                final ArrayList<DefChainNode> result = new ArrayList<DefChainNode>();
                result.addAll(super.resolve(loc));
                result.add(unresolved);
                return result;
            }
        }
        return super.resolve(loc);
    }

    /**
     * Hook for field reads that have storage meta; this version returns the meta's recorded
     * constant values and ignores the field itself.
     */
    protected Set<ConstantValue> resolve(final FieldMeta fm, final StorageMeta gm) {
        return gm.getConstantValues();
    }

    /**
     * A function identifier with resolved targets yields one FunctionPointerConstant per target,
     * so two candidate functions give two values.
     */
    @Override
    protected List<DefChainNode> resolve(final IRExpression e) {
        if (e instanceof IRFunIdentifier && ((IRFunIdentifier) e).getFunResolutions() != null) {
            final IRFunIdentifier fid = (IRFunIdentifier) e;
            final Set<ConstantValue> result = new HashSet<>(fid.getFunResolutions().size());
            for (final FunMeta target : fid.getFunResolutions())
                result.add(new FunctionPointerConstant(target));
            return toNodes(result);
        } else {
            return super.resolve(e);
        }
    }

    /**
     * Kill definitions map to the default definitions, i.e. unknown. Parameter definitions take
     * the propagator's values at that parameter when it has any. Element and list definitions are
     * replayed through toTerminals against this resolver, and everything else goes to the base
     * class.
     */
    @Override
    protected List<DefChainNode> resolveDefsI(final Ssi.Def d, final Ssi.Var base) {
        if (d instanceof KillDef) {
            return defaultDef;
        }
        if (d instanceof NstSpliceSsi.ParamDef) {
            final ConstantPropagator propagator = ConstantPropagator.getInstance();
            if (propagator != null) {
                final Set<ConstantValue> val = resolveParamValue(d, propagator);
                if (val != null)
                    return toNodes(val);
            }
        }
        if (d instanceof ElementFunctionDef) {
            final ElementFunctionDef ccd = Util.cast(d);
            return ccd.toTerminals(this);
        }

        if (d instanceof ListFunctionDef) {
            final ListFunctionDef ccd = Util.cast(d);
            return ccd.toTerminals(this);
        }


        return super.resolveDefsI(d, base);
    }

    /**
     * Returns the propagator's values for the parameter's declaration, or null when it has none,
     * which lets resolveDefsI fall through to the other cases.
     */
    protected Set<ConstantValue> resolveParamValue(final Ssi.Def d, final ConstantPropagator propagator) {
        final IRVarDecl varDecl = ((NstSpliceSsi.ParamDef) d).decl;
        final Set<ConstantValue> val = propagator.getValuesAtParam(varDecl);
        if (val != null) {
            return val;
        }
        return null;
    }

    /**
     * Turns a value set into chain nodes: null, empty or more than MAX_VALUES values give the
     * single unresolved node; otherwise the set goes through the propagator's scrubRawValues when
     * a propagator exists, and each remaining value becomes a ConstantTerminal, with null entries
     * becoming the unresolved node. So {1, null} yields a terminal for 1 plus the unresolved node.
     */
    private List<DefChainNode> toNodes(Set<ConstantValue> values) {
        if (values == null || values.isEmpty())
            return Arrays.asList((DefChainNode) unresolved);
        else {
            if (values.size() > MAX_VALUES)
                return Arrays.asList((DefChainNode) unresolved);
            else {
                // Clean up values with a Propagator if we have one
                final ConstantPropagator prop = ConstantPropagator.getInstance();
                if (prop != null)
                    values = prop.scrubRawValues(values);

                if (values == null || values.isEmpty())
                    return Arrays.asList((DefChainNode) unresolved);
                else {
                    final List<DefChainNode> result = new ArrayList<>();
                    for (final ConstantValue v : values) {
                        if (v == null)
                            result.add(unresolved);
                        else
                            result.add(new ConstantTerminal(v));
                    }

                    return result;
                }
            }
        }
    }

    /**
     * Inverse of toNodes for one node: only a ConstantTerminal with no extraction or composition
     * yields its value; the unresolved node, input points, declarations and nodes carrying
     * extraction or composition all give UNRESOLVED_SET, and any other base is passed to
     * assertBadType before falling back to unknown.
     */
    private Set<ConstantValue> getValues(final DefChainNode def) {
        if (def.getExtraction().size() != 0 || def.getComposition().size() != 0) {
            // We can determine extraction/composition nodes, but we can't
            // interpret them yet.
            return UNRESOLVED_SET;
        }
        if (def.getBase().equals(unresolved))
            return UNRESOLVED_SET;
        if (def.getBase() instanceof InputPoint)
            return UNRESOLVED_SET;
        if (def.getBase() instanceof Declaration)
            return UNRESOLVED_SET;
        if (def.getBase() instanceof ConstantTerminal) {
            final Set<ConstantValue> result = new LinkedHashSet<>();
            result.add(((ConstantTerminal) def.getBase()).value);
            return result;
        }
        Util.assertBadType(def.getBase());
        return UNRESOLVED_SET;
    }

    /**
     * Union in encounter order; a single unknown node puts null into the result.
     */
    private Set<ConstantValue> getValues(final List<DefChainNode> defs) {
        final Set<ConstantValue> result = new LinkedHashSet<>();
        for (final DefChainNode def : defs)
            result.addAll(getValues(def));
        return result;
    }

    /**
     * Folds one pair of values under a real operator or a virtual one, with null meaning an
     * unknown result. Unresolvable constants on either side win, unknown constant values give
     * null, and LISTGET, STRINGLENGTH, GETPROPERTY1, GETPROPERTY2 and CHARAT each return from
     * their own branch; EQUALS instead turns the operator into EQUAL and continues.
     */
    private static ConstantValue calcConstantValue(IROperators operator, final ConstantValue lhs, ConstantValue rhs, final BitSet bitSet) {
        if (lhs == UnresolvableConstant.INSTANCE || rhs == UnresolvableConstant.INSTANCE) {
            return UnresolvableConstant.INSTANCE;
        }
        if (lhs == UnknownConstantValue.INSTANCE || rhs == UnknownConstantValue.INSTANCE) {
            return null;
        }
        // LISTGET returns the element at an integer index, so [5, 6] at index 1 gives 6, or null
        // when the index lies outside 0 to size minus 1; the element itself may be null if it was
        // unknown.
        if (bitSet.get(VirtualOperator.LISTGET.ordinal())) {
            if (lhs instanceof ArrayConstant && rhs instanceof IntegerConstant) {
                final ArrayConstant arrayConstant = (ArrayConstant) lhs;
                final IntegerConstant integerConstant = (IntegerConstant) rhs;
                final int index = integerConstant.intValue();
                if (index > -1 && index < arrayConstant.getSize()) {
                    final List<ConstantValue> contents = arrayConstant.getContents();
                    return contents.get(index);
                }
            }
            return null;
        }
        if (bitSet.get(VirtualOperator.STRINGLENGTH.ordinal())) {
            if (lhs instanceof StringConstant) {
                final StringConstant stringConstant = (StringConstant) lhs;
                return new IntegerConstant(stringConstant.getValue().length());
            }
            return null;
        }
        // A missing key yields NullConstant, matching getProperty's null result for an absent key,
        // while a present key yields its text as a StringConstant.
        if (bitSet.get(VirtualOperator.GETPROPERTY1.ordinal())) {
            if (lhs instanceof StringConstant) {
                final String key = ((StringConstant) lhs).getValue();
                final HashMap<String, String> propertyPairs = ProjectUtil.getProject().getPropertyPairs();
                final String propertyValue = propertyPairs.get(key);
                if (propertyValue == null) {
                    return new NullConstant();
                }
                return new StringConstant(propertyValue);
            }
            return null;
        }
        // With the default form a missing key yields the right-hand value, which may itself be
        // null and so unknown.
        if (bitSet.get(VirtualOperator.GETPROPERTY2.ordinal())) {
            if (lhs instanceof StringConstant) {
                final String key = ((StringConstant) lhs).getValue();
                final HashMap<String, String> propertyPairs = ProjectUtil.getProject().getPropertyPairs();
                final String propertyValue = propertyPairs.get(key);
                if (propertyValue == null) {
                    // Fall back to the default value argument
                    return rhs;
                }
                return new StringConstant(propertyValue);
            }
            return null;
        }
        if (bitSet.get(VirtualOperator.CHARAT.ordinal())) {
            if (lhs instanceof StringConstant && rhs instanceof IntegerConstant) {
                final String str = ((StringConstant) lhs).getValue();
                final int index = ((IntegerConstant) rhs).intValue();
                if (index > -1 && index < str.length()) {
                    return new IntegerConstant(str.charAt(index));
                }
            }
            return null;
        }

        // Booleans and integers share lhsVal and rhsVal: true counts as 1 and false as 0, and any
        // non-zero integer sets the boolean flag, so 2 behaves as true under NOT.
        boolean lhsBool = false;
        boolean rhsBool = false;
        boolean lhsNull = false;
        boolean rhsNull = false;
        int lhsVal = 0;
        int rhsVal = 0;
        boolean isString = false;
        boolean isClass = false;
        boolean isEnum = false;
        boolean lhsIsSymbolic = false;
        boolean rhsIsSymbolic = false;

        if (lhs == null)
            return null;
        // Floating-point operands are not folded on either side.
        if (lhs instanceof FloatingPointConstant)
            return null;
        if (lhs instanceof BooleanConstant) {
            lhsBool = ((BooleanConstant) lhs).getValue();
            if (lhsBool)
                lhsVal = 1;
        } else if (lhs instanceof IntegerConstant) {
            lhsVal = ((IntegerConstant) lhs).intValue();
            if (lhsVal != 0)
                lhsBool = true;
        } else if (lhs instanceof NullConstant) {
            lhsNull = true;
        } else if (lhs instanceof ClassLiteralConstant) {
            isClass = true;
        } else if (lhs instanceof EnumConstant) {
            isEnum = true;
        } else if (lhs instanceof FunctionPointerConstant) {
            return null;
        } else if (lhs instanceof ArrayConstant) {
            if (operator == IROperators.ARRAYLEN)
                return new IntegerConstant(((ArrayConstant) lhs).getSize());
            return null;
        } else if (lhs instanceof SymbolicConstant) {
            lhsIsSymbolic = true;
        } else {
            // Any other operand is expected to be a string constant; the assertion checks this
            // when assertions are enabled.
            assert lhs instanceof StringConstant : lhs.getClass();
            isString = true;
        }

        // EQUALS arrives with a null operator from resolve(IRFunCall), so the operator must be set
        // here before isUnary is read.
        if (bitSet.get(VirtualOperator.EQUALS.ordinal())) {
            operator = IROperators.EQUAL;
        }

        // Binary operators need a known right operand; for unary operators rhs is cleared so the
        // folding below sees null.
        if (!operator.isUnary()) {
            if (rhs == null)
                return null;
            if (rhs instanceof FloatingPointConstant)
                return null;
            if (rhs instanceof BooleanConstant) {
                rhsBool = ((BooleanConstant) rhs).getValue();
                if (rhsBool)
                    rhsVal = 1;
            } else if (rhs instanceof IntegerConstant) {
                rhsVal = ((IntegerConstant) rhs).intValue();
                if (rhsVal != 0)
                    rhsBool = true;
            } else if (rhs instanceof NullConstant) {
                rhsNull = true;
            } else if (rhs instanceof ClassLiteralConstant) {
                isClass = true;
            } else if (rhs instanceof EnumConstant) {
                isEnum = true;
            } else if (rhs instanceof FunctionPointerConstant) {
                return null;
            } else if (rhs instanceof ArrayConstant) {
                return null;
            } else if (rhs instanceof SymbolicConstant) {
                rhsIsSymbolic = true;
            } else {
                assert rhs instanceof StringConstant;
                isString = true;
            }
        } else {
            rhs = null;
        }

        if (!lhsIsSymbolic && !rhsIsSymbolic) {
            ConstantValue rv = null;
            // With a null side, x == null is true only when both sides are null, and != is true
            // when either side is not null; other operators on null give null.
            if (rhsNull || lhsNull) {
                if (operator == IROperators.EQUAL)
                    rv = new BooleanConstant(rhsNull && lhsNull);
                if (operator == IROperators.NOT_EQUAL)
                    rv = new BooleanConstant(!rhsNull || !lhsNull);
            } else if (isClass) {
                if (lhs instanceof ClassLiteralConstant && rhs instanceof ClassLiteralConstant) {
                    final boolean same = ((ClassLiteralConstant) lhs).getType().equals(((ClassLiteralConstant) rhs).getType());
                    if (operator == IROperators.EQUAL)
                        rv = new BooleanConstant(same);
                    if (operator == IROperators.NOT_EQUAL)
                        rv = new BooleanConstant(!same);
                }
            } else if (isEnum) {
                if (lhs instanceof EnumConstant && rhs instanceof EnumConstant) {
                    final boolean same = lhs.equals(rhs);
                    if (operator == IROperators.EQUAL)
                        rv = new BooleanConstant(same);
                    if (operator == IROperators.NOT_EQUAL)
                        rv = new BooleanConstant(!same);
                }
            } else if (isString && bitSet.get(VirtualOperator.EQUALS.ordinal())) {
                if (lhs instanceof StringConstant && rhs instanceof StringConstant) {
                    rv = new BooleanConstant(lhs.equals(rhs));
                }
            } else {
                // Integer arithmetic uses Java int, so results wrap, e.g. Integer.MAX_VALUE + 1
                // gives Integer.MIN_VALUE; division and remainder by zero give null.
                switch (operator) {
                    case ADD:
                        if (isString)
                            rv = new StringConstant(lhs.toString() + rhs.toString());
                        else
                            rv = new IntegerConstant(lhsVal + rhsVal);
                        break;
                    case SUBTRACT:
                        rv = new IntegerConstant(lhsVal - rhsVal);
                        break;
                    case MULTIPLY:
                        rv = new IntegerConstant(lhsVal * rhsVal);
                        break;
                    case DIVIDE:
                        if (rhsVal != 0)
                            rv = new IntegerConstant(lhsVal / rhsVal);
                        break;
                    case MOD:
                        if (rhsVal != 0)
                            rv = new IntegerConstant(lhsVal % rhsVal);
                        break;
                    case AND:
                        rv = new IntegerConstant(lhsVal & rhsVal);
                        break;
                    case OR:
                        rv = new IntegerConstant(lhsVal | rhsVal);
                        break;
                    case XOR:
                        rv = new IntegerConstant(lhsVal ^ rhsVal);
                        break;
                    case LSHIFT:
                        rv = new IntegerConstant(lhsVal << rhsVal);
                        break;
                    case RSHIFT:
                        rv = new IntegerConstant(lhsVal >> rhsVal);
                        break;
                    case BWRSHIFT:
                        rv = new IntegerConstant(lhsVal >>> rhsVal);
                        break;
                    // Equality on non-strings needs both the numeric value and the truth flag to
                    // match, so true == 1 gives true and 0 == false gives true.
                    case EQUAL:
                        if (!isString)
                            rv = new BooleanConstant(lhsVal == rhsVal && lhsBool == rhsBool);
                        break;
                    case NOT_EQUAL:
                        if (!isString)
                            rv = new BooleanConstant(lhsVal != rhsVal || lhsBool != rhsBool);
                        break;
                    case LESS_THAN:
                        rv = new BooleanConstant(lhsVal < rhsVal);
                        break;
                    case GREATER_THAN:
                        rv = new BooleanConstant(lhsVal > rhsVal);
                        break;
                    case LESS_THAN_EQUAL:
                        rv = new BooleanConstant(lhsVal <= rhsVal);
                        break;
                    case GREATER_THAN_EQUAL:
                        rv = new BooleanConstant(lhsVal >= rhsVal);
                        break;
                    case BWCOMPLEMENT:
                        rv = new IntegerConstant(~lhsVal);
                        break;
                    // A reference to a string constant yields the string itself.
                    case REF:
                        if (lhs instanceof StringConstant)
                            rv = lhs;
                        break;
                    case NOT:
                        rv = new BooleanConstant(!lhsBool);
                        break;
                    default:
                        break;
                }
            }
            return rv;
        }

        // Two symbolic constants are only compared for equality or inequality; any other case with
        // a symbolic side is logged as an internal warning and gives null.
        if (lhsIsSymbolic && rhsIsSymbolic && operator == IROperators.EQUAL)
            return new BooleanConstant(lhs.equals(rhs));
        if (lhsIsSymbolic && rhsIsSymbolic && operator == IROperators.NOT_EQUAL)
            return new BooleanConstant(!lhs.equals(rhs));

        MessageManager.warnInternal("Attempt to do arithmetic on a field tagged as a symbolic constant: "
                + ((SymbolicConstant) (lhsIsSymbolic ? lhs : rhs)).getName());
        return null;
    }

    /**
     * Terminal node carrying one known value; equality and hashing follow the value, so two
     * terminals for equal constants count as the same definition.
     */
    private final class ConstantTerminal extends DefChainTerminalNode {
        public final ConstantValue value;

        public ConstantTerminal(final ConstantValue value) {
            super();
            this.value = value;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            final ConstantTerminal that = (ConstantTerminal) o;

            return value.equals(that.value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public String toString() {
            return "[" + value + "]";
        }
    }

    /**
     * Marker node for an unknown value; equals accepts any UnresolvedNode, so nodes made by
     * getDefaultDef match the cached unresolved field.
     */
    private class UnresolvedNode extends DefChainTerminalNode {
        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }

        @Override
        public boolean equals(final Object obj) {
            return obj instanceof UnresolvedNode;
        }

        @Override
        public String toString() {
            return "Unresolved (Constant Value Resolver)";
        }
    }

    /**
     * A minimal DefinitionResolver ssi.
     */
    private static class SimpleResolver extends ConstantValueResolver {
        private SimpleResolver(final NstSpliceSsi ssi, final IRFunDecl func, final ConstantValueBuilder builder) {
            super(ssi, func, builder);
        }

        /**
         * Reads of any location, including fields and variables, resolve to the unresolved node
         * instead of following their definitions.
         */
        @Override
        protected List<DefChainNode> resolve(final IRLocation l) {
            return Arrays.asList((DefChainNode) unresolved);
        }

        @Override
        protected ConstantValueResolver getCvr() {
            // Shouldn't be asking for the CVR on a CVR.
            throw new IllegalStateException();
        }
    }

    /**
     * Definition whose earlier values are not consulted: resolveDefsI maps it straight to the
     * default definitions, so any read reaching it is unknown.
     */
    static final class KillDef extends Ssi.DefC {
        public final NstSpliceSsi.Selector[] path;

        public KillDef(final NstSpliceSsi.Selector[] path) {
            this.path = path;
        }
    }

    /**
     * Builder whose use-def finder adds kill definitions for locations whose reference is taken or
     * whose parent node is a call.
     */
    public static NstSpliceSsi.Builder getConservativeBuilder(final IRFunDecl func) {
        return new ConservativeBuilder(func);
    }

    private static final class ConservativeBuilder extends NstSpliceSsi.Builder {
        public ConservativeBuilder(final IRFunDecl func) {
            super(func, "ConstPropCon");
        }

        @Override
        protected NstUseDefFinder getUseDefFinder(final SsiGen.Builder.Tracker<NstSpliceSsi.BaseLoc> tracker) {
            return new ConservativeUseDefFinder(this, tracker);
        }
    }

    static final class ConservativeUseDefFinder extends NstSpliceSsi.UseDefFinder {
        public ConservativeUseDefFinder(final NstSpliceSsi.Builder builder, final SsiGen.Builder.Tracker<NstSpliceSsi.BaseLoc> tracker) {
            super(builder, tracker);
        }

        /**
         * After normal read handling, a location whose parent is a REF operation gets a KillDef
         * with an empty path at its base, and a location whose parent is a call gets a KillDef on
         * its own path extended by DEREFERENCE, so reads that reach those definitions become
         * unknown.
         */
        @Override
        protected void readL(final NstSpliceSsi.FullLoc fullLoc, final IRLocation loc) {
            super.readL(fullLoc, loc);
            if (loc.getParent() instanceof IROpExp && ((IROpExp) loc.getParent()).getOperator() == IROperators.REF)
                tracker.addDef(fullLoc.base, new KillDef(new NstSpliceSsi.Selector[0]), new SsiGen.Builder.VarAssigner<KillDef>() {
                    @Override
                    public void setVar(final KillDef def, final Ssi.Var var) {
                        // Kill definitions keep no link to a previous variable.
                    }

                    @Override
                    public String getName() {
                        return "ConservativeRefKill.Assigner";
                    }
                });
            else if (loc.getParent() instanceof IRFunCall) {
                // The new path keeps the location's own selectors and appends one DEREFERENCE, so
                // a path [f] becomes [f, DEREFERENCE].
                final NstSpliceSsi.Selector[] path = new NstSpliceSsi.Selector[fullLoc.path.length + 1];
                System.arraycopy(fullLoc.path, 0, path, 0, fullLoc.path.length);
                path[fullLoc.path.length] = NstSpliceSsi.Selector.DEREFERENCE;
                tracker.addDef(fullLoc.base, new KillDef(path), new SsiGen.Builder.VarAssigner<KillDef>() {
                    @Override
                    public void setVar(final KillDef def, final Ssi.Var var) {
                        // Kill definitions keep no link to a previous variable.
                    }

                    @Override
                    public String getName() {
                        return "ConservativeCallKill.Assigner";
                    }
                });
            }
        }
    }

    /**
     * Reads the value the literal node already holds; null means the literal has no constant form.
     */
    public static ConstantValue createConstantValue(final IRLiteralExp lit) {
        return lit.getConstantValue();
    }

    private static boolean isSymbolicConstant(final StorageMeta sm) {
        return false;
    }

    /**
     * SSA builder that records list operations described by ListOpSubRule rules: definitions of a
     * call's return value go into callDefs keyed by the call, and others become tracker
     * definitions at the affected argument's location.
     */
    public static class ConstantValueBuilder extends NstSpliceSsi.Builder {
        private IRFunDecl decl;
        /**
         * Multimap from a call to the definitions describing its return value; read by
         * resolve(IRFunCall) through getCallDefs.
         */
        private GMultiMap<IRFunCall, Ssi.DefC> callDefs = new GMultiMap<IRFunCall, Ssi.DefC>();

        public ConstantValueBuilder(final IRFunDecl func) {
            super(func, "ConstantValue");
            this.decl = func;
        }

        List<Ssi.DefC> getCallDefs(final IRFunCall c) {
            return callDefs.getList(c);
        }

        @Override
        protected NstUseDefFinder getUseDefFinder(final SsiGen.Builder.Tracker<NstSpliceSsi.BaseLoc> tracker) {
            return new UseDefFinder(this, tracker);
        }

        /**
         * Converts a ParameterLocation to a Location.
         *
         * @param call Pre-Resolved call.
         * @param pl   parameter location to convert.
         * @return Simple Location of the Parameter, or null if failed.
         */
        private Location getLocForParameter(final IRFunCall call, final ParameterLocation pl) {
            final IRLocation arg;
            try {
                arg = Parameter.getArgument(call, pl.parameter);
            } catch (Parameter.NoSuchArgumentException nsa) {
                return null;
            }
            // The argument is turned into a base location, and the rule's access path is composed
            // onto the argument's own path; a null location stops the conversion.
            final Location l = DefinitionResolver.mkLoc(arg, (ConstantValueResolver) null);
            if (l == null) return null;
            return new Location(l.base, AccessPath.compose(l.accessPath, pl.accessPath));
        }

        class UseDefFinder extends NstSpliceSsi.UseDefFinder {
            private UseDefFinder(final NstSpliceSsi.Builder builder, final SsiGen.Builder.Tracker<NstSpliceSsi.BaseLoc> tracker) {
                super(builder, tracker);
            }

            /**
             * Registers a use of the rule's argument at its base location and returns it so the
             * definitions built in call can resolve it later; returns null when the argument can't
             * be located.
             */
            public GenericUse addUse(IRFunCall call, ParameterLocation in) {
                GenericUse use = null;
                final Location l = getLocForParameter(call, in);
                if (l != null) {
                    use = new GenericUse(l.accessPath);
                    tracker.addUse(l.base, use, GenericUse.ASSIGNER);
                }
                return use;
            }

            /**
             * For calls that carry no list rule, an argument whose written type has java.util.List
             * among its supertypes gets a KillDef on its dereferenced path, so list contents known
             * before such a call read as unknown after it. Calls with list rules are left to call,
             * and locations with no written type or TypeMeta are skipped.
             */
            @Override
            protected void readL(NstSpliceSsi.FullLoc fullLoc, IRLocation loc) {
                super.readL(fullLoc, loc);
                if (loc.getParent() instanceof IRFunCall) {
                }
                else {
                    return;
                }

                IRFunCall call = (IRFunCall) loc.getParent();

                RuleSet ruleSet = Rules.getRuleSet();
                FunMeta meta = call.getPrimaryFunResolution();

                if (meta != null) {
                    List<SKYRule> rules = ruleSet.getRulesForFunction(meta, ListRule.ListOpSubRule.class);
                    //存在规则的不需要处理
                    if (!rules.isEmpty()) {
                        return;
                    }
                }
                Type type = loc.getTypeAsWritten(true);
                if (type == null) {
                    return;
                }
                TypeMeta typeMeta = type.getTypeMeta();
                if (typeMeta == null) {
                    return;
                }
                boolean isList = StructuralCommon.superTypeMetasContains(typeMeta, "java.util.List");
                if (!isList) {
                    return;
                }
                NstSpliceSsi.Selector[] path = new NstSpliceSsi.Selector[fullLoc.path.length + 1];
                System.arraycopy(fullLoc.path, 0, path, 0, fullLoc.path.length);
                path[fullLoc.path.length] = NstSpliceSsi.Selector.DEREFERENCE;
                tracker.addDef(fullLoc.base, new KillDef(path), new SsiGen.Builder.VarAssigner<KillDef>() {
                    @Override
                    public void setVar(final KillDef def, final Ssi.Var var) {
                        // Kill definitions keep no link to a previous variable.
                    }

                    @Override
                    public String getName() {
                        return "ListDerefKill.Assigner";
                    }
                });
            }

            /**
             * For each list-operation rule on the callee, records uses of the list, index and
             * value arguments. Rules other than GET build a ListFunctionDef, Complete when the
             * list path is empty and Partial otherwise, registered on the call when the list is
             * the return value or as a definition of the list argument. GET and REMOVE rules whose
             * value is the return value also add an ElementFunctionDef for the call's result.
             */
            @Override
            public void call(final IRFunCall call) {
                final RuleSet ruleSet = Rules.getRuleSet();
                final FunMeta meta = call.getPrimaryFunResolution();
                if (meta == null) {
                    return;
                }
                final List<SKYRule> rules = ruleSet.getRulesForFunction(meta, ListRule.ListOpSubRule.class);
                if (rules.isEmpty()) {
                    return;
                }

                for (final SKYRule rule : rules) {

                    // Entries that are not ListOpSubRule, and read sub-rules, are ignored by this
                    // loop.
                    if (!(rule instanceof ListOpSubRule) || rule instanceof ReadSubRule) {
                        continue;
                    }

                    final ListOpSubRule listOpSubRule = ((ListOpSubRule) rule);

                    final ListType listType = listOpSubRule.getListType();

                    GenericUse listUse = null;
                    GenericUse indexUse = null;
                    GenericUse valueUse = null;

                    final ParameterLocation listP = listOpSubRule.getList();
                    final ParameterLocation indexP = listOpSubRule.getIndex();
                    final ParameterLocation valueP = listOpSubRule.getValue();

                    listUse = addUse(call, listP);

                    if (indexP != null) {
                        indexUse = addUse(call, indexP);
                    }
                    if (valueP != null) {
                        valueUse = addUse(call, valueP);
                    }

                    ListFunctionDef lcd = null;
                    if (listType != ListType.GET) {
                        if (listP.accessPath.size() == 0) {
                            lcd = new ListFunctionDef.Complete(listUse, indexUse, valueUse, listOpSubRule);

                        } else {
                            lcd = new ListFunctionDef.Partial(listUse, indexUse, valueUse, listOpSubRule, listP.accessPath);
                        }
                        // A rule whose list parameter is RETURN describes the call's result and is
                        // kept in callDefs for resolve(IRFunCall); otherwise the list argument
                        // itself is redefined.
                        if (listP.parameter == Parameter.RETURN) {
                            callDefs.putIntoList(call, lcd);
                        } else {
                            final Location j = getLocForParameter(call, listP);
                            if (j != null) {
                                tracker.addDef(j.base, lcd, ConstantValueResolver.ASSIGNER);
                            }
                        }
                    }
                    // GET and REMOVE rules must name a value parameter, since valueP is read here
                    // without a null test.
                    if (listType == ListType.GET || listType == ListType.REMOVE) {
                        if (valueP.parameter == Parameter.RETURN) {
                            // When a list definition was just added, a second list use is recorded
                            // after it and the element definition is built on that newer use.
                            if (lcd != null) {
                                listUse = addUse(call, listP);
                            }
                            ElementFunctionDef ccd = null;
                            // An empty value path yields the Complete form, otherwise Partial with
                            // that path.
                            if (valueP.accessPath.size() == 0) {
                                ccd = new ElementFunctionDef.Complete(listUse, indexUse);
                            } else {
                                ccd = new ElementFunctionDef.Partial(listUse, indexUse, valueP.accessPath);
                            }
                            if (valueP.parameter == Parameter.RETURN) {
                                callDefs.putIntoList(call, ccd);
                            } else {
                                final Location j = getLocForParameter(call, valueP);
                                if (j != null) {
                                    tracker.addDef(j.base, ccd, ConstantValueResolver.ASSIGNER);
                                    tracker
                                            .addUse(j.base, new ElementFunctionDef.Read(ccd), ElementFunctionDef.VAR_ASSIGNER_ASSIGN_READ);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Definition standing for an element read from a list at an index; toTerminals resolves the
     * list and index uses and folds them with LISTGET. The previous variable is filled by
     * VAR_ASSIGNER_ASSIGN_READ through a Read use, and Partial uses it to carry the rest of the
     * earlier value.
     */
    public static abstract class ElementFunctionDef extends Ssi.DefC {
        protected GenericUse listUse;
        protected GenericUse indexUse;
        private Ssi.Var previous;

        public Ssi.Var getPrevious() {
            return previous;
        }

        public void setPrevious(final Ssi.Var previous) {
            this.previous = previous;
        }

        /**
         * Copies the variable the tracker assigns to a Read use into the previous field of the
         * Read's definition.
         */
        public static final SsiGen.Builder.VarAssigner<Read> VAR_ASSIGNER_ASSIGN_READ = new SsiGen.Builder.VarAssigner<Read>() {
            @Override
            public void setVar(final Read node, final Ssi.Var var) {
                node.def.previous = var;
            }

            @Override
            public String getName() {
                return "Unknown";
            }
        };

        protected ElementFunctionDef(final GenericUse listUse, final GenericUse indexUse) {
            this.listUse = listUse;
            this.indexUse = indexUse;
        }

        public abstract AccessPath getPath();

        public abstract List<DefChainNode> toTerminals(ConstantValueResolver resolver);

        public static final class Complete extends ElementFunctionDef {
            public Complete(final GenericUse listUse, GenericUse indexUse) {
                super(listUse, indexUse);
            }

            @Override
            public AccessPath getPath() {
                return AccessPath.IDENTITY;
            }

            @Override
            public String toString() {
                return "ElementFunctionDef.Complete{" + super.toString() + "}";
            }

            /**
             * Resolves list and index definitions, narrowing each by its use path when that path
             * is not IDENTITY, and folds every list and index pair with LISTGET; list [5, 6] with
             * index 0 gives 5.
             */
            @Override
            public List<DefChainNode> toTerminals(ConstantValueResolver resolver) {

                List<DefChainNode> listDefs = resolver.resolveDefs(listUse.var);
                if (!listUse.path.equals(AccessPath.IDENTITY)) {
                    listDefs = resolver.new ExtractBuilder(listUse.path).apply(listDefs);
                }
                List<DefChainNode> indexDefs = resolver.resolveDefs(indexUse.var);
                if (!indexUse.path.equals(AccessPath.IDENTITY)) {
                    indexDefs = resolver.new ExtractBuilder(indexUse.path).apply(indexDefs);
                }
                return resolver.calcDefChainNode(listDefs, indexDefs, VirtualOperator.LISTGET.getBitSet());

            }
        }

        public static class Partial extends ElementFunctionDef {
            public AccessPath path;

            public Partial(final GenericUse listUse, GenericUse indexUse, AccessPath path) {
                super(listUse, indexUse);
                this.path = path;
            }

            @Override
            public AccessPath getPath() {
                return path;
            }

            @Override
            public String toString() {
                return "ElementFunctionDef.Partial{" + super.toString() + " path:" + path + "}";
            }

            /**
             * Folds the element as Complete does, then wraps each element node in a Compose at
             * this definition's path. With a previous variable, a weak update at that path adds
             * its definitions as they are, while a strong one passes them through a
             * ChainNodeBuilder whose build returns each node unchanged.
             */
            @Override
            public List<DefChainNode> toTerminals(final ConstantValueResolver resolver) {
                List<DefChainNode> result = new ArrayList<DefChainNode>();

                List<DefChainNode> listDefs = resolver.resolveDefs(listUse.var);
                if (!listUse.path.equals(AccessPath.IDENTITY)) {
                    listDefs = resolver.new ExtractBuilder(listUse.path).apply(listDefs);
                }
                List<DefChainNode> indexDefs = resolver.resolveDefs(indexUse.var);
                if (!indexUse.path.equals(AccessPath.IDENTITY)) {
                    indexDefs = resolver.new ExtractBuilder(indexUse.path).apply(indexDefs);
                }
                final List<DefChainNode> valueDefs = resolver.calcDefChainNode(listDefs, indexDefs, VirtualOperator.LISTGET.getBitSet());

                // The element values are placed at this definition's path
                new ChainNodeBuilder() {
                    @Override
                    public DefChainNode build(final DefChainNode prev) throws NoFlowException {
                        return resolver.new Compose(prev, path);
                    }
                }.apply(valueDefs, result);
                if (getPrevious() == null) {
                    return result;
                }

                final List<DefChainNode> previousBase = resolver.resolveDefs(getPrevious());
                if (resolver.isWeakUpdate(path)) {
                    result.addAll(previousBase);
                } else {
                    new ChainNodeBuilder() {
                        @Override
                        public DefChainNode build(final DefChainNode prev) throws NoFlowException {
                            return prev;
                        }
                    }.apply(previousBase, result);
                }
                return result;
            }
        }

        /**
         * Use whose assigned variable becomes the previous variable of the element definition it
         * wraps.
         */
        public static final class Read extends Ssi.UseC {
            public ElementFunctionDef def;

            public Read(final ElementFunctionDef def) {
                this.def = def;
            }

            @Override
            public String toString() {
                return "ElementFunctionDef.Read{" + def.toString() + "}";
            }
        }
    }

    /**
     * Use of one rule argument: the access path inside the base location, and the SSA variable
     * that ASSIGNER stores once the tracker assigns one; toTerminals reads var, so it must be set
     * before list or element definitions are resolved.
     */
    private static class GenericUse extends Ssi.UseC {
        public GenericUse(final AccessPath path) {
            this.path = path;
        }

        public static final SsiGen.Builder.VarAssigner<GenericUse> ASSIGNER = new SsiGen.Builder.VarAssigner<GenericUse>() {
            @Override
            public void setVar(final GenericUse use, final Ssi.Var var) {
                use.var = var;
            }

            @Override
            public String getName() {
                return "FragmentResolver.Assigner";
            }
        };

        private final AccessPath path;
        private Ssi.Var var;
    }

    /**
     * Definition standing for a list after an init, add or remove operation from a ListOpSubRule;
     * toTerminals builds the new list values, and the previous variable feeds the Partial form's
     * update of the old value. GET rules never create one.
     */
    public static abstract class ListFunctionDef extends Ssi.DefC {
        protected GenericUse listUse;
        protected GenericUse indexUse;
        protected GenericUse valueUse;
        protected ListOpSubRule listRule;
        private Ssi.Var previous;

        public Ssi.Var getPrevious() {
            return previous;
        }

        public void setPrevious(final Ssi.Var previous) {
            this.previous = previous;
        }

        protected ListFunctionDef(final GenericUse listUse, final GenericUse indexUse, final GenericUse valueUse, ListOpSubRule listRule) {
            this.listUse = listUse;
            this.indexUse = indexUse;
            this.valueUse = valueUse;
            this.listRule = listRule;
        }

        public abstract AccessPath getPath();

        public abstract List<DefChainNode> toTerminals(ConstantValueResolver resolver);

        public static final class Complete extends ListFunctionDef {
            public Complete(final GenericUse listUse, GenericUse indexUse, GenericUse valueUse, ListOpSubRule listRule) {
                super(listUse, indexUse, valueUse, listRule);
            }

            @Override
            public AccessPath getPath() {
                return AccessPath.IDENTITY;
            }

            @Override
            public String toString() {
                return "ListFunctionDef.Complete{" + super.toString() + "}";
            }

            /**
             * INIT gives a single empty array constant. Otherwise the list, plus the index and
             * value when present, are resolved and narrowed by their use paths, and every
             * combination is folded with LISTREMOVE for REMOVE rules and LISTADD for any other
             * type, so [1] with value 2 gives [1, 2].
             */
            @Override
            public List<DefChainNode> toTerminals(ConstantValueResolver resolver) {
                List<DefChainNode> newListDefs = null;
                final ListType listType = listRule.getListType();
                if (listType == ListType.INIT) {
                    newListDefs = Arrays.asList((DefChainNode) (resolver.new ConstantTerminal(ArrayConstant.EMPTY)));
                } else {
                    List<DefChainNode> listDefs = resolver.resolveDefs(listUse.var);
                    if (!listUse.path.equals(AccessPath.IDENTITY)) {
                        listDefs = resolver.new ExtractBuilder(listUse.path).apply(listDefs);
                    }
                    List<DefChainNode> indexDefs = null;
                    if (indexUse != null) {
                        indexDefs = resolver.resolveDefs(indexUse.var);
                        if (!indexUse.path.equals(AccessPath.IDENTITY)) {
                            indexDefs = resolver.new ExtractBuilder(indexUse.path).apply(indexDefs);
                        }
                    }
                    List<DefChainNode> valueDefs = null;
                    if (valueUse != null) {
                        valueDefs = resolver.resolveDefs(valueUse.var);
                        if (!valueUse.path.equals(AccessPath.IDENTITY)) {
                            valueDefs = resolver.new ExtractBuilder(valueUse.path).apply(valueDefs);
                        }
                    }
                    VirtualOperator virtualOperator = VirtualOperator.LISTADD;
                    if (listType == ListType.REMOVE) {
                        virtualOperator = VirtualOperator.LISTREMOVE;
                    }
                    newListDefs = resolver.calcDefChainNode(listDefs, indexDefs, valueDefs, virtualOperator.getBitSet());
                }
                return newListDefs;
            }
        }

        public static class Partial extends ListFunctionDef {
            public AccessPath path;

            public Partial(final GenericUse listUse, GenericUse indexUse, GenericUse valueUse, ListOpSubRule listRule, AccessPath path) {
                super(listUse, indexUse, valueUse, listRule);
                this.path = path;
            }

            @Override
            public AccessPath getPath() {
                return path;
            }

            @Override
            public String toString() {
                return "ListFunctionDef.Partial{" + super.toString() + " path:" + path + "}";
            }

            /**
             * Builds the new list values as Complete does, then composes each at this definition's
             * path; previous definitions are added as they are for a weak update, or through a
             * ChainNodeBuilder whose build returns each node unchanged otherwise.
             */
            @Override
            public List<DefChainNode> toTerminals(final ConstantValueResolver resolver) {
                List<DefChainNode> result = new ArrayList<DefChainNode>();

                List<DefChainNode> newListDefs = null;
                final ListType listType = listRule.getListType();
                if (listType == ListType.INIT) {
                    newListDefs = Arrays.asList((DefChainNode) (resolver.new ConstantTerminal(ArrayConstant.EMPTY)));
                } else {
                    List<DefChainNode> listDefs = resolver.resolveDefs(listUse.var);
                    if (!listUse.path.equals(AccessPath.IDENTITY)) {
                        listDefs = resolver.new ExtractBuilder(listUse.path).apply(listDefs);
                    }
                    List<DefChainNode> indexDefs = null;
                    if (indexUse != null) {
                        indexDefs = resolver.resolveDefs(indexUse.var);
                        if (!indexUse.path.equals(AccessPath.IDENTITY)) {
                            indexDefs = resolver.new ExtractBuilder(indexUse.path).apply(indexDefs);
                        }
                    }
                    List<DefChainNode> valueDefs = null;
                    if (valueUse != null) {
                        valueDefs = resolver.resolveDefs(valueUse.var);
                        if (!valueUse.path.equals(AccessPath.IDENTITY)) {
                            valueDefs = resolver.new ExtractBuilder(valueUse.path).apply(valueDefs);
                        }
                    }
                    VirtualOperator virtualOperator = VirtualOperator.LISTADD;
                    if (listType == ListType.REMOVE) {
                        virtualOperator = VirtualOperator.LISTREMOVE;
                    }
                    newListDefs = resolver.calcDefChainNode(listDefs, indexDefs, valueDefs, virtualOperator.getBitSet());
                }
                // The new list values are placed at this definition's path
                new ChainNodeBuilder() {
                    @Override
                    public DefChainNode build(final DefChainNode prev) throws NoFlowException {
                        return resolver.new Compose(prev, path);
                    }
                }.apply(newListDefs, result);

                if (getPrevious() == null) {
                    return result;
                }

                final List<DefChainNode> previousBase = resolver.resolveDefs(getPrevious());
                if (resolver.isWeakUpdate(path)) {
                    result.addAll(previousBase);
                } else {
                    new ChainNodeBuilder() {
                        @Override
                        public DefChainNode build(final DefChainNode prev) throws NoFlowException {
                            return prev;
                        }
                    }.apply(previousBase, result);
                }
                return result;
            }
        }

    }
}
