/*
 * Location node that the array, dereference and field access nodes extend, adding only its own
 * marker string.
 */
package cn.com.solbevel.java.bean.location;

import cn.com.solbevel.java.bean.expression.ExpressionBean;

public class LocationBean extends ExpressionBean {

	public String getLocationBean() {
		return locationBean;
	}

	public void setLocationBean(String locationBean) {
		this.locationBean = locationBean;
	}

	private String locationBean = "locationBean";
}
