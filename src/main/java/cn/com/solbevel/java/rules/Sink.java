package cn.com.solbevel.java.rules;

import cn.com.solbevel.scan.util.ArgumentSpecifier;
import cn.com.solbevel.util.Util;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

/**
 * Represent a Rule Sink.  This object is a subordinate to a {@link SinkSourceRule} which contains information common
 * to the Rule this sink represents.
 */
public class Sink implements Comparable<Sink>, ReportableElement {

	/** Rule element that contains this sink. */
	private SinkSourceRule sinkSourceRule;

	/** Substitution arguments considered to be "In" arguments to the Sink. */
	protected ArgumentSpecifier inArg;
	/** Additional conditional(s) that must be {@code true} for this sink to be considered matched. */
	protected Conditional conditional;

	/** Used to store a flag that marks this {@code Sink} as primary within a {@link SinkSourceRule}. */
	protected boolean primary;

	/** Message read from the "Tips" element, reported for this sink. */
	private String reportString;


	/**
	 * Simple constructor that requires only the XML Element that describes this rule component and the {@link Rule} to
	 * which it is associated.
	 *
	 * @param element XML Element describing the "Sink" sub-rule.
	 * @param sinkSourceRule {@link Rule} element of this sub-rule.
	 */
	protected Sink(Element element, SinkSourceRule sinkSourceRule) {
		// The owning rule is kept as given. compareTo dereferences it, so it must not be null.
		this.sinkSourceRule = sinkSourceRule;
		// Pick up report message, if present.
		Element reportAsElement =  RuleReader.getChildElementByTagName(element, "Tips");
		if (reportAsElement != null) {
			reportString = RuleReader.getTextContentFromElement(reportAsElement);
		}
		// Read conditional element, if it's present.
		Element conditionalParentElement = RuleReader.getChildElementByTagName(element, "Check");
		if ( conditionalParentElement != null ) {
			// A sink-level Check is parsed with true as the second argument. The rule-level Check
			// in SemanticRule and SingletonMethodRule uses false.
			conditional =  Conditional.parser(conditionalParentElement, true);
		}
		// Read in substitution argument constraint.
		Element inArgumentsElement = RuleReader.getChildElementByTagName(element, "Ins");
		if ( inArgumentsElement != null ) {
			String inArguments = RuleReader.getTextContentFromElement(inArgumentsElement);
			inArg = ArgumentSpecifier.getSpec(inArguments);
		}
		// Look for the optional "master" attribute marking this sink as primary.
		String primaryText = element.getAttribute("master");
		// DOM returns an empty string for a missing attribute, so an absent or blank "master"
		// leaves primary false. Any text other than "true" in any case also gives false.
		if (StringUtils.isNotBlank(primaryText)) {
			primary = Boolean.parseBoolean(primaryText);
		}
	}

	/**
	 * Access the ArgumentSpecifier used to describe the substitution argument used for matching this sink's
	 * property.
	 * @return {@link ArgumentSpecifier} describing the argument
	 */
	public ArgumentSpecifier getInArg() {
		return inArg;
	}

	/**
	 * Access any (optional) {@link Conditional} constraints that must be met for this sink to be considered matched.
	 * @return {@link Conditional} instance or {@code null} if no conditional provided.
	 */
	public Conditional getConditional() {
		return conditional;
	}

	/**
	 * Indicates whether this sink is the designated "primary" or not.
	 *
	 * @return {@code boolean} value identifying whether this sink is the designated "primary" or not
	 */
	public boolean isPrimary() {
		return primary;
	}

	/**
	 * Access the rule that owns this Sink.
	 * @return {@link SinkSourceRule} reference to this Sink's containing rule.
	 */
	public SinkSourceRule getRule() {
		return sinkSourceRule;
	}

	/**
	 * This lets the owning rule override the value read from the "master" attribute.
	 */
	protected void setPrimary(boolean isPrimary) {
		this.primary = isPrimary;
	}

	@Override
	public int compareTo(@NotNull Sink that) {
		// Sinks are ordered by owning rule first, then Ins, Tips text, primary flag and
		// conditional. Two distinct sinks that match on all five compare as 0.
		if (this == that) return 0;
		int cmp;
		if ( (cmp = getRule().compareTo(that.getRule())) != 0) return cmp;
		if ( (cmp = Util.compare(inArg, that.inArg, 1)) != 0) return cmp;
		if ( (cmp = Util.compare(reportString, that.reportString, 1)) != 0) return cmp;
		if ( (cmp = Util.compare(primary, that.primary, 1)) != 0) return cmp;
		if ( (cmp = Util.compare(conditional, that.conditional, 1)) != 0) return cmp;
		return 0;
	}

	@Override
	public boolean isReportable() {
		// A sink is reportable only when a Tips element was present.
		if ( reportString != null ) {
			return true;
		}
		return false;
	}

	@Override
	public String reportAs() {
		return reportString;
	}
}
