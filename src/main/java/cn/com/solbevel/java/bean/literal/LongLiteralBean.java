/*
 * A literal bean for a 64-bit integer constant, for values beyond int range; "longLiteralBean" is
 * its marker key.
 */
package cn.com.solbevel.java.bean.literal;

public class LongLiteralBean extends LiteralExpBean {

	private long value;

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public String getLongLiteralBean() {
		return longLiteralBean;
	}

	public void setLongLiteralBean(String longLiteralBean) {
		this.longLiteralBean = longLiteralBean;
	}

	private String longLiteralBean = "longLiteralBean";
}
