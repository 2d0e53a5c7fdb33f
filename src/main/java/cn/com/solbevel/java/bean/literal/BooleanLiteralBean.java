/*
 * A literal bean for a boolean constant, bound through isValue and setValue, whose marker field
 * names the class for the literal converter.
 */
package cn.com.solbevel.java.bean.literal;

public class BooleanLiteralBean extends LiteralExpBean {

	private boolean value;

	public boolean isValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}

	public String getBooleanLiteralBean() {
		return booleanLiteralBean;
	}

	public void setBooleanLiteralBean(String booleanLiteralBean) {
		this.booleanLiteralBean = booleanLiteralBean;
	}

	private String booleanLiteralBean = "booleanLiteralBean";
}
