package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.rules.bean.MatchType;
import cn.com.solbevel.java.rules.bean.RulePattern;
import cn.com.solbevel.java.rules.bean.RuleValue;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.meta.Symbol;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

public class RuleUtils {
    private static final Logger LOG = Logger.getLogger(RuleUtils.class);
    /**
     * Parses strings in XML into StringMatcher.
     */
    public static StringMatcher createStringMatcher(String str, boolean isPattern) {
        MatchType xmlMatcher = RuleReader.createMatchType(str, isPattern);
        // Passing false lets the case flag of the value or pattern itself decide.
        return convertMatchType(xmlMatcher, false);
    }
    /**
     * Parses strings in XML into StringMatcher for class names.
     */
    public static StringMatcher createClassStringMatcher(String str, boolean isPattern) {
        MatchType xmlMatcher = RuleReader.createMatchType(str, isPattern);
        return convertClassMatchType(xmlMatcher);
    }
    
    /**
     * Returns a StringMatcher representing the MatchType. The case sensitivity of the
     *   RuleValue or RulePattern is honored.
     * 
     * @param xmlMatcher
     * @return
     */
    public static StringMatcher convertMatchType(MatchType xmlMatcher) {
        return convertMatchType(xmlMatcher, false);
    }
    /**
     * Returns a StringMatcher representing the MatchType for class names. The case sensitivity
     * of the RuleValue or RulePattern is honored.
     *
     * @param xmlMatcher
     * @return StringMatcher The StringMatcher
     */
    public static StringMatcher convertClassMatchType(MatchType xmlMatcher) {
        if (xmlMatcher.getRulePattern()!= null){
            RulePattern rulePattern = xmlMatcher.getRulePattern();
            String pat = rulePattern.getContent();
            StringBuffer newPat = new StringBuffer(pat);
            // Starts at 1 so the previous character can be checked. For example, "Outer\$Inner"
            // becomes "Outer\.Inner", which matches the dotted form of the nested class name.
            for (int i = 1; i < newPat.length(); i++) {
                // replace all "\$" with "\."
                if(newPat.charAt(i - 1) == '\\' && newPat.charAt(i) == '$') {
                    newPat.setCharAt(i, '.');
                }
            }
            pat = newPat.toString();
            // An invalid regular expression makes convertPattern return null here instead of
            // throwing.
            return StringMatcher.create(convertPattern(pat, rulePattern.isCaseInsensitive(), rulePattern.isMultiline()),
                    rulePattern.isInStringMatch());
        } else {
            // For example, the value "Outer$Inner" is matched as "Outer.Inner".
            RuleValue ruleValue = xmlMatcher.getRuleValue();
            String str = ruleValue.getContent();
            // nested class separators "$" are matched as "."
            str = str.replace('$', '.');
            return StringMatcher.create(str, ruleValue.isCaseInsensitive());
        }
    }
    
    /**
     * Returns a StringMatcher representing the MatchType. The case sensitivity of the
     * RuleValue or RulePattern is honored, unless forceCaseInsensitive is true.
     *
     * @param xmlMatcher
     * @param forceCaseInsensitive Force the matcher to be case-insensitive if true
     * @return StringMatcher The StringMatcher
     */
    public static StringMatcher convertMatchType(MatchType xmlMatcher, boolean forceCaseInsensitive) {
        // A pattern takes precedence when both parts are set. Otherwise the RuleValue is read and
        // must be present.
        if (xmlMatcher.getRulePattern()!= null){
            return StringMatcher.create(convertPattern(xmlMatcher.getRulePattern(), forceCaseInsensitive),
                    xmlMatcher.getRulePattern().isInStringMatch());
        } else {
            RuleValue val = xmlMatcher.getRuleValue();
            // The force flag can only turn case-insensitivity on, never off.
            return StringMatcher.create(val.getContent(), forceCaseInsensitive || val.isCaseInsensitive());
        }
    }
    
    /**
     * Converts an xml RulePattern to a java Pattern. Any pattern MUST be converted using this
     * function to ensure case and multiline sensitivity flags are respected. This version uses
     * the pattern's own case sensitivity.
     *
     * @param pat the XML version of the RulePattern
     * @return Pattern the Java version of the Pattern
     */
    public static Pattern convertPattern(RulePattern pat) {
        return convertPattern(pat, false);
    }
    /**
     * Converts an xml RulePattern to a java Pattern. Any pattern MUST be converted using this
     * function to ensure case and multiline sensitivity flags are respected. This version accepts
     * the forceCaseInsensitive flag if the created Pattern should ignore case by default.
     *
     * @param rulePattern the XML version of the RulePattern
     * @param forceCaseInsensitive Ensures that the resulting Pattern ignores case by default.
     * @return Pattern the Java version of the Pattern
     */
    public static Pattern convertPattern(RulePattern rulePattern, boolean forceCaseInsensitive) {
            return convertPattern(rulePattern.getContent(), rulePattern.isCaseInsensitive() || forceCaseInsensitive,
                            rulePattern.isMultiline());
    }
    /**
     * Converts a java String to a java Pattern with the given case and multiline flags.
     * Returns null if the pattern is not a valid regular expression.
     *
     * @param pat the regular expression
     * @return Pattern the Java version of the Pattern
     */
    public static Pattern convertPattern(String pat, boolean isCaseInsensitive, boolean isMultiline) {
            // The flags are combined with OR, so setting both gives CASE_INSENSITIVE | MULTILINE.
            int patternFlags = 0;
            if (isCaseInsensitive) {
                    patternFlags |= Pattern.CASE_INSENSITIVE;
            }
            if (isMultiline) {
                    patternFlags |= Pattern.MULTILINE;
            }
            try {
                    return Pattern.compile(pat, patternFlags);
            } catch (PatternSyntaxException e) {
                    // The error is logged and null is returned, so every caller must handle a null
                    // Pattern.
                    LOG.error("处理正则表达式" + pat + "时错误");
                    return null;
            }
    }
    /**
     * Determine whether the symbol matches the Rule label.
     *
     * @param symbol
     *            the Symbol to examine
     * @param label
     *            predicate for labels
     * @return true if the symbol's labels match the predicate
     */
    public static boolean checkLabels(Symbol symbol, ConditionEvaluator.PEOperand label) {
        // The labels of the symbol are read from the BackEnd singleton.
        return label.evaluate(BackEnd.getInstance().getLabels().getLabels(symbol));
    }
    public static boolean summarizeOnly(SKYRule frameworkRule) {
    	// Returns false for every rule, whatever is passed in.
    	return false;
    }
}
