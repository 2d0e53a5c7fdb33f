/*
 * Removes taint issues whose source adds a configured filter tag when the issue's category ID is
 * not among the IDs listed for that tag. Issues are handed to parallel workers through one shared
 * iterator, each worker marking candidates in a synchronized set, and the marked issues are
 * removed from the input afterwards. The tag-to-category map is read at construction and cleared
 * at the end of filter, so a later call on the same instance returns at the emptiness check.
 */
package cn.com.solbevel.scan.backend;

import cn.com.solbevel.java.common.EngineConfig;
import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlag;
import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.scan.analyzer.taint.TaintPropagationIssue;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.scan.util.SharedIterator;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class DisableTagResultFilter implements ResultFilter {	
	/**
	 * Maps a taint flag to the bug-info category IDs that may still report it; a flag absent from
	 * this map never causes removal.
	 */
	private final Map<TaintFlag,List<String>> disableTagWithCategoryId = EngineConfig.getDisableTagWithCategoryId();
	private final RuleSet ruleSet = Rules.getRuleSet();
	
	@Override
	public void filter(Set<Vulnerability> vulnerabilitys, BackEnd backEnd) {	
		//如果不配置相应更改的Tag，则直接返回
		if (this.disableTagWithCategoryId.isEmpty()) return;
		
		// Candidates are gathered here instead of being removed while workers are still iterating
		// the input set; the set is synchronized because several workers add to it.
		final Set<Vulnerability> deleteVulnerabilitys = Collections.synchronizedSet(Sets.newHashSet());
		SharedIterator<Vulnerability> iterator = new SharedIterator<>(vulnerabilitys.iterator());
		Parallelizer.multithreadWorkers("DisableTagResultFilterGQJGP", "Filtering", () -> {
			return () -> {
				while (true) {
                    Vulnerability v;					
					try {
						// Workers share one iterator and each stops once it is exhausted,
						// signalled by NoSuchElementException.
						v = iterator.next();
					} catch (NoSuchElementException e) {
						return;
					}
					filter(v, deleteVulnerabilitys);
				}
			};
		}, (t,u) -> LoggerUtil.getLogger().error(name() + "缺陷过滤异常:", t));
		
		vulnerabilitys.removeAll(deleteVulnerabilitys);
		
		// After this clear, the emptiness check at the top returns at once on any later call.
		disableTagWithCategoryId.clear();
	}
	
	/**
	 * Only taint issues whose source rule is a TaintFlagTransformer are considered; the tags
	 * tested are those the source adds that are also in the engine's filter tag set.
	 */
	private void filter(Vulnerability vulnerability, Set<Vulnerability> deleteVulnerabilitys) {
    	if (!(vulnerability instanceof TaintPropagationIssue)) {
    		return;
    	}
    	
    	TaintPropagationIssue taintPropagationIssue = (TaintPropagationIssue) vulnerability;
    	String ruleSetName = taintPropagationIssue.getRule().getRuleSetName();
		String bugInfoID = this.ruleSet.getBugInfoByRuleSetName(ruleSetName).getId();
		
		TaintNode sourceNode = taintPropagationIssue.getDataflow().getSource();
		SKYRule sourceRule = sourceNode.getRule();
		if (!(sourceRule instanceof TaintFlagTransformer)) {
			return;
		}
		
		TaintFlagTransformer taintFlagTransformer = (TaintFlagTransformer) sourceRule;
		TaintFlagSet plusFlags = taintFlagTransformer.getPlusFlags();
		TaintFlagSet filterFlags = plusFlags.intersection(EngineConfig.getFilterTagSet());
		if (filterFlags.isEmpty()) {
			return;
		}
		
		// Example: if tag F maps to ["A", "B"] and the issue's bug-info ID is "C", the issue is
		// marked; with ID "A" it passes F, but any other matching tag whose list lacks "A" still
		// marks it, since one failing tag is enough.
		for (TaintFlag filterFlag : filterFlags) {
			List<String> ids = this.disableTagWithCategoryId.get(filterFlag);
			if (ids == null) {
				continue;
			}
			
			if (!ids.contains(bugInfoID)) {
				deleteVulnerabilitys.add(vulnerability);
			}
		}
		
	}

	@Override
	public String name() {
		return "DisableTag";
	}

}
