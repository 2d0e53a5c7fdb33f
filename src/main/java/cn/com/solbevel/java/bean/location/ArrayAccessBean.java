/*
 * Location node for indexing into an array: it holds a base location and an index, plus a marker
 * string preset to its name.
 */
package cn.com.solbevel.java.bean.location;

import cn.com.solbevel.csharp.tree.LocationBeanConvert;
import cn.com.solbevel.java.bean.IndexBean;

import com.alibaba.fastjson.annotation.JSONField;

public class ArrayAccessBean extends LocationBean {

	/**
	 * fastjson builds this field through LocationBeanConvert instead of its default bean reader.
	 */
	@JSONField(deserializeUsing = LocationBeanConvert.class)
	private LocationBean bas;

	/**
	 * The index has no custom deserializer, so fastjson reads it as a plain IndexBean.
	 */
	private IndexBean index;

	public LocationBean getBase() {
		return bas;
	}

	public void setBas(LocationBean bas) {
		this.bas = bas;
	}

	public IndexBean getIndex() {
		return index;
	}

	public void setIndex(IndexBean index) {
		this.index = index;
	}

	public String getArrayAccessBean() {
		return arrayAccessBean;
	}

	public void setArrayAccessBean(String arrayAccessBean) {
		this.arrayAccessBean = arrayAccessBean;
	}

	private String arrayAccessBean = "arrayAccessBean";
}
