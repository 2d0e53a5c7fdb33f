/*
 * Builds a field-matching rule from an XML rule element, where each Match child becomes a
 * FieldMatcher. Each FieldMatcher combines a member matcher over namespace, class and field names
 * with optional class and field tag checks. A field satisfies the rule when any one matcher
 * accepts it, so Match entries act as alternatives. All parsing happens in the constructors, and
 * matching afterwards only reads the stored matchers.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.rules.bean.MatchType;
import cn.com.solbevel.java.rules.label.LabelSet;
import cn.com.solbevel.scan.metadata.FieldMeta;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class GlobalFieldRule extends AbstractRule {
    
    private GlobalFieldRule.FieldMatcher[] matchers;

    /**
     * Builds one FieldMatcher per Match child, in document order; with no Match children the array
     * is empty and matches returns false for every field.
     */
    public GlobalFieldRule(Element element) {
        super(element);
        List<Element> matchElements = RuleReader.getChildElementsByTagName(element, "Match");
        this.matchers = new GlobalFieldRule.FieldMatcher[matchElements.size()];

        for(int i = 0; i < matchElements.size(); ++i) {
            this.matchers[i] = new GlobalFieldRule.FieldMatcher(matchElements.get(i));
        }

    }

    @Override
    public Conditional getConditional() {
        return null;
    }

    /**
     * Returns true at the first matcher that accepts the field, and false if none does, including
     * when there are no matchers.
     */
    public boolean matches(FieldMeta fm) {
        GlobalFieldRule.FieldMatcher[] fieldMatchers;
        int length = (fieldMatchers = this.matchers).length;

        for(int i = 0; i < length; ++i) {
            GlobalFieldRule.FieldMatcher matcher = fieldMatchers[i];
            if (matcher.matches(fm)) {
                return true;
            }
        }

        return false;
    }

    private static class FieldMatcher implements Serializable {
        private MemberMatcher matcher;
        private boolean matchSupers;
        private ConditionEvaluator.PEOperand<LabelSet> classLabel;
        private ConditionEvaluator.PEOperand<LabelSet> fieldLabel;

        private FieldMatcher(Element element) {
            // Namespace and class matchers stay null when their element is absent, while the field
            // name falls back to a match-all matcher.
            StringMatcher ns = null;
            StringMatcher cl = null;
            StringMatcher nm = StringMatcher.matchAll();
            Element namespaceNameElement = RuleReader.getChildElementByTagName(element, "NamespaceName");
            if (namespaceNameElement != null) {
                MatchType nsMatchType = RuleReader.createMatchTypeFromElement(namespaceNameElement);
                ns = RuleUtils.convertMatchType(nsMatchType);
            }

            Element classNameElement = RuleReader.getChildElementByTagName(element, "ClassName");
            if (classNameElement != null) {
                MatchType clMatchType = RuleReader.createMatchTypeFromElement(classNameElement);
                cl = RuleUtils.convertMatchType(clMatchType);
            }

            Element functionNameElement = RuleReader.getChildElementByTagName(element, "FieldName");
            if (functionNameElement != null) {
                MatchType nmMatchType = RuleReader.createMatchTypeFromElement(functionNameElement);
                nm = RuleUtils.convertMatchType(nmMatchType);
            }

            this.matcher = new MemberMatcher(ns, cl, nm);
            // matchSupers stays false unless the attribute is non-blank; Boolean.parseBoolean
            // yields true only for "true" ignoring case, so "yes" gives false.
            String extendsAttribute = RuleReader.getAttributeFromElement(element, "extends");
            if (StringUtils.isNotBlank(extendsAttribute)) {
                boolean isExtendsAttribute = Boolean.parseBoolean(extendsAttribute);
                this.matchSupers = isExtendsAttribute;
            }

            // A tag check is stored only for non-blank text, and a null check is skipped during
            // matching.
            Element classLabelElement = RuleReader.getChildElementByTagName(element, "ClassTag");
            if (classLabelElement != null) {
                String classLabelText = RuleReader.getTextContentFromElement(classLabelElement);
                if (StringUtils.isNotBlank(classLabelText)) {
                    this.classLabel = new ConditionEvaluator.PELabelCheck(classLabelText);
                }
            }

            Element fieldLabelElement = RuleReader.getChildElementByTagName(element, "FieldTag");
            if (fieldLabelElement != null) {
                String functionLabelText = RuleReader.getTextContentFromElement(fieldLabelElement);
                if (StringUtils.isNotBlank(functionLabelText)) {
                    this.fieldLabel = new ConditionEvaluator.PELabelCheck(functionLabelText);
                }
            }

        }

        /**
         * The name match must pass first, then the class tag check against the enclosing type,
         * then the field tag check against the field. For example, with only a class tag set, a
         * field whose names match but whose enclosing type lacks the tag returns false.
         */
        public boolean matches(FieldMeta fm) {
            return !this.matcher.matches(fm, this.matchSupers)?false:((this.classLabel != null && !RuleUtils.checkLabels(fm.getEnclosingType(), this.classLabel)?false:this.fieldLabel == null || RuleUtils.checkLabels(fm, this.fieldLabel)));
        }
    }
}
