/*
 * Parses a rule's Check element into a tree of Conditional nodes and evaluates that tree against a
 * call site. parser walks the children recursively: And, Or and Not become combinators, SignCheck
 * becomes a flag check, and the remaining nodes become tests on one actual argument of the
 * IRFunCall. Evaluation returns a PEOperand combined with and, or and not instead of a boolean, so
 * argument tests settle to complete true or false while flag checks remain for the taint path.
 * Unknown or misplaced nodes are logged and dropped, which can make an enclosing node vanish too.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.rules.ConditionEvaluator.PEOperand;
import cn.com.solbevel.java.rules.bean.RulePattern;
import cn.com.solbevel.java.rules.flags.TaintFlag;
import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.IntegerConstant;
import cn.com.solbevel.scan.analyzer.constants.StringConstant;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.util.ArgumentSpecifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 规则的 Check 条件。参数条件在调用点上求值，SignCheck 留作对污点标签的部分求值。
 * 节点：And、Or、Not、SignCheck sign=、TypeCheck argument=（NamespaceName、ClassName 子节点）、
 * ConstantCheck argument=、ValueGt/ValueLt argument= value=、ValueCheck argument= [type="pattern"]。
 */
public abstract class Conditional implements Serializable, Comparable<Conditional> {

    /**
     * 在调用点上求值。call 为 null 时参数条件无法判断，按成立处理。
     */
    public abstract PEOperand<TaintFlagSet> evaluate(IRFunCall call);

    @Override
    public int compareTo(Conditional o) {
        // Orders by text, so e.g. "and[...]" sorts before "not(...)", which sorts before
        // "or[...]".
        return toString().compareTo(o.toString());
    }

    /**
     * 读取 Check 节点，多个子条件相与；节点为 null 或没有子条件时返回 null。
     * SignCheck 只能出现在 sink 的条件中，其他规则中的 SignCheck 记录错误后忽略。
     */
    public static Conditional parser(Element checkElement, boolean sinkConditional) {
        if (checkElement == null) {
            return null;
        }
        List<Conditional> children = parseChildren(checkElement, sinkConditional);
        if (children.isEmpty()) {
            return null;
        }
        // A single child is returned as is rather than wrapped: one TypeCheck gives a CIsType,
        // while two give a CAnd of both.
        return children.size() == 1 ? children.get(0) : new CAnd(children);
    }

    private static List<Conditional> parseChildren(Element element, boolean sinkConditional) {
        List<Conditional> children = new ArrayList<>();
        // Children that fail to parse come back null and are skipped. A Check with only bad
        // children therefore yields an empty list, and parser returns null.
        for (Element child : RuleReader.getChildElements(element)) {
            Conditional conditional = parseElement(child, sinkConditional);
            if (conditional != null) {
                children.add(conditional);
            }
        }
        return children;
    }

    private static Conditional parseElement(Element element, boolean sinkConditional) {
        String name = element.getNodeName();
        String argument = RuleReader.getAttributeFromElement(element, SkyCSharpRuleNames.AT_ARGUMENT);
        switch (name) {
        case SkyCSharpRuleNames.EL_AND:
            // An And or Or with no valid children is still built; an empty CAnd evaluates to
            // complete true and an empty COr to complete false.
            return new CAnd(parseChildren(element, sinkConditional));
        case SkyCSharpRuleNames.EL_OR:
            return new COr(parseChildren(element, sinkConditional));
        case SkyCSharpRuleNames.EL_NOT:
            // Not reuses parser, so several children are and-ed before being negated, and a Not
            // with no valid child is dropped entirely.
            Conditional operand = parser(element, sinkConditional);
            return operand == null ? null : new CNot(operand);
        case SkyCSharpRuleNames.EL_FLAG_SET:
            // sinkConditional is passed down through every level, so a SignCheck nested inside And
            // or Not is rejected outside a sink just the same.
            if (!sinkConditional) {
                LoggerUtil.getLogger().error("SignCheck只能用于sink的条件");
                return null;
            }
            return new CFlagCheck(new TaintFlag(RuleReader.getAttributeFromElement(element, SkyCSharpRuleNames.AT_FLAG)));
        case SkyCSharpRuleNames.EL_IS_TYPE:
            Element ns = RuleReader.getChildElementByTagName(element, SkyCSharpRuleNames.EL_PACKAGE_NAME);
            Element cls = RuleReader.getChildElementByTagName(element, SkyCSharpRuleNames.EL_CLASS_NAME);
            // Either matcher is null when its child element is absent, and CIsType treats a null
            // matcher as accepting any namespace or class name.
            return new CIsType(argument,
                    ns == null ? null : RuleUtils.convertMatchType(RuleReader.createMatchTypeFromElement(ns)),
                    cls == null ? null : RuleUtils.convertClassMatchType(RuleReader.createMatchTypeFromElement(cls)));
        case SkyCSharpRuleNames.EL_IS_CONT:
            return new CIsConstant(argument);
        case SkyCSharpRuleNames.EL_CONT_GT:
            // value="10" compares against 10. A missing or non-numeric value makes Long.parseLong
            // throw NumberFormatException, which nothing in this method catches.
            return new CConstantCompare(argument, Long.parseLong(element.getAttribute(SkyCSharpRuleNames.AT_VALUE)), true);
        case SkyCSharpRuleNames.EL_CONT_LT:
            return new CConstantCompare(argument, Long.parseLong(element.getAttribute(SkyCSharpRuleNames.AT_VALUE)), false);
        case SkyCSharpRuleNames.EL_CONT_MATCHES:
            // Only type="pattern" reads a regular expression from the element; any other type, or
            // none, compares the element's text as a literal.
            if (SkyCSharpRuleNames.AT_PATTERN.equals(element.getAttribute(SkyCSharpRuleNames.AT_TYPE))) {
                return new CConstantMatches(argument, RuleReader.createRulePatternFromElement(element));
            }
            return new CConstantMatches(argument, RuleReader.getTextContentFromElement(element));
        default:
            // Unknown node names are logged and skipped rather than stopping the parse.
            LoggerUtil.getLogger().error("错误的条件节点:" + name);
            return null;
        }
    }

    public static final class CAnd extends Conditional {
        private final List<Conditional> operands;

        public CAnd(List<Conditional> operands) {
            this.operands = operands;
        }

        @Override
        public PEOperand<TaintFlagSet> evaluate(IRFunCall call) {
            // Folds the operands left to right with and, starting from complete true, so an empty
            // list gives complete true.
            PEOperand<TaintFlagSet> result = ConditionEvaluator.COMPLETE_TRUE;
            for (Conditional operand : operands) {
                result = result.and(operand.evaluate(call));
            }
            return result;
        }

        @Override
        public String toString() {
            return "and" + operands;
        }
    }

    public static final class COr extends Conditional {
        private final List<Conditional> operands;

        public COr(List<Conditional> operands) {
            this.operands = operands;
        }

        @Override
        public PEOperand<TaintFlagSet> evaluate(IRFunCall call) {
            // Folds with or, starting from complete false, so an empty list gives complete false.
            PEOperand<TaintFlagSet> result = ConditionEvaluator.COMPLETE_FALSE;
            for (Conditional operand : operands) {
                result = result.or(operand.evaluate(call));
            }
            return result;
        }

        @Override
        public String toString() {
            return "or" + operands;
        }
    }

    public static final class CNot extends Conditional {
        private final Conditional operand;

        public CNot(Conditional operand) {
            this.operand = operand;
        }

        @Override
        public PEOperand<TaintFlagSet> evaluate(IRFunCall call) {
            // Negates the operand's partial result, including one still pending on a flag check,
            // rather than a boolean.
            return operand.evaluate(call).not();
        }

        @Override
        public String toString() {
            return "not(" + operand + ")";
        }
    }

    /**
     * 污点标签检查，留到污点路径上求值
     */
    public static final class CFlagCheck extends Conditional {
        private final TaintFlag flag;

        public CFlagCheck(TaintFlag flag) {
            this.flag = flag;
        }

        @Override
        public PEOperand<TaintFlagSet> evaluate(IRFunCall call) {
            // The call is not consulted; a fresh PEFlagCheck carries the flag to be tested once
            // taint flags are known.
            return new TaintConditionEvaluator.PEFlagCheck(flag);
        }

        @Override
        public String toString() {
            return "sign(" + flag + ")";
        }
    }

    /**
     * 针对调用点某个实参的条件，argument 与 Ins 的写法相同
     */
    public abstract static class CArgument extends Conditional {
        protected final String argument;

        protected CArgument(String argument) {
            this.argument = argument;
        }

        @Override
        @SuppressWarnings("unchecked")
        public PEOperand<TaintFlagSet> evaluate(IRFunCall call) {
            if (call == null) {
                return ConditionEvaluator.COMPLETE_TRUE;
            }
            IRLocation arg;
            try {
                // The specifier is resolved for the call's own language, so one rule text can
                // apply to calls in different languages.
                arg = Parameter.getArgument(call, ArgumentSpecifier.getSpec(argument).toParameter(call.getLanguage()));
            } catch (Parameter.NoSuchArgumentException e) {
                // If the spec names an argument the call does not have, the test fails instead of
                // throwing.
                return ConditionEvaluator.COMPLETE_FALSE;
            }
            return check(arg) ? ConditionEvaluator.COMPLETE_TRUE : ConditionEvaluator.COMPLETE_FALSE;
        }

        /**
         * Subclasses judge one resolved argument; evaluate turns the answer into complete true or
         * false, never a pending result.
         */
        protected abstract boolean check(IRLocation arg);

        @Override
        public String toString() {
            return getClass().getSimpleName() + "(" + argument + ")";
        }
    }

    public static final class CIsType extends CArgument {
        private final StringMatcher pkg;
        private final StringMatcher cls;

        public CIsType(String argument, StringMatcher pkg, StringMatcher cls) {
            super(argument);
            this.pkg = pkg;
            this.cls = cls;
        }

        @Override
        protected boolean check(IRLocation arg) {
            // Uses the argument's written type. A missing type or missing type metadata fails the
            // test even when both matchers are null.
            Type type = arg.getTypeAsWritten(true);
            TypeMeta typeMeta = type == null ? null : type.getTypeMeta();
            if (typeMeta == null) {
                return false;
            }
            // The namespace is matched through NamespaceMatcher, while the simple class name is
            // matched directly.
            return (pkg == null || NamespaceMatcher.matches(pkg, typeMeta.getNamespace()))
                    && (cls == null || cls.matches(typeMeta.getSimpleName()));
        }

        @Override
        public String toString() {
            return "type(" + argument + "," + pkg + "," + cls + ")";
        }
    }

    public static final class CIsConstant extends CArgument {
        public CIsConstant(String argument) {
            super(argument);
        }

        @Override
        protected boolean check(IRLocation arg) {
            // Passes whenever any constant value is known, whatever its kind.
            return arg.getConstantValue() != null;
        }
    }

    /**
     * 整数常量与给定值比较：greater 为 true 时要求大于，否则要求小于
     */
    public static final class CConstantCompare extends CArgument {
        private final long value;
        private final boolean greater;

        public CConstantCompare(String argument, long value, boolean greater) {
            super(argument);
            this.value = value;
            this.greater = greater;
        }

        @Override
        protected boolean check(IRLocation arg) {
            ConstantValue constant = arg.getConstantValue();
            // Non-integer constants and non-constants fail both comparisons, so gt and lt are not
            // complements: with value 10, an argument of exactly 10 also fails both.
            if (!(constant instanceof IntegerConstant)) {
                return false;
            }
            long actual = ((IntegerConstant) constant).longValue();
            // Comparisons are strict: a ValueGt with value 5 accepts 6 but not 5.
            return greater ? actual > value : actual < value;
        }

        @Override
        public String toString() {
            return (greater ? "gt(" : "lt(") + argument + "," + value + ")";
        }
    }

    /**
     * 常量与字面值相同，或字符串常量匹配正则表达式
     */
    public static final class CConstantMatches extends CArgument {
        private final RulePattern pattern;
        private final String value;

        public CConstantMatches(String argument, RulePattern pattern) {
            super(argument);
            this.pattern = pattern;
            // Exactly one of pattern and value is set, and check picks its path by which one is
            // null.
            this.value = null;
        }

        public CConstantMatches(String argument, String value) {
            super(argument);
            this.pattern = null;
            this.value = value;
        }

        @Override
        protected boolean check(IRLocation arg) {
            ConstantValue constant = arg.getConstantValue();
            if (constant == null) {
                return false;
            }
            if (pattern == null) {
                // Literal comparison is left to the constant itself, so it works for any kind of
                // constant.
                return constant.matchesValueFromRule(value);
            }
            // Regular expressions apply only to string constants. The matcher is built anew on
            // each check and honours the pattern's in-string setting.
            return constant instanceof StringConstant && StringMatcher
                    .create(RuleUtils.convertPattern(pattern), pattern.isInStringMatch())
                    .matches(((StringConstant) constant).getValue());
        }

        @Override
        public String toString() {
            // Shows the pattern's text when there is one, otherwise the literal.
            return "matches(" + argument + "," + (pattern == null ? value : pattern.getContent()) + ")";
        }
    }
}
