/*
 * Holds a char literal's value and a separate string field, preset to "charLiteralBean", with
 * plain getters and setters for both.
 */
package cn.com.solbevel.java.bean.literal;

public class CharLiteralBean extends LiteralExpBean {

	private char value;

	public char getValue() {
		return value;
	}

	public void setValue(char value) {
		this.value = value;
	}

	public String getCharLiteralBean() {
		return charLiteralBean;
	}

	public void setCharLiteralBean(String charLiteralBean) {
		this.charLiteralBean = charLiteralBean;
	}

	private String charLiteralBean = "charLiteralBean";
}
