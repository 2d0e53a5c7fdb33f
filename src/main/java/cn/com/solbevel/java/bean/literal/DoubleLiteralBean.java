/*
 * A literal bean for a double constant, which stays 0.0 when no value is bound;
 * "doubleLiteralBean" is its marker key.
 */
package cn.com.solbevel.java.bean.literal;

public class DoubleLiteralBean extends LiteralExpBean {

	private double value;

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public String getDoubleLiteralBean() {
		return doubleLiteralBean;
	}

	public void setDoubleLiteralBean(String doubleLiteralBean) {
		this.doubleLiteralBean = doubleLiteralBean;
	}

	private String doubleLiteralBean = "doubleLiteralBean";
}
