/*
 * Statement node with no operands, carrying only its own marker string preset to its name.
 */
package cn.com.solbevel.java.bean.statement;

public class NoOpStmtBean extends StatementBean {

	public String getNoOpStmtBean() {
		return noOpStmtBean;
	}

	public void setNoOpStmtBean(String noOpStmtBean) {
		this.noOpStmtBean = noOpStmtBean;
	}

	private String noOpStmtBean = "noOpStmtBean";
}
