/*
 * Builds one source entry of a SinkSourceRule from an XML element and lets that entry change taint
 * flags. The optional Tips, Outs and Signs children fill in the report text, the output argument
 * spec, and the flags to add and remove. A missing child leaves its field null. Label, method
 * identifier and version are not stored here; they are read from and written to the parent rule.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.scan.util.ArgumentSpecifier;
import cn.com.solbevel.scan.util.Twin;

import org.w3c.dom.Element;

public class SourceRule extends AbstractRule
                        implements TaintFlagTransformer, FunctionRule, ReportableElement {

    protected SourceRule(Element element, SinkSourceRule sinkSourceRule, String parentRuleID, int sourceIdx) {
        super(element);
        this.sinkSourceRule = sinkSourceRule;

        Element reportAsElement = RuleReader.getChildElementByTagName(element, "Tips");
        if (reportAsElement != null) {
            this.reportString = RuleReader.getTextContentFromElement(reportAsElement);
        }

        Element outArgumentsElement = RuleReader.getChildElementByTagName(element, "Outs");
        if (outArgumentsElement != null) {
            String outArguments = RuleReader.getTextContentFromElement(outArgumentsElement);
            outArg = ArgumentSpecifier.getSpec(outArguments);
        }

        Element taintFlagsElement = RuleReader.getChildElementByTagName(element, "Signs");
        if (taintFlagsElement != null) {
            // parse yields one pair: the left side holds the flags to add and the right side the
            // flags to remove.
            Twin<TaintFlagSet> taintFlags = TaintFlagSet.parse(taintFlagsElement, parentRuleID);
            this.plusTaintFlags = taintFlags.left;
            this.minusTaintFlags = taintFlags.right;
        }
        // The ID joins the parent ID and the index as text, so parent "R7" with index 2 gives
        // "R72".
        this.ruleID = parentRuleID + sourceIdx;
    }
	/*
	 *
	 * REPORTABLE ELEMENT
	 *
	 */

    @Override
    public boolean isReportable() {
        // True only when a Tips element was present.
        return this.reportString != null;
    }

    @Override
    public String reportAs() {
        return this.reportString;
    }


    /*
     *
     * FUNCTIONRULE
     *
     */

    @Override
    public Conditional getConditional() {
        return null; // not supported for source rules
    }


    /*
     *
     * TAINTFLAGTRANSFORMER
     *
     */

    @Override
    public void transformFlags(TaintFlagSet flags) {
        // Removal runs after addition, so a flag listed in both sets ends up absent.
        flags.addAll( getPlusFlags() );
        flags.removeAll( getMinusFlags() );
    }

    @Override
    public TaintFlagSet getPlusFlags() {
        return this.plusTaintFlags;
    }

    @Override
    public TaintFlagSet getMinusFlags() {
        return this.minusTaintFlags;
    }


	/*
	 *
	 * IMPLEMENTATION DETAILS
	 *
	 */

    protected ArgumentSpecifier outArg;
    protected TaintFlagSet plusTaintFlags;
    protected TaintFlagSet minusTaintFlags;
    protected String ruleID;

    private String reportString;
    private SinkSourceRule sinkSourceRule;

    public ArgumentSpecifier getOutArg(){
    	return outArg;
    }

    public SinkSourceRule getParent(){
    	return sinkSourceRule;
    }
    @Override
    public String getRuleID(){
    	return ruleID;
    }
    @Override
    public String getLabel(){
          return sinkSourceRule.getLabel();
     }

    @Override
    public Identifier getMethodIdentifier() {
        return sinkSourceRule.getMethodIdentifier();
    }

    @Override
    public void setMethodIdentifier(Identifier functionIdentifier) {
        // Writes into the shared parent, so every source of the same SinkSourceRule sees the new
        // identifier.
        sinkSourceRule.setMethodIdentifier(functionIdentifier);
    }

    @Override
	public boolean isScript() {
		// Source rules built here are never script rules.
		return false;
	}
    @Override
    public String getVersion(){
    	return sinkSourceRule.getVersion();
    }
}
