/*
 * Block statement node that holds an ordered list of statements, plus a marker string preset to
 * its name.
 */
package cn.com.solbevel.java.bean.statement;

import cn.com.solbevel.csharp.tree.StatemenBeanList;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class BlockBean extends StatementBean {

	public BlockBean() {

	}

	/**
	 * The list is read through StatemenBeanList and starts empty, so add works without a prior
	 * setStatements call.
	 */
	@JSONField(deserializeUsing = StatemenBeanList.class)
	private List<StatementBean> statements = new ArrayList<>();

	public List<StatementBean> getStatements() {
		return statements;
	}

	public void add(StatementBean statement) {
		statements.add(statement);
	}

	/**
	 * This replaces the list object itself; if null is passed, a later add throws
	 * NullPointerException.
	 */
	public void setStatements(List<StatementBean> statements) {
		this.statements = statements;
	}


	public String getBlockBean() {
		return blockBean;
	}

	public void setBlockBean(String blockBean) {
		this.blockBean = blockBean;
	}

	private String blockBean = "blockBean";


}
