/*
 * Return statement node that holds one expression, plus a marker string preset to its name;
 * ThrowStmtBean extends it and reuses that expression.
 */
package cn.com.solbevel.java.bean.statement;

import cn.com.solbevel.csharp.tree.ExpressionBeanConvert;
import cn.com.solbevel.java.bean.expression.ExpressionBean;

import com.alibaba.fastjson.annotation.JSONField;

public class ReturnStmtBean extends StatementBean {

	public ReturnStmtBean() {
	}

	/**
	 * The expression is read through ExpressionBeanConvert instead of fastjson's default bean
	 * reader.
	 */
	@JSONField(deserializeUsing = ExpressionBeanConvert.class)
	private ExpressionBean expr;

	public ExpressionBean getExpr() {
		return expr;
	}

	public void setExpr(ExpressionBean expr) {
		this.expr = expr;
	}

	public String getReturnStmtBean() {
		return returnStmtBean;
	}

	public void setReturnStmtBean(String returnStmtBean) {
		this.returnStmtBean = returnStmtBean;
	}

	private String returnStmtBean = "returnStmtBean";
}
