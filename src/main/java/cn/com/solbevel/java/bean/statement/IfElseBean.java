/*
 * Conditional statement node that holds a predicate expression, an if block, an else block and a
 * native flag, plus a marker string preset to its name.
 */
package cn.com.solbevel.java.bean.statement;

import cn.com.solbevel.csharp.tree.ExpressionBeanConvert;
import cn.com.solbevel.java.bean.expression.ExpressionBean;

import com.alibaba.fastjson.annotation.JSONField;

public class IfElseBean extends StatementBean {

	public IfElseBean() {

	}

	/**
	 * The predicate is read through ExpressionBeanConvert, while both bodies are read by
	 * fastjson's default handling as BlockBean.
	 */
	@JSONField(deserializeUsing = ExpressionBeanConvert.class)
	private ExpressionBean predicate;

	private BlockBean ifBody;

	private BlockBean elseBody;

	/**
	 * The JSON key is native in both directions: the getter isNative yields the property native,
	 * and the setter is mapped to it by its annotation.
	 */
	private boolean isNativ;

	public ExpressionBean getPredicate() {
		return predicate;
	}

	public void setPredicate(ExpressionBean predicate) {
		this.predicate = predicate;
	}

	public BlockBean getIfBody() {
		return ifBody;
	}

	public void setIfBody(BlockBean ifBody) {
		this.ifBody = ifBody;
	}

	public BlockBean getElseBody() {
		return elseBody;
	}

	public void setElseBody(BlockBean elseBody) {
		this.elseBody = elseBody;
	}

	public boolean isNative() {
		return isNativ;
	}

	@JSONField(name = "native")
	public void setNativ(boolean isNativ) {
		this.isNativ = isNativ;
	}

	public String getIfElseBean() {
		return ifElseBean;
	}

	public void setIfElseBean(String ifElseBean) {
		this.ifElseBean = ifElseBean;
	}


	private String ifElseBean = "ifElseBean";
}
