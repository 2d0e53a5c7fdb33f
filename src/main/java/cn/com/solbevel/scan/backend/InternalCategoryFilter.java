/*
 * Removes every result whose rule belongs to the internal_rule rule set from the set passed in.
 */
package cn.com.solbevel.scan.backend;

import cn.com.solbevel.java.rules.VulnerabilityRule;
import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class InternalCategoryFilter implements ResultFilter {

	@Override
	public void filter(Set<Vulnerability> vulnerabilitys, BackEnd backEnd) {
		// Matches are collected first and removed after the loop, so the set is not modified while
		// its iterator is in use.
		Set<Vulnerability> deleteVulnerabilitys = new HashSet<>();
		Iterator<Vulnerability> iterator = vulnerabilitys.iterator();
		while (iterator.hasNext()) {
			Vulnerability vulnerability = iterator.next();
			VulnerabilityRule vulnerabilityRule = vulnerability.getRule();
			String categoryId = vulnerabilityRule.getRuleSetName();
			// Calling equals on the literal means a null rule-set name is simply not matched.
			if ("internal_rule".equals(categoryId)) {
				deleteVulnerabilitys.add(vulnerability);
			}
		}
		
		vulnerabilitys.removeAll(deleteVulnerabilitys);
	}
	
	@Override
	public String name() {
		return "internalCategory";
	}

}
