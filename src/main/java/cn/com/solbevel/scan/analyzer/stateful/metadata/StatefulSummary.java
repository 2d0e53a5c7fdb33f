/*
 * Summary records that can report the rule that created them.
 */
package cn.com.solbevel.scan.analyzer.stateful.metadata;

public interface StatefulSummary {
	String getCreateRuleID();
}
