/*
 * Removes lower-priority findings from a scan's result set when a higher-priority finding covers
 * the same spot. Each call to filter builds a list of Check objects, some from the built-in
 * ResultFilterRule definitions in loadRules and some from loadDefaultChecks. Worker threads then
 * feed every issue through every check. Each check sorts an issue into winner or loser using its
 * IssueMatcher pair, and derives a key from locations and required shared values. Losers whose key
 * is ever taken by a winner are recorded in the shared removed map, which is applied to the set
 * only after all checks have run.
 */
package cn.com.solbevel.scan.backend;

import cn.com.solbevel.java.ast.ASTNodeVulnerability;
import cn.com.solbevel.java.rules.ConfigRule;
import cn.com.solbevel.java.rules.ResultFilterRule;
import cn.com.solbevel.java.rules.SemanticRule;
import cn.com.solbevel.java.rules.StringMatcher;
import cn.com.solbevel.java.rules.VulnerabilityRule;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.TaintIssue;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintVector;
import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;
import cn.com.solbevel.scan.analyzer.vuln.Vulnerability.AdditionalNode;
import cn.com.solbevel.scan.analyzer.vuln.Vulnerability.HashObj;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.scan.util.SharedIterator;
import cn.com.solbevel.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.tuple.Pair;

/**
 * RuleBase-driven result filter.
 */
public class ConfigurableOverlapFilter implements ResultFilter {

    /**
     * Simple value-resolver on vulnerabilities.
     */
    private abstract static class ValueResolver {

        /**
         * Key under which this resolver's result is stored in a MatchKey's fixed values, so two
         * resolvers used by the same check need distinct names.
         */
        public abstract String getValueName();

        /**
         * May return a non-String (a HashObj, a list of additional nodes) or null; IssueMatcher
         * treats any non-String result as a failed match.
         */
        public abstract Object resolve(Vulnerability v);
    }

    private static final String DATAFLOW_ANALYZER_NAME = "dataflow";
    private static final String SEMANTIC_ANALYZER_NAME = "semantic";
    private static final String STRUCTURAL_ANALYZER_NAME = "structural";

    /**
     * Lookup of accepted analyzer names; loadRule drops a check whose dominant or subordinate
     * analyzer is not a key here, and uses the mapped value as the name compared with
     * getAnalyzerName.
     */
    private static Map<String, String> ValidAnalyzers = Util.mapify(new String[]{
            "dataflow", DATAFLOW_ANALYZER_NAME,
            "semantic", SEMANTIC_ANALYZER_NAME,
            "buffer", "buffer",
            "controlflow", "controlflow",
            "structural", STRUCTURAL_ANALYZER_NAME,
            "configuration", "configuration",
            "content", "content",
            "findbugs", "findbugs"});


    /**
     * Built by init and cleared by uninit; workers only read it, so it must not change while
     * filter's workers run.
     */
    private List<Check> checks;
    /**
     * Used as a concurrent set of issues to drop: the Boolean value is always true, and only the
     * keys are read, in filter.
     */
    private ConcurrentMap<Vulnerability, Boolean> removed;



    /**
     * One winner-versus-loser rule with its own pairing state; the state lives only for one filter
     * call, because init builds fresh Check objects each time.
     */
    private class Check {

        private IssueMatcher loser;
        private IssueMatcher winner;
        private String name;
        private List<ValueResolver> sameValues;
        /**
         * Pairing state for the location-key path: maps a MatchKey to either a WinnerMatch or the
         * list of losers seen so far with that key.
         */
        private ConcurrentMap<MatchKey, MatchResult> matches = new ConcurrentHashMap<>();
        /**
         * Pairing state for the mybatis/ibatis path, keyed by additional nodes instead of by
         * MatchKey.
         */
        private ConcurrentMap<AdditionalNode, MatchResult> matches2 = new ConcurrentHashMap<>();

        /**
         * With no shared-value resolvers, issues pair on locations alone, and the fixed-value part
         * of every key is the same empty map.
         */
        private Check(String name, IssueMatcher winner, IssueMatcher loser) {
            this(name, winner, loser, Collections.<ValueResolver>emptyList());
        }

        private Check(String name, IssueMatcher winner, IssueMatcher loser, List<ValueResolver> sameValues) {
            this.loser = loser;
            this.winner = winner;
            this.name = name;
            this.sameValues = sameValues;
        }

        @Override
        public String toString() {
            return "filter rule " + name;
        }

        /**
         * Result is independent of arrival order. If loser A and winner B share a key, either B
         * finds A's LoserMatch and removes it, or A finds B's WinnerMatch and removes itself.
         * Losers whose key never sees a winner stay in the set.
         */
        public void doCheck(Vulnerability vuln) {
            boolean isWinner = winner.matches(vuln);
            boolean isLoser = loser.matches(vuln);

            if (!isWinner && !isLoser)
                return;
            // An issue matching both sides can neither win nor lose within this check, so it takes
            // no part in pairing.
            if (isWinner && isLoser)
                return;

            // Only checks whose name fully matches this regex take this branch; their first
            // shared-value resolver must return a List of AdditionalNode, as SinkAndConfigResolver
            // does, or the cast fails.
            if (name.matches("(mybatis|ibatis)Filter")) {
                ValueResolver valueResolver = sameValues.get(0);

                // A null list means the issue has no usable nodes, so it is skipped rather than
                // paired.
                List<AdditionalNode> resolve = (List<AdditionalNode>) valueResolver.resolve(vuln);
                if (resolve == null)
                    return;

                // The lock makes the map update, the removal and the append to the plain ArrayList
                // of losers one step across threads; the concurrent map alone does not cover the
                // compound action.
                synchronized (matches2) {
                    if (isWinner) {
                        for (AdditionalNode additionalNode : resolve) {
                            // A winner claims every one of its nodes, and any losers already
                            // waiting on a node are removed at once.
                            MatchResult prev = matches2.put(additionalNode, new WinnerMatch());
                            if (prev instanceof LoserMatch)
                                removeAll(((LoserMatch) prev).losers);
                        }
                    } else {
                        // A loser is keyed only by its first node. putIfAbsent keeps an existing
                        // WinnerMatch or LoserMatch in place, so the returned previous value
                        // decides whether the loser is dropped or queued.
                        MatchResult prev = matches2.putIfAbsent(resolve.get(0), new LoserMatch(vuln));
                        if (prev instanceof WinnerMatch) {
                            remove(vuln);
                        } else if (prev instanceof LoserMatch) {
                            ((LoserMatch) prev).losers.add(vuln);
                        }
                    }
                }

                return;
            }

            // Dataflow-against-dataflow checks also key on the taint source, so two issues pair
            // only when both sink-side and source locations agree.
            MatchKey key = MatchKey.mk(vuln, useFullDataflow(), sameValues);
            // No key means the issue lacks a needed location; it is neither removed nor able to
            // remove others.
            if (key == null)
                return;
            synchronized (matches) {
                if (isWinner) {
                    // put overwrites a LoserMatch with a WinnerMatch, so later losers with this
                    // key take the putIfAbsent path and remove themselves.
                    MatchResult prev = matches.put(key, new WinnerMatch());
                    if (prev instanceof LoserMatch)
                        removeAll(((LoserMatch) prev).getLosers());
                } else {
                    // First loser with this key starts a new list; a later one either meets a
                    // winner and is removed, or joins the existing list, waiting for one.
                    MatchResult prev = matches.putIfAbsent(key, new LoserMatch(vuln));
                    if (prev instanceof WinnerMatch) {
                        remove(vuln);
                    } else if (prev instanceof LoserMatch) {
                        ((LoserMatch) prev).getLosers().add(vuln);
                    }
                }
            }
        }

        /**
         * True only when both sides are dataflow matchers built with matchesDataflow set; the
         * passthrough checks pass false, so they key on the primary location alone.
         */
        private boolean useFullDataflow() {
            if (winner.matchesDataflow() && loser.matchesDataflow())
                return true;
            return false;
        }

        /**
         * Only records the issue; the set itself is changed in filter after every worker finishes
         * its loop.
         */
        private void remove(Vulnerability vuln) {
            removed.put(vuln, true);
        }

        private void removeAll(java.util.List<Vulnerability> vulns) {
            for (Vulnerability vuln : vulns) {
                remove(vuln);
            }
        }

    }

    /**
     * Tests a single issue for winner/loser membership.
     */
    private static class IssueMatcher {

        /**
         * Name compared with the issue's analyzer name before any value matcher runs.
         */
        private String analyzer;
        /**
         * Every pair must succeed; an empty list means any issue from the analyzer matches.
         */
        private List<Pair<ValueResolver, StringMatcher>> matches;
        private boolean matchesDataflow;

        /**
         * Leaves matchesDataflow at false, so a matcher built this way never turns on
         * source-location keying. Each null matcher is simply not added.
         */
        protected IssueMatcher(String analyzer, StringMatcher sevRatingMatch, StringMatcher infoTextMatch) {
            super();
            this.analyzer = analyzer;
            Util.ensureNotNull(analyzer, "analyzer");
            matches = new ArrayList<Pair<ValueResolver, StringMatcher>>();
            if (sevRatingMatch != null)
                matches.add(Pair.of(RULESETNAME_RESOLVER, sevRatingMatch));
            if (infoTextMatch != null)
                matches.add(Pair.of(RULE_RESOLVER, infoTextMatch));
        }

        protected IssueMatcher(String analyzer, List<Pair<ValueResolver, StringMatcher>> matches,
                               boolean matchesDataflow) {
            super();
            this.analyzer = analyzer;
            this.matches = matches;
            Util.ensureNotNull(analyzer, "analyzer");
            this.matchesDataflow = matchesDataflow;
        }

        /**
         * Rule-driven matchers from loadRule use this constructor, so a dataflow/dataflow rule
         * keys on the source location as well.
         */
        protected IssueMatcher(String analyzer, List<Pair<ValueResolver, StringMatcher>> matches) {
            this(analyzer, matches, true);
        }

        /**
         * Analyzer names are compared exactly, so names must match the values in ValidAnalyzers.
         */
        public boolean matches(Vulnerability vuln) {
            if (!vuln.getAnalyzerName().equals(analyzer))
                return false;
            for (Pair<ValueResolver, StringMatcher> p : matches) {
                Object rv = p.getLeft().resolve(vuln);
                // A null or non-String resolved value fails the whole match, for example
                // IsPlainSemanticResolver on a non-semantic rule.
                if (!(rv instanceof String))
                    return false;
                if (!p.getRight().matches((String) rv))
                    return false;
            }
            return true;
        }

        /**
         * Both conditions are needed: a non-dataflow matcher never asks for source keying,
         * whatever its flag.
         */
        public boolean matchesDataflow() {
            if (analyzer.equals(DATAFLOW_ANALYZER_NAME) && matchesDataflow)
                return true;
            return false;
        }

    }

    /**
     * Location-based key pairing winner and loser issues.
     */
    private static final class MatchKey {

        /**
         * key1 is the issue's hash object with the category stripped; key2 is the stripped
         * taint-source hash object, and is set only when keying on the source.
         */
        private HashObj key1;
        private HashObj key2;
        private java.util.Map<String, Object> fixedValues;

        /**
         * Returns null when the primary location is missing, or when source keying is requested
         * and the issue has no source location, such as a non-taint issue.
         */
        public static MatchKey mk(Vulnerability vuln, boolean useSource, List<ValueResolver> fixedValueResolvers) {
            List<HashObj> locs = getLocations(vuln);
            if (locs == null || locs.isEmpty() || locs.get(0) == null)
                return null;
            if (useSource && (locs.size() < 2 || locs.get(1) == null))
                return null;

            // With no resolvers, every key shares one empty map, so equality rests on the
            // locations alone.
            java.util.Map<String, Object> fixedValues = Collections.emptyMap();
            if (!fixedValueResolvers.isEmpty()) {
                fixedValues = new java.util.HashMap<String, Object>();
                for (ValueResolver resolver : fixedValueResolvers) {
                    // Resolved values may be null or non-String; they take part in equality as
                    // they are, so two issues pair only if every resolver gives equal values.
                    fixedValues.put(resolver.getValueName(), resolver.resolve(vuln));
                }
            }
            return new MatchKey(locs.get(0), useSource ? locs.get(1) : null, fixedValues);
        }

        /**
         * Always returns a two-element list. The second element is null for issues that are not
         * TaintIssue instances.
         */
        private static List<HashObj> getLocations(Vulnerability v) {
            HashObj one = v.getHashObj();
            HashObj two = null;
            if (v instanceof TaintIssue) {
                TaintIssue ti = (TaintIssue) v;
                two = ti.getDataflow().getSource().hashKey();
            }
            // Passing a null category to hashKeyWithCategory lets issues of different categories
            // at the same location produce equal keys.
            if (one != null)
                one = Vulnerability.hashKeyWithCategory(one, null);
            if (two != null)
                two = Vulnerability.hashKeyWithCategory(two, null);

            return Arrays.asList(one, two);
        }

        private MatchKey(HashObj key1, HashObj key2, java.util.Map<String, Object> fixedValues) {
            this.key1 = key1;
            this.key2 = key2;
            this.fixedValues = fixedValues;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            MatchKey that = (MatchKey) o;

            // key1 can be dereferenced safely here because mk never builds a key with a null key1.
            if (!key1.equals(that.key1))
                return false;
            if (key2 != null ? !key2.equals(that.key2) : that.key2 != null)
                return false;

            return fixedValues.equals(that.fixedValues);
        }

        @Override
        public int hashCode() {
            // Combines the same three parts that equals compares, with null key2 contributing 0,
            // so equal keys always hash alike.
            int result = key1.hashCode();
            result = 31 * result + (key2 != null ? key2.hashCode() : 0);
            result = 31 * result + fixedValues.hashCode();
            return result;
        }
    }

    /**
     * State stored per key: either a winner was seen, or a list of losers is waiting for one.
     */
    private abstract static class MatchResult {
    }

    private static final class WinnerMatch extends MatchResult {

    }

    private static final class LoserMatch extends MatchResult {

        /**
         * Starts with the loser that created the entry; later losers with the same key are
         * appended under the owning check's lock.
         */
        private List<Vulnerability> losers;

        public LoserMatch(Vulnerability v) {
            super();
            losers = new ArrayList<Vulnerability> ();
            losers.add(v);
        }

        public List<Vulnerability> getLosers() {
            return losers;
        }

        public void setLosers(List<Vulnerability> losers) {
            this.losers = losers;
        }

    }

    @Override
    public void filter(final Set<Vulnerability> issues, BackEnd backEnd) {
        // Must run first: it builds the checks and the removed map that the workers use.
        init();
        // One shared iterator hands each issue to exactly one worker, and that worker runs it
        // through every check.
        final SharedIterator<Vulnerability> iterator = new SharedIterator<Vulnerability> (issues.iterator());

        Parallelizer.multithreadWorkers("RuleDrivenResultFilterPool", "Filtering",
                new java.util.function.Supplier<Runnable>() {
                    @Override
                    public Runnable get() {
                        return new Runnable() {

                            @SuppressWarnings("synthetic-access")
                            @Override
                            public void run() {
                                // Workers stop when the shared iterator throws
                                // NoSuchElementException, so the end of input is signalled by the
                                // exception, not by hasNext.
                                while (true) {
                                    Vulnerability v;
                                    try {
                                        v = iterator.next();
                                    } catch (NoSuchElementException e) {
                                        break;
                                    }
                                    v.getAnalyzerName();
                                    // Checks run in list order, but each one keeps its own pairing
                                    // state, so an issue can be marked as removed by one check and
                                    // still act as a winner in another.
                                    for (Iterator<Check> checkIterator = checks.iterator(); checkIterator.hasNext();) {
                                        Check check = checkIterator.next();
                                        check.doCheck(v);
                                    }
                                }
                            }

                        };
                    }
                }, new Parallelizer.ExceptionHandler<Runnable>() {
                    @Override
                    public void handle(Throwable t, Runnable worker) {
                        // A throwable from a worker is reported as message 1025.
                        MessageManager.error(1025, t);
                    }
                });

        // Deferring removal to this one step leaves issues unchanged while the shared iterator
        // walks it; every loser recorded by any check is dropped together.
        issues.removeAll(removed.keySet());

        // Releases the per-call state, so checks and removed are null between calls; calls on one
        // instance must not overlap.
        uninit();
    }

    @Override
    public String name() {
        return "RuleDrivenResultFilter";
    }

    /**
     * Each call rebuilds all per-call state, so no pairing carries over between filter calls. The
     * same four map entries are put again each time, so the map does not grow.
     */
    private void init() {
        passthroughAndSourcemap.put("4C9AAB73-90EC-433D-9B40-1E00C079E4C3", "1CE59593-A45E-4C99-A9AD-7927F14CAFBB");
        passthroughAndSourcemap.put("DCF1B9A3-AB03-4D1A-A9E5-F67F6A0FFF98", "33631F61-E7F6-41DB-BAC2-68DECD580688");
        passthroughAndSourcemap.put("7705676E-D9E7-4418-B1D4-D7EBD9304754", "6C33FFFC-60B4-4E34-891D-E9700D7F009B");
        passthroughAndSourcemap.put("F4ED9D1C-8473-4910-ABBF-E0DA86E0275F", "4E4FEE40-7D78-4BE7-9A4D-E8D33B731B4F");

        // Must be created before any check runs, because Check.remove writes to it.
        removed = new ConcurrentHashMap<Vulnerability, Boolean> ();
        checks = new ArrayList<Check> ();
        loadRules();
        loadDefaultChecks();
    }

    private void uninit() {
        removed = null;
        checks = null;
    }

    /**
     * Shared, stateless resolvers; the default check and the checks from loadRule use these same
     * instances.
     */
    private static final ValueResolver RULESETNAME_RESOLVER = new RuleSetNameResolver();

    private static final ValueResolver RULE_RESOLVER = new RuleResolver();

    private static final ValueResolver IS_PLAIN_SEMANTIC_RESOLVER = new IsPlainSemanticResolver();

    /**
     * Adds one semantic check, then one check for each passthrough/source pair in
     * passthroughAndSourcemap, after the rule-driven checks from loadRules.
     */
    private void loadDefaultChecks() {
        // Among semantic issues, a non-plain rule beats a plain rule at the same location when
        // both have the same rule set name.
        checks.add(
                new Check("default",
                        new IssueMatcher(SEMANTIC_ANALYZER_NAME,
                                Arrays.asList(Pair.of(IS_PLAIN_SEMANTIC_RESOLVER, StringMatcher.create("false", true)))),
                        new IssueMatcher(SEMANTIC_ANALYZER_NAME,
                                Arrays.asList(Pair.of(IS_PLAIN_SEMANTIC_RESOLVER, StringMatcher.create("true", true)))),
                        Arrays.asList(RULESETNAME_RESOLVER)
                ));

        // HashMap order is unspecified, so these checks may be added in any order; each keeps its
        // own state, so the outcome does not depend on it.
        for (Map.Entry<String, String> entry : passthroughAndSourcemap.entrySet()) {
            String passthroughRuleID = entry.getKey();
            String sourceRuleID = entry.getValue();
            // The winner is a dataflow issue whose best path passes through the passthrough rule;
            // the loser is one whose source is the paired source rule. Both must share the rule ID
            // and the node that PassthroughAndSourceResolver picks.
            checks.add(
                    new Check(passthroughRuleID,
                            new IssueMatcher(DATAFLOW_ANALYZER_NAME,
                                    Arrays.asList(Pair.of(new PassthroughResolver(passthroughRuleID), StringMatcher.create("true", true))),
                                    false
                            ),
                            new IssueMatcher(DATAFLOW_ANALYZER_NAME,
                                    Arrays.asList(Pair.of(new SourceResolver(sourceRuleID), StringMatcher.create("true", true))),
                                    false

                            ),
                            Arrays.asList(RULE_RESOLVER, new PassthroughAndSourceResolver(passthroughRuleID, sourceRuleID))
                    ));
        }
    }

    /**
     * Supplies the rule set name; it is used both as a matcher value and as a shared "category"
     * value.
     */
    private static class RuleSetNameResolver extends ValueResolver {

        @Override
        public String resolve(Vulnerability v) {
            return v.getRule().getRuleSetName();
        }

        @Override
        public String getValueName() {
            return "category";
        }

    }

    private static class IsPlainSemanticResolver extends ValueResolver {

        @Override
        public String resolve(Vulnerability v) {
            // Only semantic rules carry the plain flag; any other rule yields null, which makes
            // the default check ignore the issue.
            if (v.getRule() instanceof SemanticRule) {
                return Boolean.toString(((SemanticRule) v.getRule()).isPlainRule());
            }
            return null;
        }

        @Override
        public String getValueName() {
            return "isPlainSemanticRule";
        }

    }

    /**
     * Whether the given passthrough rule occurs on the best dataflow path.
     */
    private static class PassthroughResolver extends ValueResolver {
        private String passthroughRuleID;

        public PassthroughResolver(String passthroughRuleID) {
            super();
            this.passthroughRuleID = passthroughRuleID;
        }

        /**
         * Returns "true" when any node on the best path carries the passthrough rule ID; non-taint
         * issues give "false".
         */
        @Override
        public String resolve(Vulnerability v) {
            if (v instanceof TaintIssue) {
                TaintIssue ti = (TaintIssue) v;
                TaintVector.Path bestPath = ti.getDataflow().getBestPath();
                List<TaintNode> list = bestPath.list();
                // Scans from the last node back; because any hit returns "true", the direction
                // does not change the result here.
                for (int i = list.size() - 1; i > -1; i--) {
                    TaintNode taintNode = list.get(i);
                    if (taintNode.getRule() != null && passthroughRuleID.equals(taintNode.getRule().getRuleID())) {
                        return Boolean.TRUE.toString();
                    }
                }
            }
            return Boolean.FALSE.toString();
        }

        @Override
        public String getValueName() {
            return "isPassthroughRuleID";
        }
    }

    private static class SourceResolver extends ValueResolver {
        private String sourceRuleID;

        public SourceResolver(String sourceRuleID) {
            super();
            this.sourceRuleID = sourceRuleID;
        }

        @Override
        public String resolve(Vulnerability v) {
            if (v instanceof TaintIssue) {
                TaintIssue ti = (TaintIssue) v;
                TaintNode taintNode = ti.getDataflow().getSource();
                // A source node without a rule yields a null ID, which equals never matches, so
                // the result is "false".
                String ruleID = taintNode.getRule() != null ? taintNode.getRule().getRuleID() : null;
                return Boolean.toString(sourceRuleID.equals(ruleID));
            }
            return Boolean.FALSE.toString();
        }

        @Override
        public String getValueName() {
            return "isSourceRuleID";
        }

    }

    /**
     * Supplies the rule ID, used both for ID matching and as a shared value that must be equal on
     * winner and loser.
     */
    private static class RuleResolver extends ValueResolver {

        @Override
        public String resolve(Vulnerability v) {
            return v.getRule().getRuleID();
        }

        @Override
        public String getValueName() {
            return "rule";
        }

    }

    /**
     * Maps each passthrough rule ID to its paired source rule ID; init fills it, and
     * loadDefaultChecks builds one check per entry.
     */
    private Map<String, String> passthroughAndSourcemap = new HashMap<String, String>();

    /**
     * Picks the node on which a source-rule loser and a passthrough-rule winner are compared: the
     * source node if its rule is the source rule, otherwise the last path node with the
     * passthrough rule.
     */
    private static class PassthroughAndSourceResolver extends ValueResolver {
        private String sourceRuleID;

        @Override
        public java.lang.Object resolve(Vulnerability v) {
            if (v instanceof TaintIssue) {
                TaintIssue ti = (TaintIssue) v;
                TaintNode sourceNode = ti.getDataflow().getSource();
                // The source test comes first, so a loser is keyed by its source node; a winner
                // that also matched here would have been skipped as both winner and loser.
                if (sourceNode.getRule() != null && sourceRuleID.equals(sourceNode.getRule().getRuleID())) {
                    return sourceNode.hashKey();
                }
                TaintVector.Path bestPath = ti.getDataflow().getBestPath();
                List<TaintNode> list = bestPath.list();
                // Walks backward, so when several nodes carry the passthrough rule the one nearest
                // the end of the path is chosen.
                for (int i = list.size() - 1; i > -1; i--) {
                    TaintNode taintNode = list.get(i);
                    if (taintNode.getRule() != null && passthroughRuleID.equals(taintNode.getRule().getRuleID())) {
                        return taintNode.hashKey();
                    }
                }
            }
            return null;
        }

        private String passthroughRuleID;

        public PassthroughAndSourceResolver(String passthroughRuleID, String sourceRuleID) {
            super();
            this.passthroughRuleID = passthroughRuleID;
            this.sourceRuleID = sourceRuleID;
        }

        @Override
        public String getValueName() {
            return "passthroughAndSource";
        }
        
    }

    /**
     * Filter rules are built in code rather than read from configuration; loadRule expands each
     * one into one Check per rule check.
     */
    private void loadRules() {
        loadRule(new ResultFilterRule("72F1EE67-C857-4474-8A29-440A7B9C780A", "dataflow", "structural"));
        loadRule(new ResultFilterRule("B05FFA7C-204D-402A-8FFF-7E3FC6890062", "structural", "semantic"));
        loadRule(new ResultFilterRule("1D9E8623-98C7-4E22-A4E6-1993A40B594E", "dataflow", "semantic"));
        loadRule(new ResultFilterRule(true, "B14ED2FA-EC2B-45EB-B877-8181A34371DD",
                "dataflow", "dataflow",
                "value", "input_validation_and_representation_sql_injection",
                "security_features_database"));
        loadRule(new ResultFilterRule(true, "DEF6D970-AB01-48A3-8763-1AB7D4210451",
                "dataflow", "semantic",
                "value", "security_features_database",
                "input_validation_and_representation_sql_injection_semantic"));
        loadRule(new ResultFilterRule(true, "926F0E44-574A-4B62-BE70-5EFDD50141E6",
                "dataflow", "semantic",
                "value", "security_features_database",
                "input_validation_and_representation_sql_injection_semantic"));
        loadRule(new ResultFilterRule(true, "B2EF6EE8-305A-48FB-B495-D02EF7B1C312",
                "dataflow", "controlflow",
                "value", "input_validation_and_representation_xml_external_entity_injection",
                "input_validation_and_representation_xml_external_entity_injection"));
        loadRule(new ResultFilterRule(true, "AC202D53-2A6C-4685-86E6-757DF6FF2E59",
                "dataflow", "controlflow",
                "value", "input_validation_and_representation_xml_entity_expansion_injection",
                "input_validation_and_representation_xml_entity_expansion_injection"));
        loadRule(new ResultFilterRule(true, "CF4AB0E0-D8DA-4255-9F1F-78EAC991CE33",
                "dataflow", "semantic",
                "pattern", "encapsulation_system_information_leak|encapsulation_internal|encapsulation_external",
                "encapsulation_system_information_leak|encapsulation_internal|encapsulation_external"));
        loadRule(new ResultFilterRule(true, "2A859F41-5FE5-4BE5-97A5-C995BE872C7B",
                "dataflow", "structural",
                "pattern", "encapsulation_system_information_leak|encapsulation_internal|encapsulation_external",
                "encapsulation_system_information_leak|encapsulation_internal|encapsulation_external"));
    }

    /**
     * Each rule check becomes one winner/loser Check. Fields marked as same-value become
     * shared-value resolvers, and the other fields become matchers on the dominant or subordinate
     * side.
     */
    private void loadRule(ResultFilterRule rule) {
        int index = 0;
        for (java.util.Iterator<ResultFilterRule.Check> iter = rule.getChecks().iterator(); iter.hasNext();) {
            ResultFilterRule.Check check = iter.next();
            // Figure out analyzers
            String domAnalyzer = check.getDomAnalyzer();
            String subAnalyzer = check.getSubAnalyzer();

            List<Pair<ValueResolver, StringMatcher>> domMatches = new ArrayList<Pair<ValueResolver, StringMatcher>>();
            List<Pair<ValueResolver, StringMatcher>> subMatches = new ArrayList<Pair<ValueResolver, StringMatcher>>();
            List<ValueResolver> sameValues = new ArrayList<ValueResolver>();

            // Only rule set name and rule ID can be checked; an absent field adds no constraint.
            if (check.getRuleSetNameCheck() != null)
                handleField(domMatches, subMatches, sameValues, RULESETNAME_RESOLVER, check.getRuleSetNameCheck());
            if (check.getRuleIDCheck() != null)
                handleField(domMatches, subMatches, sameValues, RULE_RESOLVER, check.getRuleIDCheck());

            // index is incremented before the analyzer checks below, so skipped checks still use
            // up a number. For example, if check 0 of a rule is skipped, the next check is still
            // named with suffix ".1".
            String name = rule.getRuleID() + "." + index++;
            // An unknown analyzer name drops only this check; the rule's other checks are still
            // loaded.
            String domAnalyzerName = ValidAnalyzers.get(domAnalyzer);
            if (domAnalyzerName == null)
                continue;
            String subAnalyzerName = ValidAnalyzers.get(subAnalyzer);
            if (subAnalyzerName == null)
                continue;
            // Empty lists are swapped for the shared immutable empty list; they are only read
            // afterwards.
            if (domMatches.isEmpty())
                domMatches = Collections.emptyList();
            if (subMatches.isEmpty())
                subMatches = Collections.emptyList();
            if (sameValues.isEmpty())
                sameValues = Collections.emptyList();

            // The two-argument constructor sets matchesDataflow, so a check with dataflow on both
            // sides keys on the source location as well.
            IssueMatcher winner = new IssueMatcher(domAnalyzerName, domMatches);
            IssueMatcher loser = new IssueMatcher(subAnalyzerName, subMatches);

            checks.add(new Check(name, winner, loser, sameValues));
        }
    }

    /**
     * Adds the resolver to exactly one place for a same-value field; otherwise adds it to the
     * dominant side, the subordinate side, or both, depending on which matchers are non-null.
     */
    private static void handleField(List<Pair<ValueResolver, StringMatcher>> domMatches,
                                    List<Pair<ValueResolver, StringMatcher>> subMatches,
                                    List<ValueResolver> sameValues,
                                    ValueResolver vr,
                                    ResultFilterRule.FieldCheck field) {
        if (field.isSameValue()) {
            sameValues.add(vr);
        } else {
            if (field.getDomMatcher() != null)
                domMatches.add(Pair.of(vr, field.getDomMatcher()));
            if (field.getSubMatcher() != null)
                subMatches.add(Pair.of(vr, field.getSubMatcher()));
        }
    }

    /**
     * Gives "true" only for an issue whose rule is a ConfigRule with exactly the given ID; every
     * other issue gives "false".
     */
    private static class ConfigResolver extends ValueResolver {

        private String configRuleID;

        public ConfigResolver(String configRuleID) {
            super();
            this.configRuleID = configRuleID;
        }

        @Override
        public String resolve(Vulnerability v) {
            if (v.getRule() instanceof ConfigRule) {
                String ruleID = v.getRule().getRuleID();
                return Boolean.toString(configRuleID.equals(ruleID));
            }
            return Boolean.FALSE.toString();
        }

        @Override
        public String getValueName() {
            return "isConfigRuleID";
        }

    }

    /**
     * Supplies the node list used by the mybatis/ibatis branch of doCheck: the additional nodes of
     * a taint issue whose sink rule ID matches the sinkRuleIDs regex, or a single node for a
     * matching config-rule issue.
     */
    private static class SinkAndConfigResolver extends ValueResolver {


        public SinkAndConfigResolver(String sinkRuleIDs, String configRuleID) {
            super();
            this.sinkRuleIDs = sinkRuleIDs;
            this.configRuleID = configRuleID;
        }

        private String sinkRuleIDs;
        private String configRuleID;

        @Override
        public String getValueName() {
            return "SinkAndConfigResolver";
        }

        @Override
        public List<AdditionalNode> resolve(Vulnerability vulnerability) {
            if (vulnerability instanceof TaintIssue) {
                TaintIssue ti = (TaintIssue) vulnerability;
                TaintNode sinkNode = ti.getDataflow().getSink();
                // String.matches needs the whole rule ID to match sinkRuleIDs, so the value acts
                // as a full regex, for example an alternation of IDs.
                if (sinkNode.getRule() != null && sinkNode.getRule().getRuleID().matches(sinkRuleIDs)) {
                    if (vulnerability.hasAdditionalNodes()) {
                        return vulnerability.getAdditionalNode();
                    }
                }
            }

            // A taint issue whose sink does not match, or that has no additional nodes, falls
            // through to this test and ends with null unless it also qualifies here.
            if (vulnerability instanceof ASTNodeVulnerability) {
                ASTNodeVulnerability astNodeVulnerability = (ASTNodeVulnerability) vulnerability;
                VulnerabilityRule rule = astNodeVulnerability.getRule();
                if (rule instanceof ConfigRule) {
                    if (configRuleID.equals(rule.getRuleID())) {
                        SourceLocation primarySourceLocation = vulnerability.getPrimarySourceLocation();
                        String matchString = astNodeVulnerability.getMatchString();
                        List<AdditionalNode> additionalNodes = new ArrayList<>();
                        // The single node copies the primary location's line and column range and
                        // file, with the match string as both text fields, so it can equal a node
                        // on a taint issue at the same place.
                        SourceInfo sourceInfo = new SourceInfo(primarySourceLocation.getLineStart(), primarySourceLocation.getLineEnd(),
                                primarySourceLocation.getColumnStart(), primarySourceLocation.getColumnEnd(), primarySourceLocation.getFile());
                        additionalNodes.add(new AdditionalNode(matchString, matchString, sourceInfo));
                        return additionalNodes;
                    }
                }
            }

            return null;
        }
    }

}
