/*
 * A literal bean for a string constant. Unlike the primitive literals, its value can stay null;
 * "stringLiteralBean" is its marker key.
 */
package cn.com.solbevel.java.bean.literal;

public class StringLiteralBean extends LiteralExpBean {

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getStringLiteralBean() {
		return stringLiteralBean;
	}

	public void setStringLiteralBean(String stringLiteralBean) {
		this.stringLiteralBean = stringLiteralBean;
	}

	private String stringLiteralBean = "stringLiteralBean";
}
