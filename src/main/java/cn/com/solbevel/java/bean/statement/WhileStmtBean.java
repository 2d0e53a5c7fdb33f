/*
 * Loop statement node that holds a predicate expression and a body block, plus a marker string
 * preset to its name.
 */
package cn.com.solbevel.java.bean.statement;

import cn.com.solbevel.csharp.tree.ExpressionBeanConvert;
import cn.com.solbevel.java.bean.expression.ExpressionBean;

import com.alibaba.fastjson.annotation.JSONField;

public class WhileStmtBean extends StatementBean {

	public WhileStmtBean() {

	}

	/**
	 * The predicate is read through ExpressionBeanConvert, while the body is read by fastjson's
	 * default handling as a BlockBean.
	 */
	@JSONField(deserializeUsing = ExpressionBeanConvert.class)
	private ExpressionBean predicate;

	private BlockBean body;

	public ExpressionBean getPredicate() {
		return predicate;
	}

	public void setPredicate(ExpressionBean predicate) {
		this.predicate = predicate;
	}

	public BlockBean getBody() {
		return body;
	}

	public void setBody(BlockBean body) {
		this.body = body;
	}

	public String getWhileStmtBean() {
		return whileStmtBean;
	}

	public void setWhileStmtBean(String whileStmtBean) {
		this.whileStmtBean = whileStmtBean;
	}

	private String whileStmtBean = "whileStmtBean";
}
