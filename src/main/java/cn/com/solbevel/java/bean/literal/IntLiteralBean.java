/*
 * A literal bean for a constant in int range, which is 0 when unset; "intLiteralBean" is its
 * marker key.
 */
package cn.com.solbevel.java.bean.literal;

public class IntLiteralBean extends LiteralExpBean {

	private int value;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public String getIntLiteralBean() {
		return intLiteralBean;
	}

	public void setIntLiteralBean(String intLiteralBean) {
		this.intLiteralBean = intLiteralBean;
	}

	private String intLiteralBean = "intLiteralBean";
}
