/*
 * Location node for a field access: it holds a TypeBean, an instance expression, a field name and
 * a marker string preset to its name.
 */
package cn.com.solbevel.java.bean.location;

import cn.com.solbevel.csharp.tree.ExpressionBeanConvert;
import cn.com.solbevel.java.bean.TypeBean;
import cn.com.solbevel.java.bean.expression.ExpressionBean;

import com.alibaba.fastjson.annotation.JSONField;

public class FieldAccessBean extends LocationBean {

	/**
	 * TypeBean and name have no custom deserializer, so fastjson reads them with its default
	 * handling.
	 */
	private TypeBean type;

	/**
	 * fastjson reads this field through ExpressionBeanConvert, so any JSON expression shape that
	 * converter accepts can fill it.
	 */
	@JSONField(deserializeUsing = ExpressionBeanConvert.class)
	private ExpressionBean instance;

	private String name;

	public TypeBean getType() {
		return type;
	}

	public void setType(TypeBean type) {
		this.type = type;
	}

	public ExpressionBean getInstance() {
		return instance;
	}

	public void setInstance(ExpressionBean instance) {
		this.instance = instance;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private String fieldAccessBean = "fieldAccessBean";

	public String getFieldAccessBean() {
		return fieldAccessBean;
	}

	public void setFieldAccessBean(String fieldAccessBean) {
		this.fieldAccessBean = fieldAccessBean;
	}
}
