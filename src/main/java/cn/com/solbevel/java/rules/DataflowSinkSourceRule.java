/*
 * Builds the same sink and source lists as DataflowSinkRule from SinkPoint and SourcePoint
 * elements, but it extends AbstractRule rather than AbstractVulnerabilityRule. It still reports
 * itself as both a dataflow rule and a vulnerability rule. The getters hand out the internal lists
 * directly.
 */
package cn.com.solbevel.java.rules;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class DataflowSinkSourceRule extends AbstractRule implements SinkSourceRule {
	private static final Logger LOG = Logger.getLogger(DataflowSinkRule.class);
	/**
	 * 函数特征，标识一个特定的函数
	 */
	protected Identifier functionIdentifier;
	/**
	 * 未控节点列表
	 */
	protected List<Sink> sinks;

	/**
	 * 可控员列表
	 */
	protected List<SourceRule> sourceRules;

	/**
	 * 构造单传参过程数据流规则
	 */
	public DataflowSinkSourceRule(Element root) {
		super(root);
		// SinkPoints
		this.sinks = new LinkedList<>();
		List<Element> sinkElements = RuleReader.getChildElementsByTagName(root, "SinkPoint");
        for (Element sinkElement : sinkElements) {
            this.sinks.add(new Sink(sinkElement, this));
        }
		// SourcePoints
		this.sourceRules = new LinkedList<>();
		List<Element> sourceElements = RuleReader.getChildElementsByTagName(root, "SourcePoint");
		for (Element sourceElement : sourceElements) {
			// Each SourceRule gets this rule, its ID and the total number of SourcePoint elements.
			sourceRules.add(new SourceRule(sourceElement, this, getRuleID(), sourceElements.size()));
		}
		// determine primary
		boolean hasPrimary = false;
		// Only the primary flag matters here: if any sink already carries it, none is forced.
		for (Sink sink : sinks) {
			if (sink.isPrimary()) {
				hasPrimary = true;
			}
			if (sink.inArg.matchesReturn()) {
			}
		}
		// The first sink is made primary when none is. This requires at least one SinkPoint
		// element, since get(0) on an empty list throws.
		if (!hasPrimary)
			sinks.get(0).setPrimary(true);
		// Function
		RuleReader.parserFunctionIdentifier(this, root);
	}

	/**
	 * 返回一个未控节点列表
	 */
	@Override
	public List<Sink> getSinks() {
		return sinks;
	}

	/**
	 * 未控节点数量
	 */
	@Override
	public int getSinkCount() {
		return sinks.size();
	}

	/**
	 * 可控点数量
	 */
	@Override
	public int getSourceCount() {
		return sourceRules.size();
	}

	/**
	 * 可控点列表
	 */
	@Override
	public List<SourceRule> getSourceRules() {
		return sourceRules;
	}

	@Override
	public Identifier getMethodIdentifier() {
		return functionIdentifier;
	}

	@Override
	public void setMethodIdentifier(Identifier functionIdentifier) {
		this.functionIdentifier = functionIdentifier;
	}

	/**
	 * 判定一个规则是否为数据流规则
	 */
	@Override
	public boolean isDataflowRule() {
		return true;
	}

	/**
	 * 判定规则是否为漏洞规则
	 */
	@Override
	public boolean isVulnerabilityRule() {
		return true;
	}

}
