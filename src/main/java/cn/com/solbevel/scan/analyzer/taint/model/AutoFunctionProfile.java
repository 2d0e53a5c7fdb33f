/*
 * Builds a taint profile for one function from the configured rule set, for the taint analyzer to
 * query at call sites and declarations. The constructor sorts the function's dataflow rules by
 * kind, settles which passthrough rules give way to map rules, and runs every structural rule
 * against the function once, before any call site is known. The get methods then turn each rule's
 * argument specifier into concrete parameter locations through toLocationList. They wrap each
 * match in one of the nested node classes and append the precomputed structural matches unchanged.
 * Every rule list is sorted by rule ID, so results come out in the same order on every run.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.java.rules.Conditional;
import cn.com.solbevel.java.rules.DataflowCleanseRule;
import cn.com.solbevel.java.rules.DataflowEntryPointRule;
import cn.com.solbevel.java.rules.DataflowPassthroughRule;
import cn.com.solbevel.java.rules.DataflowSinkRule;
import cn.com.solbevel.java.rules.DataflowSinkSourceRule;
import cn.com.solbevel.java.rules.DataflowSourceRule;
import cn.com.solbevel.java.rules.MapRule;
import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.Sink;
import cn.com.solbevel.java.rules.SinkSourceRule;
import cn.com.solbevel.java.rules.SourceRule;
import cn.com.solbevel.java.rules.TaintConditionEvaluator;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.java.rules.structural.AbstractTaintStructuralRule;
import cn.com.solbevel.java.rules.structural.CleanseFunctionRule;
import cn.com.solbevel.java.rules.structural.SinkFunctionStructuralRule;
import cn.com.solbevel.java.rules.structural.SourceFunctionStructuralRule;
import cn.com.solbevel.java.rules.structural.TransferFunctionStructuralRule;
import cn.com.solbevel.java.taint.CleanseFunctionMatch;
import cn.com.solbevel.java.taint.SinkFunctionMatch;
import cn.com.solbevel.java.taint.SourceFunctionMatch;
import cn.com.solbevel.java.taint.TransferFunctionMatch;
import cn.com.solbevel.scan.analyzer.taint.FunctionAnalyzer;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.ArgumentSpecifier;
import cn.com.solbevel.scan.util.Twin;
import cn.com.solbevel.scan.util.serialization.BackEndSerializable;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FTreeList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * Constructed once per function, after which all fields are fixed; each query allocates a fresh
 * result list, so callers may change what they get back without touching the profile.
 */
final class AutoFunctionProfile extends FunctionProfile {

    /**
     * Function whose parameter types, return type and vararg flag drive every location lookup in
     * toLocationList.
     */
    private final FunMeta fun;
    /**
     * Sink and sink-source rules. getSinks reads their sinks, and getSources reads their source
     * sub-rules under the same primary-sink gate.
     */
    private final List<SinkSourceRule> sinkRules;
    private final List<DataflowSourceRule> sourceRules;
    /**
     * Plain passthrough rules, plus the map passthrough sub-rules that replaced plain rules with
     * the same in/out pair, sorted together by rule ID.
     */
    private final List<DataflowPassthroughRule> passRules;
    private final List<DataflowEntryPointRule> entryRules;
    private final List<DataflowCleanseRule> cleanseRules;
    /**
     * Structural matches found in the constructor without a call site; each get method appends its
     * list as is.
     */
    private final List<Pair<ParameterLocation, Node>> characterizationSources;
    private final List<Pair<ParameterLocation, Node>> characterizationSinks;
    private final List<Pair<Twin<ParameterLocation>, PassthroughNode>> characterizationPassthroughs;
    private final List<Pair<ParameterLocation, PassthroughNode>> characterizationCleanses;
    /**
     * Profile built from this function's map operation rule, or null when it has none; hasMapRule
     * tests exactly this field.
     */
    private final MapFunctionProfile mapProfile;

    /**
     * Node for a structural transfer or cleanse rule. It has no sub-path, depth 0 and full
     * confidence, and equality rests only on the rule.
     */
    static class CharacterizationPassthroughNodeImpl implements PassthroughNode {

        private AbstractTaintStructuralRule rule;

        CharacterizationPassthroughNodeImpl(AbstractTaintStructuralRule rule) {
            this.rule = rule;
        }

        @Override
        public TaintPath getSubPath() {
            return TaintPath.getEMPTYPATH();
        }

        @Override public AbstractTaintStructuralRule getRule() {
            return rule;
        }

        /**
         * Flag changes apply only when the rule declares flags; otherwise the no-op sequence is
         * returned, so callers never receive null.
         */
        @Override public TaintFlagTransformation getFlagOps() {
            return rule.isFlags() ? TaintFlagTransformation.mk(rule.getPlusFlags(), rule.getMinusFlags()) : TaintFlagTransformation.NOOP_SEQUENCE;
        }

        @Override
        public int getDepth() {
            return 0;
        }

        @Override
        public float getConfidence() {
            return 1.0f;
        }

        @Override public boolean isAliasing() {
            return false;
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CharacterizationPassthroughNodeImpl that = (CharacterizationPassthroughNodeImpl) o;

            return rule.equals(that.rule);
        }

        @Override public int hashCode() {
            return rule.hashCode();
        }
    }

    /**
     * Cleanse node for a dataflow cleanse rule. Unlike the structural node, it always builds its
     * flag transformation from the rule's plus and minus flags.
     */
    static class CleansePassthroughNode implements PassthroughNode, BackEndSerializable {

        public final DataflowCleanseRule rule;

        public CleansePassthroughNode(DataflowCleanseRule rule) {
            this.rule = rule;
        }

        @Override public DataflowCleanseRule getRule() {
            return rule;
        }

        @Override
        public TaintPath getSubPath() {
            return TaintPath.getEMPTYPATH();
        }

        @Override public TaintFlagTransformation getFlagOps() {
            return TaintFlagTransformation.mk(rule.getPlusFlags(), rule.getMinusFlags());
        }

        @Override
        public int getDepth() {
            return 0;
        }

        @Override
        public float getConfidence() {
            return 1.0f;
        }

        @Override public boolean isAliasing() {
            return false;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CleansePassthroughNode that = (CleansePassthroughNode) o;

            return rule.equals(that.rule);
        }

        @Override
        public int hashCode() {
            return rule.hashCode();
        }
    }

    /**
     * Entry point tying a declaration's parameter location to the rule that marks it. Equality and
     * hash combine both fields, so one rule yields a distinct entry per location.
     */
    static class EntryPointImpl implements EntryPoint, BackEndSerializable {
        public final ParameterLocation input;
        public final DataflowEntryPointRule rule;

        public EntryPointImpl(ParameterLocation input, DataflowEntryPointRule rule) {
            this.input = input;
            this.rule = rule;
        }

        @Override
        public ParameterLocation getInput() {
            return input;
        }

        @Override
        public DataflowEntryPointRule getRule() {
            return rule;
        }

        @Override
        public NodeType getType() {
            return NodeType.ENTRY;
        }

        @Override
        public int getDepth() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            EntryPointImpl that = (EntryPointImpl) o;

            if (!input.equals(that.input)) return false;
            return rule.equals(that.rule);
        }

        @Override
        public int hashCode() {
            int result = input.hashCode();
            result = 31 * result + rule.hashCode();
            return result;
        }

        /**
         * Orders first by class name, so terminals of different kinds sort apart. The cast below
         * is reached only when both class names match, which makes it succeed. Ties are then
         * broken by rule and then by input location.
         */
        @Override
        public int compareTo(@NotNull TerminalNode o) {
            if (this == o) return 0;
            int cmp;
            if ((cmp = Util.compare(this.getClass().getName(), o.getClass().getName(), 1)) != 0) {
                return cmp;
            }

            EntryPointImpl epio = (EntryPointImpl) o;

            if ((cmp = Util.compare(rule, epio.rule, 1)) != 0) {
                return cmp;
            }

            if ((cmp = Util.compare(input, epio.input, 1)) != 0) {
                return cmp;
            }

            return 0;
        }
    }

    /**
     * Node for a dataflow passthrough rule. It carries the rule's flag changes and otherwise uses
     * the same fixed values as the other rule nodes: empty sub-path, depth 0, confidence 1.0, no
     * aliasing.
     */
    static class PassthroughNodeImpl implements PassthroughNode, BackEndSerializable {
        public final DataflowPassthroughRule rule;

        public PassthroughNodeImpl(DataflowPassthroughRule rule) {
            this.rule = rule;
        }

        @Override
        public TaintPath getSubPath() {
            return TaintPath.getEMPTYPATH();
        }

        @Override
        public DataflowPassthroughRule getRule() {
            return rule;
        }

        @Override
        public TaintFlagTransformation getFlagOps() {
            return TaintFlagTransformation.mk(rule.getPlusFlags(), rule.getMinusFlags());
        }

        @Override
        public int getDepth() {
            return 0;
        }

        @Override
        public float getConfidence() {
            return 1.0f;
        }

        @Override public boolean isAliasing() {
            return false;
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PassthroughNodeImpl that = (PassthroughNodeImpl) o;

            return rule.equals(that.rule);
        }

        @Override public int hashCode() {
            return rule.hashCode();
        }
    }

    /**
     * Sink terminal for one Sink of a sink-source rule. The rule is read through the sink, so two
     * terminals match only when both sink and rule match.
     */
    static class SinkTerminalImpl implements SinkTerminal, BackEndSerializable {
        public final Sink sink;

        public SinkTerminalImpl(Sink sink) {
            this.sink = sink;
        }

        @Override public SinkSourceRule getRule() {
            return sink.getRule();
        }

        @Override public Sink getSink() {
            return sink;
        }

        @Override
        public TaintConditionEvaluator.PartialEvaluation getFlagCheck() {
            return null;
        }

        @Override
        public NodeType getType() {
            return NodeType.SINK;
        }

        @Override
        public int getDepth() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SinkTerminalImpl that = (SinkTerminalImpl) o;

            return this.getRule().equals(that.getRule()) && this.sink.equals(that.sink);
        }

        @Override
        public int hashCode() {
            int result = sink.getRule().hashCode();
            result = 31 * result + sink.hashCode();
            return result;
        }

        /**
         * Same scheme as the entry point comparison: class name first, then rule, then the sink
         * itself.
         */
        @Override
        public int compareTo(@NotNull TerminalNode o) {
            if (this == o) return 0;
            int cmp;
            if ((cmp = Util.compare(this.getClass().getName(), o.getClass().getName(), 1)) != 0) {
                return cmp;
            }
            SinkTerminalImpl stio = (SinkTerminalImpl) o;

            if ((cmp = Util.compare(sink.getRule(), stio.getRule(), 1)) != 0) {
                return cmp;
            }
            if ((cmp = Util.compare(sink, stio.sink, 1)) != 0) {
                return cmp;
            }
            return 0;
        }
    }

    /**
     * Source terminal wrapping any rule that introduces taint, whether a dataflow source rule, a
     * source sub-rule of a sink-source rule, or a structural source rule.
     */
    static class SourceTerminalImpl implements SourceTerminal, BackEndSerializable {
        public final SKYRule rule;

        public SourceTerminalImpl(SKYRule rule) {
            this.rule = rule;
        }

        @Override public SKYRule getRule() {
            return rule;
        }

        @Override
        public NodeType getType() {
            return NodeType.SOURCE;
        }

        @Override
        public int getDepth() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SourceTerminalImpl that = (SourceTerminalImpl) o;

            return rule.equals(that.rule);
        }

        @Override
        public int hashCode() {
            return rule.hashCode();
        }

        /**
         * Terminals are ordered by class name and then by rule alone, matching equals, which also
         * looks only at the rule.
         */
        @Override
        public int compareTo(@NotNull TerminalNode o) {
            if (this == o) return 0;
            int cmp;
            if ((cmp = Util.compare(this.getClass().getName(), o.getClass().getName(), 1)) != 0) {
                return cmp;
            }
            if ((cmp = Util.compare(getRule(), o.getRule(), 1)) != 0) {
                return cmp;
            }
            return 0;
        }
    }

    public AutoFunctionProfile(FunMeta fun) {
        this.fun = fun;

        this.fun.definitionAvailable();

        final boolean includeRules = true;

        RuleSet ruleSet = Rules.getRuleSet();

        List<SinkSourceRule> sinkRules = new ArrayList<>();
        List<DataflowSourceRule> sourceRules = new ArrayList<>();
        List<DataflowPassthroughRule> passRules = new ArrayList<>();
        List<DataflowEntryPointRule> entryRules = new ArrayList<>();
        List<DataflowCleanseRule> cleanseRules = new ArrayList<>();
        Map<InOutHashKey, FList<MapRule.PassthroughSubRule>> mapPassRules = new HashMap<>();
        Map<InOutHashKey, FList<DataflowPassthroughRule>> normalPassRules = new HashMap<>();
        MapRule.MapOpSubRule mapRule = null;
        if (includeRules) {
            // The instanceof chain picks the first matching kind. Map passthrough sub-rules are
            // tested before DataflowPassthroughRule, which they extend (they are added to
            // passRules below). Testing them later would file them as plain passthroughs.
            List<SKYRule> rules = ruleSet.getDataflowRulesForFunction(fun);
            for (SKYRule rule : rules) {
                if (rule instanceof DataflowSinkRule || rule instanceof DataflowSinkSourceRule) {
                    sinkRules.add((SinkSourceRule) rule);
                } else if (rule instanceof DataflowSourceRule) {
                    sourceRules.add((DataflowSourceRule) rule);
                } else if (rule instanceof MapRule.PassthroughSubRule) {
                    // Rules are grouped by their (in, out) specifier pair, and merge concatenates
                    // lists on a repeated key. This lets a whole group be dropped below when a map
                    // rule covers the same pair.
                    MapRule.PassthroughSubRule ptsr = Util.cast(rule);
                    InOutHashKey key = new InOutHashKey(ptsr.getOrigInArg(), ptsr.getOutArg());
                    mapPassRules.merge(key, new FTreeList<>(ptsr), FList::concat);
                } else if (rule instanceof DataflowPassthroughRule) {
                    DataflowPassthroughRule pt = Util.cast(rule);
                    InOutHashKey key = new InOutHashKey(pt.getInArg(), pt.getOutArg());
                    normalPassRules.merge(key, new FTreeList<>(pt), FList::concat);
                } else if (rule instanceof DataflowEntryPointRule) {
                    entryRules.add((DataflowEntryPointRule) rule);
                } else if (rule instanceof DataflowCleanseRule) {
                    cleanseRules.add((DataflowCleanseRule) rule);
                } else if (rule instanceof MapRule.MapOpSubRule) {
                    // When several map operation sub-rules are returned, the last one seen is
                    // kept.
                    mapRule = (MapRule.MapOpSubRule) rule;
                }
            }

            // A plain passthrough on the same in/out pair as the map operation, or as any map
            // passthrough sub-rule, is removed. The map rules then model that flow alone and it is
            // not reported twice.
            if (mapRule != null) {
                normalPassRules.remove(new InOutHashKey(mapRule.getInArg(), mapRule.getOutArg()));
            }

            mapPassRules.keySet().forEach((key) -> {
                normalPassRules.remove(key);
            });

            // Plain rules are added before map sub-rules here, but the sort below reorders all of
            // them by rule ID, so this concatenation order is not kept.
            normalPassRules.values().forEach((list) -> {
                passRules.addAll(list);
            });

            mapPassRules.values().forEach((list) -> {
                passRules.addAll(list);
            });

            Collections.sort(sinkRules, RULE_SORT);
            Collections.sort(sourceRules, RULE_SORT);
            Collections.sort(passRules, RULE_SORT);
            Collections.sort(entryRules, RULE_SORT);
            Collections.sort(cleanseRules, RULE_SORT);
        }
        // Empty lists are swapped for the shared immutable empty list. The fields are only
        // iterated, never changed, so this is safe to do.
        this.sinkRules = sinkRules.isEmpty() ? Collections.emptyList() : sinkRules;
        this.sourceRules = sourceRules.isEmpty() ? Collections.emptyList() : sourceRules;
        this.passRules = passRules.isEmpty() ? Collections.emptyList() : passRules;
        this.entryRules = entryRules.isEmpty() ? Collections.emptyList() : entryRules;
        this.cleanseRules = cleanseRules.isEmpty() ? Collections.emptyList() : cleanseRules;

        this.mapProfile = mapRule == null ? null : mapRule.makeProfile();

        List<Pair<ParameterLocation, Node>> characterizationSources = new ArrayList<>();
        List<Pair<ParameterLocation, Node>> characterizationSinks = new ArrayList<>();
        List<Pair<Twin<ParameterLocation>, PassthroughNode>> characterizationPassthroughs = new ArrayList<>();
        List<Pair<ParameterLocation, PassthroughNode>> characterizationCleanses = new ArrayList<>();

        if (includeRules) {
            // The four structural loops follow one pattern: skip rules with no matcher, match
            // against the function signature, and record one entry per matched location. These
            // entries do not depend on any call site.
            List<SourceFunctionStructuralRule> sourceFunctionStructuralRules = ruleSet.getSourceFunctionStructuralRules();
            for (final SourceFunctionStructuralRule sourceFunctionStructuralRule : sourceFunctionStructuralRules) {
                try {
                    final SourceFunctionMatch sourceFunctionMatch = sourceFunctionStructuralRule.getSourceFunctionMatch();
                    if (sourceFunctionMatch == null) {
                        continue;
                    }
                    final List<ParameterLocation> matcheses = sourceFunctionMatch.matchFunction(fun);
                    for (ParameterLocation matches : matcheses) {
                        characterizationSources.add(Pair.of(matches, new SourceTerminalImpl(sourceFunctionStructuralRule)));
                    }
                } catch (OutOfMemoryError oom) {
                    // Running out of memory is reported to the back end and the loop continues.
                    // Any other failure drops only that rule, so one bad rule cannot stop the
                    // profile from being built.
                    BackEnd.getInstance().gotOutOfMemoryError(oom);
                } catch (Throwable t) {
                    // a rule that fails to match is skipped
                }
            }
            List<SinkFunctionStructuralRule> sinkFunctionStructuralRules = ruleSet.getSinkFunctionStructuralRules();
            for (final SinkFunctionStructuralRule sinkFunctionStructuralRule : sinkFunctionStructuralRules) {
                try {
                    final SinkFunctionMatch sinkFunctionMatch = sinkFunctionStructuralRule.getSinkFunctionMatch();
                    if (sinkFunctionMatch == null) {
                        continue;
                    }
                    final List<ParameterLocation> matcheses = sinkFunctionMatch.matchFunction(fun);
                    for (ParameterLocation matches : matcheses) {
                        TaintConditionEvaluator.PartialEvaluation condition = null;
                        Conditional conditional;
                        // A sink rule's conditional is evaluated here with no call site. The
                        // partial result is stored in the sink node for each matched location.
                        if ((conditional = sinkFunctionStructuralRule.getConditional()) != null) {
                            condition = TaintConditionEvaluator.evaluateConditional(conditional, null, true);
                        }
                        characterizationSinks.add(Pair.of(matches, new TaintModel.StructuralSinkNode(sinkFunctionStructuralRule, condition)));
                    }
                } catch (OutOfMemoryError oom) {
                    BackEnd.getInstance().gotOutOfMemoryError(oom);
                } catch (Throwable t) {
                    // a rule that fails to match is skipped
                }
            }
            List<TransferFunctionStructuralRule> transferFunctionStructuralRules = ruleSet.getTransferFunctionStructuralRules();
            for (final TransferFunctionStructuralRule transferFunctionStructuralRule : transferFunctionStructuralRules) {
                try {
                    final TransferFunctionMatch transferFunctionMatch = transferFunctionStructuralRule.getTransferFunctionMatch();
                    if (transferFunctionMatch == null) {
                        continue;
                    }
                    // Transfer matches give an (in, out) pair of locations, which is kept as a
                    // Twin with one node per match.
                    final List<Twin<ParameterLocation>> matcheses = transferFunctionMatch.matchFunction(fun);
                    for (Twin<ParameterLocation> matches : matcheses) {
                        ParameterLocation in = matches.left;
                        ParameterLocation out = matches.right;
                        characterizationPassthroughs.add(Pair.of(new Twin<ParameterLocation>(in, out), new CharacterizationPassthroughNodeImpl(transferFunctionStructuralRule)));
                    }
                } catch (OutOfMemoryError oom) {
                    BackEnd.getInstance().gotOutOfMemoryError(oom);
                } catch (Throwable t) {
                    // a rule that fails to match is skipped
                }
            }
            List<CleanseFunctionRule> cleanseFunctionRules = ruleSet.getCleanseFunctionRules();
            for (final CleanseFunctionRule cleanseFunctionRule : cleanseFunctionRules) {
                try {
                    final CleanseFunctionMatch cleanseFunctionMatch = cleanseFunctionRule.getCleanseFunctionMatch();
                    if (cleanseFunctionMatch == null) {
                        continue;
                    }
                    final List<ParameterLocation> matcheses = cleanseFunctionMatch.matchFunction(fun);
                    for (ParameterLocation matches : matcheses) {
                        // Cleanse structural rules reuse the characterization node class, so their
                        // flag changes depend on the rule's isFlags setting.
                        characterizationCleanses.add(Pair.of(matches, new CharacterizationPassthroughNodeImpl(cleanseFunctionRule)));
                    }
                } catch (OutOfMemoryError oom) {
                    BackEnd.getInstance().gotOutOfMemoryError(oom);
                } catch (Throwable t) {
                    // a rule that fails to match is skipped
                }
            }
        }

        this.characterizationSources = characterizationSources.isEmpty() ? Collections.emptyList() : characterizationSources;
        this.characterizationSinks = characterizationSinks.isEmpty() ? Collections.emptyList() : characterizationSinks;
        this.characterizationPassthroughs = characterizationPassthroughs.isEmpty() ? Collections.emptyList() : characterizationPassthroughs;
        this.characterizationCleanses = characterizationCleanses.isEmpty() ? Collections.emptyList() : characterizationCleanses;
    }

    /**
     * Every sink of each sink-source rule becomes a terminal at the call's argument locations,
     * unless the rule's primary condition is known to be false for this call. Structural sinks
     * follow.
     */
    @Override
    public List<Pair<ParameterLocation, Node>> getSinks(IRFunCall callSite) {
        List<Pair<ParameterLocation, Node>> result = new ArrayList<>();

        for (SinkSourceRule sinkRule : sinkRules) {
            Conditional primaryCond = null;
            // If more than one sink is marked primary, the last one's conditional is the one that
            // applies.
            for (Sink sink : sinkRule.getSinks()) {
                if (sink.isPrimary()) {
                    primaryCond = sink.getConditional();
                }
            }
            TaintConditionEvaluator.PartialEvaluation pcResult = null;
            if (primaryCond != null) {
                pcResult = TaintConditionEvaluator.evaluateConditional(primaryCond, callSite, false);
            }
            // A rule is skipped only when the evaluation is complete and false. A missing
            // condition, or one that cannot be decided at this call site, keeps the sink. For
            // example, a condition on a non-constant argument stays incomplete, so the sink is
            // still added.
            if (pcResult != null && pcResult.isComplete() && !pcResult.result()) {
                // sink doesn't trigger, so don't introduce this one
                continue;
            }
            for (Sink sink : sinkRule.getSinks()) {
                // One terminal is shared by all locations of the same sink, so the locations
                // compare equal through their node.
                SinkTerminal st = new SinkTerminalImpl(sink);
                ArgumentSpecifier as = sink.getInArg();
                for (ParameterLocation pl : this.toLocationList(as, callSite, false)) {
                    // Sinks may sit only on arguments or receivers; a specifier that resolves to
                    // the return value breaks this assumption.
                    assert pl.parameter != Parameter.RETURN : "Can't put a sink there (" + pl + ")";

                    result.add(Pair.of(pl, st));
                }
            }
        }

        result.addAll(this.characterizationSinks);

        return result;
    }

    /**
     * Collects taint sources at a call: plain source rules first, then source sub-rules of
     * sink-source rules, then structural sources.
     */
    @Override
    public List<Pair<ParameterLocation, Node>> getSources(IRFunCall callSite) {
        List<Pair<ParameterLocation, Node>> result = new ArrayList<>();

        for (DataflowSourceRule sourceRule : sourceRules) {
            SourceTerminal st = new SourceTerminalImpl(sourceRule);
            ArgumentSpecifier as = sourceRule.getOutArg();
            for (ParameterLocation pl : this.toLocationList(as, callSite, false)) {
                result.add(Pair.of(pl, st));
            }
        }

        for (SinkSourceRule sinkRule : sinkRules) {
            Conditional primaryCond = null;
            for (Sink sink : sinkRule.getSinks()) {
                if (sink.isPrimary()) {
                    primaryCond = sink.getConditional();
                }
            }
            TaintConditionEvaluator.PartialEvaluation pcResult = null;
            if (primaryCond != null) {
                pcResult = TaintConditionEvaluator.evaluateConditional(primaryCond, callSite, false);
            }
            // Uses the same primary-sink gate as getSinks. A sink-source rule whose primary
            // condition is definitely false at this call adds neither its sink nor its sources.
            if (pcResult != null && pcResult.isComplete() && !pcResult.result()) {
                // sink doesn't trigger, according to primary sink condition
                continue;
            }
            for (SourceRule sr : sinkRule.getSourceRules()) {
                SourceTerminal st = new SourceTerminalImpl(sr);
                ArgumentSpecifier as = sr.getOutArg();
                for (ParameterLocation pl : this.toLocationList(as, callSite, false)) {
                    result.add(Pair.of(pl, st));
                }
            }
        }

        for (Pair<ParameterLocation, Node> pair : this.characterizationSources) {
        }

        result.addAll(this.characterizationSources);

        return result;
    }

    /**
     * Each passthrough rule yields every pairing of its input and output locations. With two input
     * locations and one output, two pairs are added and both share one node.
     */
    @Override
    public List<Pair<Twin<ParameterLocation>, PassthroughNode>> getPassthroughs(IRFunCall callSite) {
        List<Pair<Twin<ParameterLocation>, PassthroughNode>> result = new ArrayList<>();

        for (DataflowPassthroughRule rule : passRules) {
            PassthroughNode pn = new PassthroughNodeImpl(rule);
            // Only passthroughs resolve locations with array auto-dereference turned on; sinks,
            // sources, cleanses and entry points pass false.
            List<ParameterLocation> inLocs = this.toLocationList(rule.getInArg(), callSite, true);
            List<ParameterLocation> outLocs = this.toLocationList(rule.getOutArg(), callSite, true);

            for (ParameterLocation plIn : inLocs) {
                assert plIn.parameter != Parameter.RETURN : "No can do (" + plIn + ")";
                for (ParameterLocation plOut : outLocs) {
                    result.add(Pair.of(new Twin<>(plIn, plOut), pn));
                }
            }
        }

        result.addAll(this.characterizationPassthroughs);

        return result;
    }

    /**
     * Cleanse rules resolve only their output specifier. Each matched location is paired with one
     * cleanse node per rule.
     */
    @Override
    public List<Pair<ParameterLocation, PassthroughNode>> getCleanses(IRFunCall callSite) {
        List<Pair<ParameterLocation, PassthroughNode>> result = new ArrayList<>();

        for (DataflowCleanseRule rule : cleanseRules) {
            PassthroughNode pn = new CleansePassthroughNode(rule);
            ArgumentSpecifier out = rule.getOutArg();

            for (ParameterLocation plOut : this.toLocationList(out, callSite, false)) {
                result.add(Pair.of(plOut, pn));
            }
        }

        result.addAll(this.characterizationCleanses);

        return result;
    }

    /**
     * Instance form that resolves against this profile's function and the call site's arguments
     * and language.
     */
    List<ParameterLocation> toLocationList(ArgumentSpecifier as, IRFunCall callSite, boolean autoDerefArrays) {
        return toLocationList(as, callSite, this.fun, autoDerefArrays);
    }

    static List<ParameterLocation> toLocationList(ArgumentSpecifier as, IRFunCall callSite, FunMeta fun, boolean autoDerefArrays) {
        return toLocationList(as, callSite.getArglist(), fun, callSite.getCompilationUnit().getLanguage(), autoDerefArrays);
    }

    /**
     * Maps an argument specifier to parameter locations. Each argument index the specifier accepts
     * gives one location per listed member, or one bare location if it lists no members; the
     * return value is added when the specifier covers it. Each path is prefixed with the
     * auto-dereference path for the slot's type.
     */
    static List<ParameterLocation> toLocationList(ArgumentSpecifier as, List<? extends IRNode> argOrParamList, FunMeta fun, Language lang, boolean autoDerefArrays) {
        Type[] paramTypes = fun.getParameterTypes();

        List<ParameterLocation> result = new ArrayList<>();
        boolean spread = false;

        // The bound is read again on every pass. Once an argument carries the list-spread
        // annotation, it grows to the declared parameter count. For example, with 2 actual
        // arguments, the second spread, and 4 parameters, indices 2 and 3 are visited as well.
        for (int i = 0; i < Math.max(argOrParamList.size(), (spread ? paramTypes.length : 0)); ++i) {
            if (i < argOrParamList.size() && argOrParamList.get(i).getAnnotation(IRFunCall.ANN_LIST_SPREAD) != null) {
                spread = true;
            }
            if (as.checkInternalArgNo(fun, i)) {
                List<ArgumentSpecifier.Member> mbrs = as.getInternalArgMembers(fun, i);
                Parameter p = Parameter.forParameterIndex(fun, i, false);
                Type type;

                // The type comes from the declared parameter if there is one, else from the last
                // declared type for a vararg function. Otherwise it is the written type of the
                // argument at that index, or of the last argument when the index goes past the
                // list.
                if (i < paramTypes.length) {
                    type = paramTypes[i];
                } else if (fun.isVarArg() && paramTypes.length > 0) {
                    type = paramTypes[paramTypes.length - 1];
                } else {
                    IRNode aop = argOrParamList.get(Math.min(i, argOrParamList.size() - 1));
                    // Entries of the list are call expressions at call sites and variable
                    // declarations when resolving a declaration's parameters, so the cast covers
                    // both sources.
                    type = aop instanceof IRExpression ? ((IRExpression) aop).getTypeAsWritten() : ((IRVarDecl) aop).getTypeAsWritten();
                }
                AccessPath autoDerefPath = FunctionAnalyzer.getAutoDerefPath(type, autoDerefArrays);

                if (mbrs == null || mbrs.isEmpty()) {
                    result.add(new ParameterLocation(p, autoDerefPath));
                } else {
                    for (ArgumentSpecifier.Member mbr : mbrs) {
                        AccessPath ap = mbr.toAccessPath(lang);

                        // For arguments the dereference path always comes first, so member paths
                        // are taken relative to the dereferenced value.
                        ap = autoDerefPath.compose(ap);

                        result.add(new ParameterLocation(p, ap));
                    }
                }
            }
        }
        if (as.matchesReturn()) {
            List<ArgumentSpecifier.Member> mbrs = as.getReturnMembers();
            AccessPath autoDerefPath = FunctionAnalyzer.getAutoDerefPath(fun.getReturnType(), autoDerefArrays);

            if (mbrs == null || mbrs.isEmpty()) {
                result.add(new ParameterLocation(Parameter.RETURN, autoDerefPath));
            } else {
                for (ArgumentSpecifier.Member mbr : mbrs) {
                    AccessPath ap = mbr.toAccessPath(lang);
                    // For the return value the two paths are joined only when the dereference path
                    // is not the identity; otherwise the member path is used as is.
                    if (autoDerefPath != AccessPath.IDENTITY) {
                        ap = AccessPath.compose(autoDerefPath, ap);
                    }
                    result.add(new ParameterLocation(Parameter.RETURN, ap));
                }
            }
        }

        return result;
    }

    /**
     * Entry points use the declaration's own parameter list, function metadata and source language
     * instead of a call site. Each location accepted by an entry rule's input specifier becomes
     * one entry point.
     */
    @Override
    public List<EntryPoint> getEntryPoints(IRFunDecl decl) {
        List<EntryPoint> result = new ArrayList<>();

        for (DataflowEntryPointRule entryRule : entryRules) {
            ArgumentSpecifier as = entryRule.getInArg();

            List<IRVarDecl> parameters = decl.getParamList();
            for (ParameterLocation pl : this.toLocationList(as, parameters, decl.findFunMeta(), decl.getCompilationUnit().getSourceLanguage(), false)) {
                EntryPoint ep = new EntryPointImpl(pl, entryRule);
                result.add(ep);
            }
        }

        return result;
    }

    @Override
    public boolean hasMapRule() {
        if (this.mapProfile != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public MapFunctionProfile getMapRuleProfile() {
        return this.mapProfile;
    }

    /**
     * Ascending rule-ID order keeps every rule list, and so every query result, in a stable order
     * from run to run.
     */
    private static final Comparator<SKYRule> RULE_SORT = (o1, o2) -> {
        return o1.getRuleID().compareTo(o2.getRuleID());
    };

    /**
     * Map key for grouping passthrough rules by their (input, output) specifier pair. The hash is
     * computed once in the constructor.
     */
    private static class InOutHashKey {

        private final ArgumentSpecifier in;
        private final ArgumentSpecifier out;
        private final int hashcode;

        private InOutHashKey(ArgumentSpecifier in, ArgumentSpecifier out) {
            this.in = in;
            this.out = out;
            // XOR gives swapped pairs the same hash: (a, b) and (b, a) collide. equals compares
            // the two fields by position, so the swapped pairs still count as different keys.
            this.hashcode = in.hashCode() ^ out.hashCode();
        }

        @Override public int hashCode() {
            return this.hashcode;
        }

        @Override public boolean equals(Object o) {
            if (o instanceof InOutHashKey) {
                InOutHashKey other = Util.cast(o);
                if (this.in.equals(other.in) && this.out.equals(other.out)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

    }

}
