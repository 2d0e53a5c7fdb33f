/*
 * Maps known library functions to fragment rules, so the resolver can follow strings through
 * calls. Java gets a fixed table built once during class initialization. Every other language gets
 * an empty set, under which no call matches. getRule looks up a call's primary resolution and
 * returns the first rule whose identifier matches it.
 */
package cn.com.solbevel.scan.analyzer.constants.stringfragment;

import cn.com.solbevel.java.rules.Identifier;
import cn.com.solbevel.java.rules.IdentifierImpl;
import cn.com.solbevel.java.rules.ParamTypeUtil;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.model.ParameterLocation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class FragmentRuleSet {
    /**
     * Java code uses the built-in table; any other language gets a set with no rules.
     */
    public static FragmentRuleSet getRulesForLanguage(Language language) {
        if (language.isJava()) {
            return JAVA_RULES;
        } else {
            return EMPTY_RULES;
        }
    }

    private FragmentRuleSet() {}

    /**
     * Returns null when the call has no primary resolution or no identifier matches.
     */
    FragmentRule getRule(IRFunCall call) {
        FunMeta meta = call.getPrimaryFunResolution();
        if (meta == null) {
            return null;
        }
        // Rules are checked in insertion order, and the first match wins.
        for (Pair<Identifier,FragmentRule> rule: rules) {
            if (rule.getLeft().matches(meta)) {
                return rule.getRight();
            }
        }
        return null;
    }

    private void add(Identifier function, FragmentRule rule) {
        rules.add(Pair.of(function, rule));
    }

    /**
     * Varargs helper that builds an array of locations inline.
     */
    private static <T extends Object> T[] locations(T ... e) {
        return e;
    }

    private final List<Pair<Identifier,FragmentRule>> rules = new ArrayList<Pair<Identifier,FragmentRule>>();
    /**
     * Built during class initialization; the instance field rules is initialized inside the
     * constructor call, before initJavaRules adds to it.
     */
    private static final FragmentRuleSet JAVA_RULES = initJavaRules();
    private static final FragmentRuleSet EMPTY_RULES = new FragmentRuleSet();


    private static FragmentRuleSet initJavaRules() {
        FragmentRuleSet jRules = new FragmentRuleSet();

        // toString passes the receiver's fragments to its return value unchanged.
        jRules.add(
                new IdentifierImpl("java.lang", "Object", "toString", true, true, true),
                new FragmentRule(
                        new ParameterLocation(Parameter.THIS, AccessPath.IDENTITY),
                        new ParameterLocation(Parameter.RETURN, AccessPath.IDENTITY)
                )
        );

        // valueOf passes the fragments of argument 0 to its return value.
        jRules.add(
                new IdentifierImpl("java.lang", "String", "valueOf", true, true, true),
                new FragmentRule(
                        new ParameterLocation(Parameter.getPositional(0), AccessPath.IDENTITY),
                        new ParameterLocation(Parameter.RETURN, AccessPath.IDENTITY)
                )
        );
        String[] sbTypes = new String[] {"StringBuffer", "StringBuilder"};
        for (String sbType : sbTypes) {
            // With no inputs, the receiver is defined as the empty string.
            FragmentRule noArgConstructorData = new FragmentRule(
                    new ParameterLocation[0],
                    locations(new ParameterLocation(Parameter.THIS, AccessPath.IDENTITY))
            );
            IdentifierImpl noArgConstructor = new IdentifierImpl("java.lang", sbType, sbType, false, true, false);
            // An empty signature limits the match to a constructor with no parameters.
            noArgConstructor.setSignature(new IdentifierImpl.ParamType[0], false);
            jRules.add(noArgConstructor, noArgConstructorData);

            // The same rule serves both the String and CharSequence constructors: argument 0
            // becomes the initial contents.
            FragmentRule stringConstructorData = new FragmentRule(
                    new ParameterLocation(Parameter.getPositional(0), AccessPath.IDENTITY),
                    new ParameterLocation(Parameter.THIS, AccessPath.IDENTITY)
            );
            IdentifierImpl stringConstructor = new IdentifierImpl("java.lang", sbType, sbType, false, true, false);
            stringConstructor.setSignature(new IdentifierImpl.ParamType[] {ParamTypeUtil.paramType("java.lang.String")}, false);
            jRules.add(stringConstructor, stringConstructorData);

            IdentifierImpl charSequenceConstructor = new IdentifierImpl("java.lang", sbType, sbType, false, true, false);
            charSequenceConstructor.setSignature(new IdentifierImpl.ParamType[] {ParamTypeUtil.paramType("java.lang.CharSequence")}, false);
            jRules.add(charSequenceConstructor, stringConstructorData);

            // No signature is set, so this identifier is used for every append overload.
            Identifier append = new IdentifierImpl("java.lang", sbType, "append", false, true, false);
            // Receiver then argument 0 are concatenated, and the result defines both the receiver
            // and the return value, so a chained call such as sb.append(x).append(y) keeps
            // accumulating.
            FragmentRule appendData = new FragmentRule(
                    locations(
                            new ParameterLocation(Parameter.THIS, AccessPath.IDENTITY),
                            new ParameterLocation(Parameter.getPositional(0), AccessPath.IDENTITY)
                    ),
                    locations(
                            new ParameterLocation(Parameter.THIS, AccessPath.IDENTITY),
                            new ParameterLocation(Parameter.RETURN, AccessPath.IDENTITY)
                    )
            );
            jRules.add(append, appendData);
        }

        return jRules;
    }
}
