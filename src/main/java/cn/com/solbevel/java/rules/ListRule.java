/*
 * Parses a list-access rule from XML into five groups of sub-rules, built from the `InitMethod`,
 * `GetMethod`, `RemoveMethod`, `AddMethod` and `ReadMethod` children. Each sub-rule's ID is the
 * container's rule ID plus a letter for its kind and its index within that kind. Each sub-rule
 * reads its method definition and optional `Check` condition, then the list, index and value
 * argument locations. Bad arguments are logged through the container instead of throwing, so a
 * sub-rule is still created even when it fails validation.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.ArgumentSpecifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

/**
 * Rule handler class for List access rules
 */
public class ListRule extends AbstractRule {

    /**
     * The suffix makes each ID unique per kind. For example, the second `AddMethod` of rule "R"
     * becomes "R/A1".
     */
    public static class AddSubRule extends ListOpSubRule {
        private AddSubRule(Element element, int idx, ListRule container) {
            super(element, "/A" + idx, container);
        }

        @Override
        public ListType getListType() {
            return ListType.ADD;
        }
    }

    public static class GetSubRule extends ListOpSubRule {
        private GetSubRule(Element element, int idx, ListRule container) {
            super(element, "/G" + idx, container);
        }

        @Override
        public ListType getListType() {
            return ListType.GET;
        }
    }

    public static class InitOpSubRule extends ListOpSubRule {
        private InitOpSubRule(Element element, int idx, ListRule container) {
            super(element, "/I" + idx, container);
        }

        @Override
        public ListType getListType() {
            return ListType.INIT;
        }

    }

    public static abstract class ListOpSubRule extends SubRule {
        private ParameterLocation list;
        private ParameterLocation index;
        private ParameterLocation value;


        public ParameterLocation getList() {
            return list;
        }

        public ParameterLocation getIndex() {
            return index;
        }

        public ParameterLocation getValue() {
            return value;
        }

        /**
         * Missing or blank argument text leaves that location null. All three specifiers are
         * converted using the C# project language.
         */
        private ListOpSubRule(Element element, String suffix, ListRule container) {
            super(element, suffix, container);

            String listArgText = RuleReader.getChildTextByTagName(element, "ListArg");
            if (StringUtils.isNotBlank(listArgText)) {
                ArgumentSpecifier listArg = ArgumentSpecifier.getSpec(listArgText);
                list = listArg.toParameterLocation(SkyCSharpProject.LANGUAGE);
            }

            String indexArgText = RuleReader.getChildTextByTagName(element, "IndexArg");
            if (StringUtils.isNotBlank(indexArgText)) {
                ArgumentSpecifier indexArg = ArgumentSpecifier.getSpec(indexArgText);
                index = indexArg.toParameterLocation(SkyCSharpProject.LANGUAGE);
            }


            String valueArgText = RuleReader.getChildTextByTagName(element, "ValueArg");
            if (StringUtils.isNotBlank(valueArgText)) {
                ArgumentSpecifier valueArg = ArgumentSpecifier.getSpec(valueArgText);
                value = valueArg.toParameterLocation(SkyCSharpProject.LANGUAGE);
            }

            // Runs only after all three locations have been read, so it sees the final values.
            validate();
        }

        /**
         * A missing `ListArg` is reported with the text "null". A `ListArg` or `IndexArg` that
         * points at the return value is reported too. `ValueArg` is never checked here.
         */
        protected void validate() {
            if (list == null) {
                getContainer().invalidArg(String.valueOf(list), "ListArg");
            }
            if (list != null && list.getParameter() == Parameter.RETURN) {
                getContainer().invalidArg(list.toString(), "ListArg");
            }
            if (index != null && index.getParameter() == Parameter.RETURN) {
                getContainer().invalidArg(index.toString(), "IndexArg");
            }
        }

        public abstract ListType getListType();
    }

    /**
     * Each concrete sub-rule returns one fixed kind, and its ID letter follows from it: I, G, D, A
     * or R.
     */
    public enum ListType {
        INIT,
        GET,
        REMOVE,
        ADD,
        READ
    }

    public static class ReadSubRule extends ListOpSubRule {
        private ReadSubRule(Element element, int idx, ListRule container) {
            super(element, "/R" + idx, container);
        }

        @Override
        public ListType getListType() {
            return ListType.READ;
        }
    }

    public static class RemoveSubRule extends ListOpSubRule {
        private RemoveSubRule(Element element, int idx, ListRule container) {
            super(element, "/D" + idx, container);
        }

        @Override
        public ListType getListType() {
            return ListType.REMOVE;
        }
    }

    private static final Logger LOG = Logger.getLogger(MapRule.class);

    public List<InitOpSubRule> getInitSubRules() {
        return initSubRules;
    }

    public List<GetSubRule> getGetSubRules() {
        return getSubRules;
    }

    public List<RemoveSubRule> getRemoveSubRules() {
        return removeSubRules;
    }

    public List<AddSubRule> getAddSubRules() {
        return addSubRules;
    }

    private List<InitOpSubRule> initSubRules = new ArrayList<>();
    private List<GetSubRule> getSubRules = new ArrayList<>();
    private List<RemoveSubRule> removeSubRules = new ArrayList<>();
    private List<ListRule.AddSubRule> addSubRules = new ArrayList<>();
    private List<ReadSubRule> readSubRules = new ArrayList<>();

    public List<ReadSubRule> getReadSubRules() {
        return readSubRules;
    }

    /**
     * The superclass sets the rule ID first, which matters because every sub-rule built below
     * reads it through `container.getRuleID()`. Each kind has its own counter starting at 0.
     */
    public ListRule(Element element) {
        super(element);

        List<Element> initFunctionElements = RuleReader.getChildElementsByTagName(element, "InitMethod");
        int iidx = 0;
        for (Element initFunctionElement : initFunctionElements) {
            initSubRules.add(new InitOpSubRule(initFunctionElement, iidx++, this));
        }

        List<Element> getFunctionElements = RuleReader.getChildElementsByTagName(element, "GetMethod");
        int gidx = 0;
        for (Element getFunctionElement : getFunctionElements) {
            getSubRules.add(new GetSubRule(getFunctionElement, gidx++, this));
        }

        // Parse in RemoveMethod rule
        List<Element> removeFunctionElements = RuleReader.getChildElementsByTagName(element, "RemoveMethod");
        int didx = 0;
        for (Element removeFunctionElement : removeFunctionElements) {
            removeSubRules.add(new RemoveSubRule(removeFunctionElement, didx++, this));
        }

        // Parse in AddMethod rules
        List<Element> addFunctionElements = RuleReader.getChildElementsByTagName(element, "AddMethod");
        int aidx = 0;
        for (Element addFunctionElement : addFunctionElements) {
            addSubRules.add(new AddSubRule(addFunctionElement, aidx++, this));
        }


        // Parse in ReadMethod rules
        List<Element> readFunctionElements = RuleReader.getChildElementsByTagName(element, "ReadMethod");
        int ridx = 0;
        for (Element readFunctionElement : readFunctionElements) {
            readSubRules.add(new ReadSubRule(readFunctionElement, ridx++, this));
        }
    }

    private static abstract class SubRule extends ContainerSubRule<ListRule> implements FunctionRule {
        private Identifier id;
        private Conditional conditional;

        /**
         * The `MethodDefinition` child becomes the identifier and the `Check` child becomes the
         * conditional, which callers must be ready to receive as null.
         */
        private SubRule(Element element, String suffix, ListRule container) {
            super(container.getRuleID() + suffix, container);

            Element functionIdentifierElement = RuleReader.getChildElementByTagName(element, "MethodDefinition");
            this.id = RuleReader.parserFunctionIdentifier(functionIdentifierElement);
            Element conditionalParentElement = RuleReader.getChildElementByTagName(element, "Check");
            this.conditional = Conditional.parser(conditionalParentElement, false);
        }

        @Override
        public Identifier getMethodIdentifier() {
            return this.id;
        }

        @Override
        @Nullable
        public Conditional getConditional() {
            return this.conditional;
        }

        @Override
        public void setMethodIdentifier(Identifier functionIdentifier) {
            this.id = functionIdentifier;
        }
    }

    /**
     * Only writes an error-level log line made of the argument text and the tag name. It does not
     * stop parsing.
     */
    private void invalidArg(String argString, String location) {
        LOG.error(argString + " " + location + " 错误");
    }

}
