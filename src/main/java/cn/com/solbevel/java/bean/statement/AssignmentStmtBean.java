/*
 * Assignment statement node that holds a left-hand and a right-hand expression, plus a marker
 * string preset to its name.
 */
package cn.com.solbevel.java.bean.statement;

import cn.com.solbevel.csharp.tree.ExpressionBeanConvert;
import cn.com.solbevel.java.bean.expression.ExpressionBean;

import com.alibaba.fastjson.annotation.JSONField;

public class AssignmentStmtBean extends StatementBean {

	/**
	 * Gives fastjson a public no-argument constructor to instantiate the node with before calling
	 * the setters.
	 */
	public AssignmentStmtBean() {

	}

	/**
	 * Both sides are declared as ExpressionBean and are read through ExpressionBeanConvert instead
	 * of fastjson's default bean reader.
	 */
	@JSONField(deserializeUsing = ExpressionBeanConvert.class)
	private ExpressionBean lhs;

	@JSONField(deserializeUsing = ExpressionBeanConvert.class)
	private ExpressionBean rhs;

	public ExpressionBean getLhs() {
		return lhs;
	}

	public void setLhs(ExpressionBean lhs) {
		this.lhs = lhs;
	}

	public ExpressionBean getRhs() {
		return rhs;
	}

	public void setRhs(ExpressionBean rhs) {
		this.rhs = rhs;
	}

	public String getAssignmentStmtBean() {
		return assignmentStmtBean;
	}

	public void setAssignmentStmtBean(String assignmentStmtBean) {
		this.assignmentStmtBean = assignmentStmtBean;
	}

	private String assignmentStmtBean = "assignmentStmtBean";
}
