/*
 * Statement node that wraps a single variable declaration, plus a marker string preset to its
 * name.
 */
package cn.com.solbevel.java.bean.statement;

import cn.com.solbevel.java.bean.decl.VarDeclBean;

public class DeclStatementBean extends StatementBean {

	public DeclStatementBean() {

	}

	/**
	 * Read by fastjson's default handling as a VarDeclBean, with no custom converter.
	 */
	private VarDeclBean decl;

	public VarDeclBean getDecl() {
		return decl;
	}

	public void setDecl(VarDeclBean decl) {
		this.decl = decl;
	}

	public String getDeclStatementBean() {
		return declStatementBean;
	}

	public void setDeclStatementBean(String declStatementBean) {
		this.declStatementBean = declStatementBean;
	}


	private String declStatementBean = "declStatementBean";
}
