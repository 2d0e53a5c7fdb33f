/*
 * Reads one rule file into a static rule set and flag map before all tests. The tests then check
 * three things: the flags each rule adds and removes, how the cleanse rule rewrites a path's flag
 * set, and how the sink's conditional decides on the flags of a path. The tests only read the
 * rules, so sharing them across tests is fine; the cleanse test changes only its own path set.
 */
package cn.com.solbevel.java.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.solbevel.java.rules.flags.TaintFlag;
import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.java.rules.structural.SinkFunctionStructuralRule;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A user rule file read as -rule reads it (RuleReader.readRule) into a fresh rule set: the rules
 * keep their signs, and the signs drive the flag rules of the taint analysis.
 */
public class RuleFlagsTest {
    private static final RuleSet RULE_SET = new RuleSet();
    private static final Map<String, Rules.FlagType> DECLARED_FLAGS = new HashMap<>();

    @BeforeAll
    public static void readRules() throws Exception {
        File file = new File(RuleFlagsTest.class.getResource("/rules/csharp_flags.xml").toURI());
        // readRule fills both the rule set and the map of declared flag types, which the first
        // test checks.
        new RuleReader(RULE_SET, DECLARED_FLAGS).readRule(file.getPath());
    }

    private static TaintFlagSet flags(String... names) {
        TaintFlagSet flags = new TaintFlagSet();
        for (String name : names) {
            flags.add(new TaintFlag(name));
        }
        return flags;
    }

    @Test
    public void ruleFileGivesRulesWithTheirSigns() {
        DataflowSourceRule source = (DataflowSourceRule) RULE_SET.getRuleById("T-SOURCE");
        assertEquals(flags("secret", "web"), source.getPlusFlags());
        assertTrue(source.getMinusFlags().isEmpty());
        DataflowCleanseRule cleanse = (DataflowCleanseRule) RULE_SET.getRuleById("T-CLEANSE");
        assertEquals(flags("checked", "web"), cleanse.getMinusFlags());
        assertTrue(RULE_SET.getRuleById("T-SINK") instanceof SinkFunctionStructuralRule);
        assertEquals(Rules.FlagType.SPECIFIC, DECLARED_FLAGS.get("secret"));
        assertEquals(Rules.FlagType.NEUTRAL, DECLARED_FLAGS.get("checked"));
    }

    @Test
    public void cleanseRemovesWhatItListsAfterAdding() {
        // Worked case: the path starts as {web, secret}, the cleanse removes its minus flags
        // {checked, web} and adds encoded, leaving {encoded, secret}; checked was never present,
        // so removing it changes nothing.
        TaintFlagSet path = flags("web", "secret");
        ((DataflowRule) RULE_SET.getRuleById("T-CLEANSE")).transformFlags(path);
        // a sign both added and removed ends up absent
        assertEquals(flags("encoded", "secret"), path);
    }

    @Test
    public void sinkCheckDecidesOnThePathSigns() {
        Conditional check = RULE_SET.getRuleById("T-SINK").getConditional();
        // Evaluating the sink's conditional without a node and with true gives a partial result
        // that is not complete, so the outcome is left to the flags of each path. Web alone
        // passes, while encoded or the lack of web makes the check fail.
        TaintConditionEvaluator.PartialEvaluation sink = TaintConditionEvaluator.evaluateConditional(check, null, true);
        assertFalse(sink.isComplete());
        assertTrue(sink.evaluate(flags("web")));
        assertFalse(sink.evaluate(flags("web", "encoded")));
        assertFalse(sink.evaluate(flags("secret")));
        // the default sink checks reject a path that only reached the sink through a comparison
        assertFalse(sink.evaluate(flags("web", "comparison")));
    }
}
