/*
 * Drops all results from the rule whose ID is held in localeSetDefaultRuleId and, when at least
 * one such result was present, also drops every result from the locale-dependent comparison rule
 * set. One pass sorts results into the two candidate sets; removal happens after the loop.
 */
package cn.com.solbevel.scan.backend;

import cn.com.solbevel.java.rules.VulnerabilityRule;
import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LocaleDependentComparisonFilter implements ResultFilter {
	
	private String localeSetDefaultRuleId                 = "752F19D6-F3B7-4D9F-9278-317E5EA0065C";
	private String localeDependentComparisonRuleSetName   = "portability_flaw_locale_dependent_comparison";

	@Override
	public void filter(Set<Vulnerability> vulnerabilitys, BackEnd backEnd) {
		 boolean haveLocaleSetDefault = false;
		 Set<Vulnerability> localeSets = new HashSet<>();
		 Set<Vulnerability> possiblyDeleteVulnerabilitys = new HashSet<>();
		
		 Iterator<Vulnerability> iterator = vulnerabilitys.iterator();
		 while (iterator.hasNext()) {
			 Vulnerability vulnerability = iterator.next();
			 VulnerabilityRule vulnerabilityRule = vulnerability.getRule();
			 String ruleID = vulnerabilityRule.getRuleID();
			 String ruleSetName = vulnerabilityRule.getRuleSetName();
			 
			 // The continue means a result matching this rule ID is never also tested against the
			 // comparison rule set.
			 if (localeSetDefaultRuleId.equals(ruleID)) {
				 haveLocaleSetDefault = true;
				 localeSets.add(vulnerability);
				 continue;
			 }
			 
			 if (localeDependentComparisonRuleSetName.equals(ruleSetName)) {
				 possiblyDeleteVulnerabilitys.add(vulnerability);
			 }
		 }
		 
		 vulnerabilitys.removeAll(localeSets);
		 
		 // Example: with one result from the ID-matched rule and two comparison results, all three
		 // are removed; with no ID-matched result, the two comparison results stay.
		 if (haveLocaleSetDefault) {
			 vulnerabilitys.removeAll(possiblyDeleteVulnerabilitys);
		 }
		
	}

	@Override
	public String name() {
		return "localeDependentComparison";
	}

}
