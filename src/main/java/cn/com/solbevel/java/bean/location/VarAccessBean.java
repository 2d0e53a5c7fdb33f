/*
 * A location bean naming a variable access; the "varAccessBean" field is the marker key that sets
 * it apart from other locations once serialized.
 */
package cn.com.solbevel.java.bean.location;

/**
 * Access to a local variable or parameter by name.
 */
public class VarAccessBean extends LocationBean {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVarAccessBean() {
		return varAccessBean;
	}

	public void setVarAccessBean(String varAccessBean) {
		this.varAccessBean = varAccessBean;
	}

	private String varAccessBean = "varAccessBean";
}
