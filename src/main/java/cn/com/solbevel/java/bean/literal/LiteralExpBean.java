/*
 * Expression node that the literal nodes extend, adding only a marker string property preset to
 * its own name.
 */
package cn.com.solbevel.java.bean.literal;

import cn.com.solbevel.java.bean.expression.ExpressionBean;

public class LiteralExpBean extends ExpressionBean {


	public String getLiteralExpBean() {
		return literalExpBean;
	}

	public void setLiteralExpBean(String literalExpBean) {
		this.literalExpBean = literalExpBean;
	}

	private String literalExpBean = "literalExpBean";
}
