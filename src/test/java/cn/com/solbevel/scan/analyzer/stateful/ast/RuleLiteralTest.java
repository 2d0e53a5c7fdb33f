/*
 * Checks that a quoted rule string with escapes for tab, quote, backslash, \a, \001 and newline is
 * written back by toRuleText exactly as it was read.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class RuleLiteralTest {

    @Test
    public void stringLiteralIsWrittenBackAsTheRuleTextItWasReadFrom() {
        String text = "\"tab\\there \\\"quoted\\\" back\\\\slash\\a\\001\\n\"";
        assertEquals(text, new RuleLiteral(text).toRuleText());
    }
}
