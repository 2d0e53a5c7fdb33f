/*
 * A literal bean for a float constant, held at float precision; "floatLiteralBean" is the marker
 * key that identifies it.
 */
package cn.com.solbevel.java.bean.literal;

public class FloatLiteralBean extends LiteralExpBean {

	private float value;

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public String getFloatLiteralBean() {
		return floatLiteralBean;
	}

	public void setFloatLiteralBean(String floatLiteralBean) {
		this.floatLiteralBean = floatLiteralBean;
	}

	private String floatLiteralBean = "floatLiteralBean";
}
