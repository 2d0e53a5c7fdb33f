/*
 * Computes, for a string expression in one function, the set of literal fragments whose
 * concatenation can produce it. create first runs SsiGen with a FragmentBuilder. That builder asks
 * the rule set which calls move string data and records them as uses and defs. Some defs go into
 * the SSI through the tracker; defs for return values are kept per call in the builder.
 * getFragments then walks definitions through the inherited resolver. Literals become complete
 * fragments, ADD or CONCATENATE combines both sides pairwise, and rule-driven defs concatenate
 * their inputs' fragments. Oversized sets, timeouts and failures all collapse to {UNKNOWN}.
 */
package cn.com.solbevel.scan.analyzer.constants.stringfragment;

import cn.com.solbevel.messaging.Message;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.scan.analyzer.TimeLimitExceededException;
import cn.com.solbevel.scan.analyzer.dataflow.DefinitionResolver;
import cn.com.solbevel.scan.analyzer.util.Location;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;
import cn.com.solbevel.scan.analyzer.util.NstUseDefFinder;
import cn.com.solbevel.scan.analyzer.util.Ssi;
import cn.com.solbevel.scan.analyzer.util.SsiGen;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.TimeLimit;
import cn.com.solbevel.scan.util.collections.GMultiMap;
import cn.com.solbevel.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The following class resolves string fragments, sets of string literals that
 * are concatenated to make the input string.
 */
public class FragmentResolver extends DefinitionResolver implements TimeLimit.TimeLimitedJob {

    /**
     * The largest number of fragments tracked before we give up and
     * return UNKNOWN.
     */
    private static final int MAX_SET_SIZE = 100;
    /**
     * Holds the rule-driven defs recorded while the SSI was built; resolve(IRFunCall) reads them
     * back.
     */
    private final FragmentBuilder builder;
    /**
     * Budget handed to TimeLimit for each getFragments call.
     */
    private static final long MAX_TIME_PER_EXPR = 30000L;
    // Set by the time limit, checked and cleared during definition resolution
    private boolean timeExpired = false;

    /**
     * Never returns an empty set; every failure path yields {UNKNOWN}.
     */
    Set<StringFragment> getFragments(IRExpression expr) {
        // Clears a flag a previous, expired run might have left set, so this run is not aborted at
        // once.
        timeExpired = false;
        TimeLimit.startTask(this, MAX_TIME_PER_EXPR);
        try {
            // toFragments maps each resolved node to a fragment and turns an empty result into
            // {UNKNOWN}.
            return toFragments(resolve(expr));
        } catch (TimeLimitExceededException te) {
            MessageManager.log("Time limit exceeded determining string fragments for expression");
            return Collections.singleton(StringFragment.UNKNOWN);
        } catch (OutOfMemoryError e) {
            MessageManager.log("Unable to determine string fragments");
            return Collections.singleton(StringFragment.UNKNOWN);
        } catch (Exception t) {
            MessageManager.warnInternal("Unexpected exception determining string fragments", t);
            return Collections.singleton(StringFragment.UNKNOWN);
        } finally {
            // Ends the timed task on every path, including the UNKNOWN fallbacks.
            TimeLimit.endTask(this, false);
        }
    }

    /**
     * The builder must run through SsiGen before resolution, because resolve(IRFunCall) relies on
     * the call defs it records during that pass.
     */
    public static FragmentResolver create(IRFunDecl func, FragmentRuleSet rules) {
        FragmentBuilder builder = new FragmentBuilder(func, rules);
        NstSpliceSsi ssi = SsiGen.run(builder, false, func.getBasicBlockGraph());
        return new FragmentResolver(ssi, func, builder);
    }

    private FragmentResolver(NstSpliceSsi ssi, IRFunDecl func, FragmentBuilder builder) {
        super(ssi, func);
        this.builder = builder;
    }

    @Override
    public void timeExpired() {
        // Runs from the time limit and only sets a flag; resolveDefsHook turns it into an
        // exception inside the resolution on the working thread.
        timeExpired = true;
    }

    @Override
    protected void resolveDefsHook(Ssi.Var var) {
        // Checked on each definition lookup, so an expired budget stops resolution at the next
        // lookup; the flag is reset before throwing.
        if (timeExpired) {
            timeExpired = false;
            throw new TimeLimitExceededException(new Message(Message.INTERNAL_WARNING, "FragmentResolver time limit exceeded"));
        }
    }

    @Override
    protected boolean useFixedPointResolution() {
        return false;
    }


    @Override
    protected Collection<Identity> filter(List<DefChainNode> in) {
        // A definition list with more than 100 alternatives is replaced by the unknown default
        // before the base filtering runs.
        if (in.size() > MAX_SET_SIZE) {
            in = defaultDef;
        }
        return super.filter(in);
    }

    @Override
    protected DefChainTerminalNode getDefaultDef() {
        // The default definition is a terminal holding the UNKNOWN fragment.
        return new StringFragmentTerminal(StringFragment.UNKNOWN);
    }


    @Override
    protected List<DefChainNode> resolve(IROpExp e) {
        // Only addition and string concatenation combine fragments; any other operator yields the
        // unknown default.
        if (e.getOperator() != IROperators.ADD && e.getOperator() != IROperators.CONCATENATE) {
            return defaultDef;
        }

        // Each side resolves to a list of alternatives, and their cross product is bounded by
        // MAX_SET_SIZE; for example, 11 and 10 alternatives give 110, which returns the default
        // instead.
        List<DefChainNode> lhs = resolve(e.getLhs());
        List<DefChainNode> rhs = resolve(e.getRhs());

        // Too many combinations
        if ((lhs.size() * rhs.size()) > MAX_SET_SIZE) {
            return defaultDef;
        }

        // Building the combinations
        Set<StringFragment> result = new HashSet<StringFragment>();
        // Every left fragment is appended to every right one; the HashSet drops duplicate results.
        for (DefChainNode l : lhs) {
            StringFragment lv = toFragment(l);
            for (DefChainNode r : rhs) {
                StringFragment rv = toFragment(r);
                StringFragment opYield = lv.append(rv);
                result.add(opYield);
            }
        }
        return toNodes(result);
    }

    @Override
    protected List<DefChainNode> resolve(IRFunCall c) {
        // Only calls matched by a rule with a RETURN output have entries here; other calls give
        // null and fall back to unknown.
        List<Ssi.DefC> forReturn = builder.getCallDefs(c);
        if (forReturn != null) {
            List<DefChainNode> result = new ArrayList<DefChainNode>();
            for (Ssi.DefC def : forReturn) {
                // Only FunctionDef entries contribute; each is evaluated by resolving its recorded
                // inputs.
                if (def instanceof FunctionDef) {
                    FunctionDef fd = (FunctionDef) Util.cast(def);
                    result.addAll(fd.toTerminals(this));
                }
            }
            return result;
        } else {
            return defaultDef;
        }
    }

    @Override
    protected List<DefChainNode> resolveDefsI(Ssi.Def def, Ssi.Var base) {
        // Defs the builder added for rule outputs are evaluated by concatenating their inputs; all
        // other defs use the base resolution.
        if (def instanceof FunctionDef) {
            FunctionDef fd = (FunctionDef) Util.cast(def);
            return fd.toTerminals(this);
        } else {
            return super.resolveDefsI(def, base);
        }
    }

    @Override
    protected List<DefChainNode> resolve(IRLiteralExp lit) {
        String result = null;
        // Every listed literal kind becomes its literal text; CLASS uses the string value instead,
        // and any other kind is flagged and then treated like the listed kinds.
        switch (lit.getType()) {
            case STRING:
            case CHAR:
            case BOOLEAN:
            case INT:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case NULL:
                result = lit.literalString();
                break;
            case CLASS:
                result = lit.getStringValue();
                break;
            default:
                Util.assertBadType(lit);
                result = lit.literalString();
                break;
        }
        // A literal is a complete fragment, unlike UNKNOWN, whose content is not known.
        StringFragment sf = StringFragment.createComplete(result);
        return Arrays.asList(new DefChainNode[] {new StringFragmentTerminal(sf)});
    }

    private static StringFragment toFragment(DefChainNode node) {
        // Only a bare node, with no extraction and no composition, whose base is a fragment
        // terminal gives a known fragment; declarations, input points and any node with an access
        // path applied give UNKNOWN.
        if (node.getExtraction().size() == 0 && node.getComposition().size() == 0) {
            if (node.getBase() instanceof DefinitionResolver.Declaration) {
                return StringFragment.UNKNOWN;
            } else if (node.getBase() instanceof DefinitionResolver.InputPoint) {
                return StringFragment.UNKNOWN;
            } else if (node.getBase() instanceof StringFragmentTerminal) {
                return ((StringFragmentTerminal) node.getBase()).fragment;
            } else {
                Util.assertBadType(node.getBase());
                return StringFragment.UNKNOWN;
            }
        }
        return StringFragment.UNKNOWN;
    }

    private static Set<StringFragment> toFragments(List<DefChainNode> nodes) {
        if (nodes.isEmpty()) {
            return Collections.singleton(StringFragment.UNKNOWN);
        }
        Set<StringFragment> result = new HashSet<>();
        for (DefChainNode node : nodes) {
            result.add(toFragment(node));
        }
        return result;
    }

    private List<DefChainNode> toNodes(Collection<StringFragment> fragments) {
        // An empty fragment set resolves to the unknown default, not to an empty list.
        if (fragments.isEmpty()) {
            return defaultDef;
        }
        List<DefChainNode> result = new ArrayList<>(fragments.size());
        for (StringFragment fragment : fragments) {
            result.add(new StringFragmentTerminal(fragment));
        }
        return result;
    }

    /**
     * SSI builder that, during construction, turns calls matching a fragment rule into uses of
     * their input locations and defs of their output locations.
     */
    private static class FragmentBuilder extends NstSpliceSsi.Builder {
        private final IRFunDecl decl;
        private final FragmentRuleSet rules;
        /**
         * Return-value outputs have no location to define in the SSI, so their defs are kept per
         * call here.
         */
        private final GMultiMap<IRFunCall, Ssi.DefC> callDefs = new GMultiMap<IRFunCall, Ssi.DefC>();


        public FragmentBuilder(IRFunDecl func, FragmentRuleSet rules) {
            super(func, "StringFragment");
            this.decl = func;
            this.rules = rules;
        }

        List<Ssi.DefC> getCallDefs(IRFunCall c) {
            return callDefs.getList(c);
        }

        @Override
        protected NstUseDefFinder getUseDefFinder(SsiGen.Builder.Tracker<NstSpliceSsi.BaseLoc> tracker) {
            return new UseDefFinder(this, tracker);
        }

        /**
         * Returns null when the call lacks the parameter or its argument has no location;
         * otherwise the rule's access path is composed onto the argument's own path.
         */
        private Location getLocForParameter(IRFunCall call, ParameterLocation pl) {
            IRLocation arg;
            try {
                arg = Parameter.getArgument(call, pl.parameter);
            } catch (Parameter.NoSuchArgumentException nsa) {
                return null;
            }
            Location l = DefinitionResolver.mkLoc(arg, decl.getConstantValueResolver());
            if (l == null) {
                return null;
            }
            return new Location(l.base, AccessPath.compose(l.accessPath, pl.accessPath));
        }

        private class UseDefFinder extends NstSpliceSsi.UseDefFinder {
            private UseDefFinder(NstSpliceSsi.Builder builder, SsiGen.Builder.Tracker<NstSpliceSsi.BaseLoc> tracker) {
                super(builder, tracker);
            }

            @Override
            public void call(IRFunCall call) {
                // Calls with no rule add no uses or defs.
                FragmentRule rule = rules.getRule(call);
                if (rule == null) {
                    return;
                }
                List<GenericUse> input = new ArrayList<GenericUse>();
                // Inputs are collected in rule order, which is the concatenation order; for
                // append, this is the receiver followed by argument 0. An input with no location
                // is skipped and simply omitted from the concatenation.
                for (int i = 0; i < rule.in.length; i++) {
                    ParameterLocation in = rule.in[i];
                    Location l = getLocForParameter(call, in);
                    if (l == null) {
                        continue;
                    }
                    GenericUse use = new GenericUse(l.accessPath);
                    tracker.addUse(l.base, use, GenericUse.ASSIGNER);
                    input.add(use);
                }
                for (ParameterLocation outParam : rule.out) {
                    // Every output shares the same input list, so the receiver and the return
                    // value of append are computed the same way.
                    if (outParam.parameter == Parameter.RETURN) {
                        callDefs.putIntoList(call, new FunctionDef(input, outParam.accessPath));
                    } else {
                        Location outLocation = getLocForParameter(call, outParam);
                        if (outLocation == null) {
                            continue;
                        }
                        tracker.addDef(outLocation.base, new FunctionDef(input, outLocation.accessPath), FunctionDef.ASSIGNER);
                    }
                }
            }
        }
    }

    /**
     * Def whose value is the left-to-right concatenation of its input uses, with an optional
     * access path composed onto the result.
     */
    private static class FunctionDef extends Ssi.DefC {
        public static final SsiGen.Builder.VarAssigner<FunctionDef> ASSIGNER = new SsiGen.Builder.VarAssigner.DiscardingVarAssigner<FunctionDef>();

        public FunctionDef(List<GenericUse> in, AccessPath path) {
            this.in = Collections.unmodifiableList(in);
            this.path = path;
        }

        /**
         * Left fold of pairwise appends over the input sets. With no inputs, as in the no-argument
         * StringBuilder constructor, the result is the empty string. For [{"a","b"},{"c"}] the
         * size product is 2 and the result is {"ac","bc"}; a product above 100 gives {UNKNOWN}
         * before any append is done.
         */
        private static Set<StringFragment> concatSegments(List<Set<StringFragment>> input) {
            if (input.isEmpty()) {
                return Collections.singleton(StringFragment.EMPTY_STRING);
            }

            int resultSize = 1;
            for (Set<StringFragment> fragmentSet: input) {
                resultSize *= fragmentSet.size();
                if (resultSize > MAX_SET_SIZE) {
                    return Collections.singleton(StringFragment.UNKNOWN);
                }
            }

            // foldl over input with concat
            Set<StringFragment> concatenatedSoFarFromLeft = input.get(0);
            // Starts after the first set, which seeds the fold.
            Iterator<Set<StringFragment>> inputListIterator = input.listIterator(1);
            while (inputListIterator.hasNext()) { Set<StringFragment> rightFragmentSet = inputListIterator.next();
                Set<StringFragment> latestConcatenees = new HashSet<>();
                for (StringFragment leftOperand : concatenatedSoFarFromLeft) {
                    for (StringFragment rightOperand : rightFragmentSet) {
                        latestConcatenees.add(leftOperand.append(rightOperand));
                    }
                }
                concatenatedSoFarFromLeft = latestConcatenees;
            }
            return concatenatedSoFarFromLeft;
        }

        /**
         * Each input var is resolved recursively through the resolver, so a chain of appends works
         * back through earlier defs of the same builder variable.
         */
        private List<DefChainNode> toTerminals(FragmentResolver resolver) {
            List<Set<StringFragment>> fromInput = new ArrayList<Set<StringFragment>>();
            for (GenericUse input : in) {
                List<DefChainNode> defs = resolver.resolveDefs(input.var);
                // A non-identity input path is first applied as an extraction on the resolved
                // definitions.
                if (!input.path.equals(AccessPath.IDENTITY)) {
                    defs = resolver.new ExtractBuilder(input.path).apply(defs);
                }
                fromInput.add(toFragments(defs));
            }
            Set<StringFragment> strings = concatSegments(fromInput);
            List<DefChainNode> result = resolver.toNodes(strings);
            // A non-identity output path is reapplied as a composition on the produced terminals.
            if (!path.equals(AccessPath.IDENTITY)) {
                result = resolver.new ComposeBuilder(path).apply(result);
            }
            return result;
        }

        private final List<GenericUse> in;
        private final AccessPath path;
    }

    /**
     * Use of one input location; var stays null until the SSI builder assigns it through ASSIGNER,
     * and toTerminals reads it afterwards.
     */
    private static class GenericUse extends Ssi.UseC {
        public GenericUse(AccessPath path) {
            this.path = path;
        }

        public static final SsiGen.Builder.VarAssigner<GenericUse> ASSIGNER = new SsiGen.Builder.VarAssigner<GenericUse>() {
            @Override
            public void setVar(GenericUse use, Ssi.Var var) {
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
     * Terminal node carrying a computed fragment; equality and hashing follow the fragment, so
     * equal fragments are interchangeable in collections.
     */
    private class StringFragmentTerminal extends DefChainTerminalNode {
        private final StringFragment fragment;

        private StringFragmentTerminal(StringFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            StringFragmentTerminal terminal = (StringFragmentTerminal) o;

            return fragment.equals(terminal.fragment);

        }

        @Override
        public int hashCode() {
            return fragment.hashCode();
        }

        @Override
        public String toString() {
            return fragment.toString();
        }
    }
}
