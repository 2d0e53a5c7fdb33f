/*
 * Literal node for null, adding only its own marker string, preset to its name, to the inherited
 * properties.
 */
package cn.com.solbevel.java.bean.literal;

public class NullLiteralBean extends LiteralExpBean {

	public String getNullLiteralBean() {
		return nullLiteralBean;
	}

	public void setNullLiteralBean(String nullLiteralBean) {
		this.nullLiteralBean = nullLiteralBean;
	}

	private String nullLiteralBean = "nullLiteralBean";

}
