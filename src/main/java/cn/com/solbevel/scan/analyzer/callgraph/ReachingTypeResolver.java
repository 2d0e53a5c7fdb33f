/*
 * Works out which type ranges can reach an expression by walking the definition chains from the
 * base DefinitionResolver and turning each chain terminal into a type range or a null "unresolved"
 * entry. The static helpers fetch the resolver stored on the expression's enclosing function
 * declaration. getAllTypes resolves chains, optionally wraps them with an extraction path, and
 * maps each one through getValues, where only an untransformed constant terminal gives a concrete
 * range. Per-node overrides take types from allocations, from field and variable reaching types,
 * from Objective-C alloc/init and Swift init calls, and from constant propagator results at call
 * returns and parameters. Sets larger than MAX_VALUES collapse to unresolved.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.scan.analyzer.constants.ConstantPropagator;
import cn.com.solbevel.scan.analyzer.dataflow.DefinitionResolver;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;
import cn.com.solbevel.scan.analyzer.util.Ssi;
import cn.com.solbevel.scan.ir.nodes.IRAllocation;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownFieldMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Concrete definition resolver for resolving reaching types.
 *
 */
public class ReachingTypeResolver extends DefinitionResolver {

    /**
     * Cap on how many values or chain nodes are kept. Above it, filter and toNodes replace the
     * whole list with the single unresolved node, so callers see null rather than a partial set.
     */
    private static final int MAX_VALUES = 128;

    /**
     * Returns the one type range reaching expr, or null when zero or several ranges reach it; a
     * lone unresolved entry also comes back as null.
     */
    public static TypeRange getSingleValue(IRExpression expr) {
        ReachingTypeResolver resolver = expr.getEnclosingFunDecl().getReachingTypeResolver();
        return resolver.getSingleType(expr);
    }

    public static Set<TypeRange> getAllValues(IRExpression expr) {
        ReachingTypeResolver resolver = expr.getEnclosingFunDecl().getReachingTypeResolver();
        return resolver.getAllTypes(expr);
    }

    /**
     * With complete set, a set containing any unresolved (null) entry is replaced by null, so a
     * non-null result lists every reaching type.
     */
    public static Set<TypeRange> getAllValues(IRExpression expr, boolean complete) {
        ReachingTypeResolver resolver = expr.getEnclosingFunDecl().getReachingTypeResolver();
        return resolver.getAllTypes(expr, null, complete);
    }

    public ReachingTypeResolver(NstSpliceSsi ssi, IRFunDecl func) {
        super(ssi, func);
    }

    @Override
    protected boolean useFixedPointResolution() {

        /*
         * Since we use the output of the ConstProp analysis of expressions to
         * model values at def points, we don't need to run the fixpoint
         * analysis here. TODO: Technically, only variables defined by constant
         * initializers need to be resolved. We may want to improve efficiency
         * here.
         */
        return false;
    }

    /**
     * The result is that of getSingleType(expr, null); null means that zero ranges, several
     * ranges, or only an unresolved entry were found.
     */
    public TypeRange getSingleType(IRExpression expr) {

        TypeRange value = getSingleType(expr, null);
        if (value != null) {
            return value;
        }

        return value;
    }

    /**
     * Returns the sole element of getAllTypes(expr) when exactly one is found; for example {T}
     * gives T, while {T, null} gives null.
     */
    public TypeRange getSingleType(IRExpression expr, AccessPath extraction) {
        Set<TypeRange> values = getAllTypes(expr);
        if (values.size() == 1) {
            return values.iterator().next();
        }
        return null;
    }

    public Set<TypeRange> getAllTypes(IRExpression expr) {
        return getAllTypes(expr, null, false);
    }

    /**
     * Null elements in the returned set stand for unresolved paths. For example, one chain ending
     * in a constant terminal for T and one ending in a declaration give {T, null}, and with
     * complete true that becomes null.
     */
    public Set<TypeRange> getAllTypes(IRExpression expr, AccessPath extraction, boolean complete) {

        List<DefChainNode> defs = resolve(expr, extraction);

        Set<TypeRange> values = getValues(defs);

        if (complete) {
            if (values.contains(null)) {
                return null;
            }
        }
        return values;
    }

    /**
     * An absent or identity extraction resolves directly; otherwise each resolved node is wrapped
     * in an Extract node carrying the path.
     */
    private List<DefChainNode> resolve(IRExpression expr, final AccessPath extraction) {

        if (extraction == null || extraction == AccessPath.IDENTITY) {
            return resolve(expr);
        }

        return new ChainNodeBuilder() {

            public DefChainNode build(DefChainNode prev) throws NoFlowException {
                return new Extract(prev, extraction);
            }

        }.apply(resolve(expr));

    }

    /**
     * More than MAX_VALUES chain nodes collapse to the unresolved node alone, which bounds the
     * cost of filtering.
     */
    @Override
    protected Collection<Identity> filter(List<DefChainNode> in) {
        if (in.size() > MAX_VALUES) {
            return super.filter(Arrays.asList(unresolved));
        }
        return super.filter(in);
    }

    /**
     * The default terminal uses identity equality and hashing, so it equals only itself; getValues
     * relies on this when it compares against the unresolved field by reference.
     */
    @Override
    protected DefChainTerminalNode getDefaultDef() {

        return new DefChainTerminalNode() {

            @Override
            public int hashCode() {
                return System.identityHashCode(this);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }

                return false;
            }

            @Override
            public String toString() {
                return "Unresolved";
            }
        };
    }

    /**
     * Literals contribute no type: the createType result is not used and the unresolved node is
     * returned.
     */
    @Override
    protected List<DefChainNode> resolve(IRLiteralExp e) {
        createType(e);
        DefChainNode n = unresolved;
        return Arrays.asList(n);
    }

    /**
     * An allocation yields its written type as one constant terminal.
     */
    @Override
    protected List<DefChainNode> resolve(IRAllocation ale) {
        return Arrays.asList(toNode(new TypeRange(ale.getTypeAsWritten())));
    }

    /**
     * Field accesses use the resolved field's reaching types unless the field is unknown, and
     * variable accesses use those of the declaration. When neither gives a non-empty set,
     * resolution falls back to the base def-use walk. Null entries become unresolved nodes through
     * toNode.
     */
    @Override
    protected List<DefChainNode> resolve(IRLocation loc) {
        Set<TypeRange> reachingTypes = null;
        if (loc instanceof IRFieldAccess) {
            FieldMeta fm = ((IRFieldAccess) loc).getFieldResolution();
            if (!(fm instanceof UnknownFieldMeta)) {
                reachingTypes = fm.getReachingTypes();
            }
        } else if (loc instanceof IRVarAccess) {
            IRVarDecl vd = ((IRVarAccess) loc).getResolvedDecl();
            reachingTypes = vd.getReachingTypes();
        }
        if (reachingTypes != null && !reachingTypes.isEmpty()) {
            List<DefChainNode> result = new ArrayList<>(reachingTypes.size());
            result.addAll(toNodesFromTypeMeta(reachingTypes));
            return result;
        }
        return super.resolve(loc);
    }

    /**
     * Operator expressions are never typed here.
     */
    @Override
    protected List<DefChainNode> resolve(IROpExp e) {
        return Collections.singletonList(unresolved);
    }

    /**
     * Tries three steps in order: Objective-C alloc on NSObject, then initializer calls that take
     * the receiver's types, then the constant propagator's return types. The last step gives
     * unresolved when there is no propagator or it has nothing.
     */
    @Override
    protected List<DefChainNode> resolve(IRFunCall c) {

        Language lang = c.getLanguage();

        if (lang.isObjC()) {
            // A call resolving to NSObject alloc, whose receiver resolves to one declaration of
            // pointer-to-metaclass type, yields a pointer to the named class; for example, a
            // receiver of type pointer to meta~Foo looks up Foo and yields a pointer to Foo.
            for (FunMeta tgt : c.getFunResolutionsOrEmpty()) {
                if (!tgt.getSimpleName().equals("alloc")) {
                    continue;
                }
                TypeMeta tgtIn = tgt.getEnclosingType();
                if (tgtIn == null || !tgtIn.getSimpleName().equals("NSObject")) {
                    continue;
                }

                List<DefChainNode> thisParamResult;
                try {
                    thisParamResult = resolve(Parameter.getArgument(c, Parameter.THIS));
                } catch (Parameter.NoSuchArgumentException ignored) {
                    continue;
                }
                // Only a single, untransformed declaration base is accepted; any other shape skips
                // this target.
                if (thisParamResult.size() != 1) {
                    continue;
                }
                DefChainNode chain = thisParamResult.get(0);
                if (chain.getComposition() != AccessPath.IDENTITY || chain.getExtraction() != AccessPath.IDENTITY) {
                    continue;
                }
                if (!(chain.getBase() instanceof Declaration)) {
                    continue;
                }
                Declaration base = ((Declaration) chain.getBase());
                Type thisTy = base.def.loc.getType();
                if (!(thisTy instanceof Type.PlainPointer)) {
                    continue;
                }
                thisTy = ((Type.PlainPointer) thisTy).getTarget();
                if (!(thisTy instanceof Type.Defined)) {
                    continue;
                }
                TypeMeta metaTy = thisTy.getTypeMeta();
                String typeName = metaTy.getUniqueName();
                if (!typeName.startsWith("meta~")) {
                    continue;
                }
                // Drops the five-character "meta~" prefix before the name-table lookup; an unknown
                // type lets the loop try the next target.
                typeName = typeName.substring(5);
                metaTy = NameTable.getBACKEND().getType(typeName, metaTy.getSourceLanguage());
                if (!(metaTy instanceof UnknownTypeMeta)) {
                    return Collections.singletonList(new ConstantTerminal(new TypeRange(Type.get(metaTy).getPointer())));
                }
            }
        }
        // Initializers (Objective-C init or initWith…, Swift "init^") resolve to whatever reaches
        // the receiver argument; a call with no receiver argument moves on to the next target.
        if (lang.isObjC() || lang.isSwift()) {
            for (FunMeta tgt : c.getFunResolutionsOrEmpty()) {
                String tgtName = tgt.getSimpleName();
                if ((lang.isObjC() && !"init".equals(tgtName) && !tgtName.startsWith("initWith")) ||
                        (lang.isSwift() && !"init^".equals(tgtName))) {
                    continue;
                }
                try {
                    return resolve(Parameter.getArgument(c, Parameter.THIS));
                } catch (Parameter.NoSuchArgumentException ignored) {
                }
            }
        }

        // getInstance may return null; toNodes then receives null and yields the unresolved node.
        Set<TypeRange> retVals = null;
        ConstantPropagator propagator = ConstantPropagator.getInstance();
        if (propagator != null) {
            retVals = propagator.getTypesAtReturn(c);
        }

        return toNodes(retVals);
    }

    /**
     * Parameter definitions take the propagator's types at that parameter when they are available;
     * with no propagator or a null result, the base resolution applies.
     */
    @Override
    protected List<DefChainNode> resolveDefsI(Ssi.Def d, Ssi.Var base) {

        if (d instanceof NstSpliceSsi.ParamDef) {
            ConstantPropagator propagator = ConstantPropagator.getInstance();
            if (propagator != null) {
                IRVarDecl varDecl = ((NstSpliceSsi.ParamDef) d).decl;
                Set<TypeRange> val = propagator.getTypesAtParam(varDecl);
                if (val != null) {
                    return toNodes(val);
                }
            }
        }

        return super.resolveDefsI(d, base);
    }

    /**
     * Null, empty or oversized sets, and sets left empty by scrubRawTypes, become one unresolved
     * node, while null members become unresolved nodes. The size limit is checked before
     * scrubbing.
     */
    private List<DefChainNode> toNodes(Set<TypeRange> values) {

        if (values == null || values.isEmpty()) {
            return Arrays.asList(unresolved);
        }

        if (values.size() > MAX_VALUES) {
            return Arrays.asList(unresolved);
        }

        ConstantPropagator prop = ConstantPropagator.getInstance();
        if (prop != null) {
            values = prop.scrubRawTypes(values);
        }

        if (values == null || values.isEmpty()) {
            return Arrays.asList(unresolved);
        }

        List<DefChainNode> result = new ArrayList<>();
        for (TypeRange v : values) {
            if (v == null) {
                result.add(unresolved);
                continue;
            }
            result.add(new ConstantTerminal(v));
        }
        return result;
    }

    /**
     * Null maps to the shared unresolved node.
     */
    private DefChainNode toNode(TypeRange value) {
        if (value == null) {
            return unresolved;
        }
        return new ConstantTerminal(value);
    }

    private List<DefChainNode> toNodesFromTypeMeta(Set<TypeRange> tyms) {
        List<DefChainNode> result = new ArrayList<>(tyms.size());
        for (TypeRange tm : tyms) {
            result.add(toNode(tm));
        }
        return result;
    }

    /**
     * Only a constant terminal with empty extraction and composition yields a concrete type. The
     * unresolved node, input points, declarations and transformed chains all give the set holding
     * just null, and any other base kind goes to Util.assertBadType.
     */
    private Set<TypeRange> getValues(DefChainNode def) {
        if (def.getExtraction().size() != 0 || def.getComposition().size() != 0) {
            // We are really only accessing the bottom of the chain, and the
            // top, but it's better to be conservative.
            return UNRESOLVED_SET;
        }

        if (def.getBase() == unresolved) {
            return UNRESOLVED_SET;
        } else if (def.getBase() instanceof InputPoint) {
            return UNRESOLVED_SET;
        } else if (def.getBase() instanceof Declaration) {
            return UNRESOLVED_SET;
        } else if (def.getBase() instanceof ConstantTerminal) {
            Set<TypeRange> result = new LinkedHashSet<>();
            result.add(((ConstantTerminal) def.getBase()).value);
            return result;
        } else {
            Util.assertBadType(def.getBase());
        }

        return UNRESOLVED_SET;
    }

    /**
     * LinkedHashSet keeps first-seen order and merges duplicates, so several chains ending in an
     * equal TypeRange count once.
     */
    private Set<TypeRange> getValues(List<DefChainNode> defs) {
        Set<TypeRange> result = new LinkedHashSet<>();
        for (DefChainNode def : defs) {
            result.addAll(getValues(def));
        }
        return result;
    }

    /**
     * This single-null set means "unresolved". It is unmodifiable because it is shared and is only
     * read, through addAll, into the result sets.
     */
    private static final Set<TypeRange> UNRESOLVED_SET =
            Collections.unmodifiableSet(new HashSet<TypeRange>(Arrays.asList((TypeRange) null)));

    /**
     * Takes the first element of the base class's defaultDef list; because field initializers run
     * after the superclass constructor, that list must already be filled by then.
     */
    protected final DefChainTerminalNode unresolved = (DefChainTerminalNode) this.defaultDef.get(0);

    /**
     * Always returns null, so literal types are not modelled.
     */
    public static Type createType(IRLiteralExp lit) {
        return null;
    }

    /**
     * A terminal node holding a single type range.
     */
    private final class ConstantTerminal extends DefChainTerminalNode {

        /**
         * Every construction site passes a non-null range, which equals and hashCode rely on.
         */
        public final TypeRange value;

        public ConstantTerminal(TypeRange value) {
            this.value = value;
        }

        /**
         * Equality and hashing follow the held TypeRange, so two terminals with equal ranges
         * compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ConstantTerminal that = (ConstantTerminal) o;

            return value.equals(that.value);

        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        /**
         * Prints the range in brackets, for example "[T]".
         */
        @Override
        public String toString() {
            return new StringBuilder("[")
                    .append(value)
                    .append("]")
                    .toString();
        }

    }
}
