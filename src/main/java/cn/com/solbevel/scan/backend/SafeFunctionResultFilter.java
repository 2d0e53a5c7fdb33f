/*
 * Removes taint issues, or prunes their dataflow paths, when the flow passes through code recorded
 * as safe for the issue's rule set. A node counts as safe if any of its sub-nodes, searched
 * recursively, is safe, or if its enclosing statement lies in a basic-block range that the
 * safe-function pre-analysis recorded for the node's function context and that rule set. Issues
 * are checked by parallel workers sharing one iterator, marked issues are removed afterwards, and
 * both lookup maps are cleared at the end, so a later call returns at the emptiness check.
 */
package cn.com.solbevel.scan.backend;

import cn.com.solbevel.java.rules.Identifier;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.structural.internal.SafeFunctionPreAnalyse;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.taint.TaintPropagationIssue;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintVector;
import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.scan.util.SharedIterator;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class SafeFunctionResultFilter implements ResultFilter {
	/**
	 * Rule-set name to safe-function identifiers; here only whether a non-empty list exists for a
	 * rule set is used, to decide whether an issue is examined at all.
	 */
	private Map<String, List<Identifier>> categoryIdAndSafeFunctionIdentifierListMap = Rules.getRuleSet().getRuleSetNameAndSafeFunctionIdentifierListMap();
	/**
	 * Function context to rule-set name to basic-block index to the first safe statement index in
	 * that block, where a null index covers the whole block.
	 */
	private Map<FunMeta, Map<String, Map<Integer, Integer>>> contextAndRuleSetNameAndBasicBlockIndexAndStatementIndexs = SafeFunctionPreAnalyse.getContextAndRuleSetNameAndBasicBlockIndexAndStatementIndexs();

	@Override
	public String name() {
		return "SafeFunction";
	}

	@Override
	public void filter(Set<Vulnerability> vulnerabilitys, BackEnd backEnd) {
		if (this.categoryIdAndSafeFunctionIdentifierListMap.isEmpty()) return;

		final Set<Vulnerability> deleteVulnerabilitys = Collections.synchronizedSet(Sets.newHashSet());
		SharedIterator<Vulnerability> iterator = new SharedIterator<>(vulnerabilitys.iterator());
		// Worker failures are passed to the logger together with this filter's name.
		Parallelizer.multithreadWorkers("SafeFunctionResultFilterGQJGP", "Filtering", () -> {
			return () -> {
				while (true) {
                    Vulnerability v;					
					try {
						v = iterator.next();
					} catch (NoSuchElementException e) {
						return;
					}
					filter(v, deleteVulnerabilitys);
				}
			};
		}, (t,u) -> LoggerUtil.getLogger().error(name() + "缺陷过滤异常:", t));
		
		vulnerabilitys.removeAll(deleteVulnerabilitys);
		
		//clear
		this.categoryIdAndSafeFunctionIdentifierListMap.clear();
		this.contextAndRuleSetNameAndBasicBlockIndexAndStatementIndexs.clear();
	}

	/**
	 * Only taint issues with a non-empty safe-function list for their rule set are examined.
	 */
	private void filter(Vulnerability vulnerability, Set<Vulnerability> deleteVulnerabilitys) {
		if (!(vulnerability instanceof TaintPropagationIssue)) {
			return;
		}

		TaintPropagationIssue taintPropagationIssue = (TaintPropagationIssue) vulnerability;
		String ruleSetName = taintPropagationIssue.getRule().getRuleSetName();
		
		List<Identifier> safeFunctionIdentifierList = this.categoryIdAndSafeFunctionIdentifierListMap.get(ruleSetName);
		if(safeFunctionIdentifierList == null || safeFunctionIdentifierList.isEmpty()) return;

		TaintVector dataflow = taintPropagationIssue.getDataflow();

		//Step1. 先从数据流分支中，删除包含有完全在安全的过程中的分支。
		Iterator<TaintVector.Path> pathIterator = dataflow.iterator();				
		
		//判断source点或sink点是否在安全的过程中
		TaintNode sink = dataflow.getSink();
		TaintNode source = dataflow.getSource();
		// A safe source or sink marks the whole issue before any path is examined.
		if(isSafeNode(source, ruleSetName) || isSafeNode(sink, ruleSetName)){
			//删除漏洞
			deleteVulnerabilitys.add(vulnerability);
			return;
		}

		// Each path holding a safe node is removed through the dataflow's own iterator, so an
		// issue that survives keeps only its remaining paths.
		while (pathIterator.hasNext()) {
			TaintVector.Path path = pathIterator.next();
			if (containsSafeFunction(path, ruleSetName)) {
				pathIterator.remove();
			}
		}

		//如果所有分支都被删掉，则删除漏洞
		if (dataflow.getPathCount() == 0) {
			// Example: of three paths, if two are safe they are pruned and the issue stays with
			// one; if all three are safe the count reaches zero and the issue is marked.
			deleteVulnerabilitys.add(vulnerability);
		}
	}

	/**
	 * 判断一个Path中是否有包含有安全过程。 Step1. 判断这个path中是否有和规则配置相结合的子函数。
	 * path中Node的子节点(包含孙子）有相匹配的子函数和规则，则说明没有漏洞存在。
	 * 
	 */
	private boolean containsSafeFunction(TaintVector.Path path, String ruleSetName) {
		// One safe node anywhere on the path is enough to prune it.
		for (TaintNode taintNode : path) {
			if(isSafeNode(taintNode, ruleSetName)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sub-nodes are checked depth first before the node's own position, and that position check
	 * runs only when the node's context has ranges recorded for this rule set.
	 */
	private boolean isSafeNode(TaintNode taintNode, String ruleSetName) {
		//step1. 判断是否有安全函数调用
		List<TaintNode> subNodeList = taintNode.getSubNodeList();
		for (TaintNode subNode : subNodeList) {
			if (isSafeNode(subNode, ruleSetName)) {
				return true;
			}
		}
		
		//step2. 判断是否在安全的BasicBlock中
		Map<Integer, Integer> basicBlockIndexAndStatementIndexs = this.getBasicBlockIndexAndStatementIndexs(taintNode, ruleSetName);
		if(basicBlockIndexAndStatementIndexs == null) return false;
		
		if(this.inSafeBlock(taintNode, ruleSetName, basicBlockIndexAndStatementIndexs)){
			return true;
		}
		
		return false;
	}

	/**
	 * Null is returned when the node has no context, the context has no entry, or no range is
	 * recorded for the rule set; each of these makes the node's position not safe.
	 */
	private Map<Integer, Integer> getBasicBlockIndexAndStatementIndexs(TaintNode taintNode, String ruleSetName) {
		// 先找到当前函数的调用位置,根据它在所在函数上下文
		// 查询在这个函数定义中是否有BasicBlockIndex和StatementIndex
		FunMeta context = taintNode.getContext();
		if(context == null) return null;
		
		Map<String, Map<Integer, Integer>> ruleSetNameAndBasicBlockIndexAndStatementIndexs = this.contextAndRuleSetNameAndBasicBlockIndexAndStatementIndexs.get(context);
		if (ruleSetNameAndBasicBlockIndexAndStatementIndexs == null) {
			return null;
		}
		
		return ruleSetNameAndBasicBlockIndexAndStatementIndexs.get(ruleSetName);
	}
	
	/**
	 * Any missing link from node reference through node to enclosing statement yields false.
	 */
	private boolean inSafeBlock(TaintNode taintNode, String ruleSetName, Map<Integer, Integer> basicBlockIndexAndStatementIndexs) {
		IRRef<? extends IRNode> nstNode = taintNode.getNstNode();
		if (nstNode == null) {
			return false;
		}
		IRNode node = nstNode.getNode();
		if (node == null) {
			return false;
		}
		IRStatement enclosingStatement = node.getEnclosingStatement();
		if (enclosingStatement == null) {
			return false;
		}

		BasicBlock basicBlock = enclosingStatement.getBasicBlock();
		int index = basicBlock.getIndex();
		// Example: with the map {3 -> 5}, a statement at index 7 in block 3 is safe, one at index
		// 2 in block 3 is not, and any statement in block 4 is not; containsKey separates an
		// absent block from one mapped to null.
		if (!basicBlockIndexAndStatementIndexs.containsKey(index)) {
			return false;
		}

		Integer statementIndex = basicBlockIndexAndStatementIndexs.get(index);
		if (statementIndex == null) { 
			//statementIndex为null时，所有该BasicBlock下的Statement均属于安全范围内
			return true;
		}
		
		int indexInBasicBlock = enclosingStatement.getIndexInBasicBlock();
		if (indexInBasicBlock >= statementIndex.intValue()){ //如果该Statement的Index>=该安全范围的Statement索引号，则说明该被调函数属于安全范围
			return true;
		}
		
		return false;
	}

}
