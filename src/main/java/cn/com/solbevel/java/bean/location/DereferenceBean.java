/*
 * Location node that holds a single base location and a marker string preset to its name.
 */
package cn.com.solbevel.java.bean.location;

import cn.com.solbevel.csharp.tree.LocationBeanConvert;

import com.alibaba.fastjson.annotation.JSONField;

public class DereferenceBean extends LocationBean {

	/**
	 * When read from JSON, fastjson fills this field through LocationBeanConvert instead of its
	 * default bean reader.
	 */
	@JSONField(deserializeUsing = LocationBeanConvert.class)
	private LocationBean bas;

	public LocationBean getBase() {
		return bas;
	}

	public void setBas(LocationBean bas) {
		this.bas = bas;
	}

	public String getDereferenceBean() {
		return dereferenceBean;
	}

	public void setDereferenceBean(String dereferenceBean) {
		this.dereferenceBean = dereferenceBean;
	}

	private String dereferenceBean = "dereferenceBean";
}
