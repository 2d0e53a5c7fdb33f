/*
 * The base statement bean, which adds optional labels to NodeBean and the "statementBean" marker,
 * so every subclass instance carries both this marker and its own.
 */
package cn.com.solbevel.java.bean.statement;

import cn.com.solbevel.java.bean.NodeBean;

import java.util.List;

/**
 * Base of the statement beans. labels stays null for a statement without labels.
 */
public class StatementBean extends NodeBean {

	private List<String> labels;

	public List<String> getLabels() {
		return labels;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	public String getStatementBean() {
		return statementBean;
	}

	public void setStatementBean(String statementBean) {
		this.statementBean = statementBean;
	}

	private String statementBean = "statementBean";
}
