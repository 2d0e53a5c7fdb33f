/*
 * A function rule that also exposes its sinks and source rules, each with a count.
 */
package cn.com.solbevel.java.rules;

import java.util.List;

public interface SinkSourceRule extends FunctionRule {
		boolean isVulnerabilityRule();
		List<Sink> getSinks();
		int getSinkCount();
		List<SourceRule> getSourceRules();
		int getSourceCount();
}
