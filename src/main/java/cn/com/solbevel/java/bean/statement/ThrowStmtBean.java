/*
 * Statement node that reuses the inherited expr field and adds only its own marker string.
 */
package cn.com.solbevel.java.bean.statement;

public class ThrowStmtBean extends ReturnStmtBean {

	public String getThrowStmtBean() {
		return throwStmtBean;
	}

	public void setThrowStmtBean(String throwStmtBean) {
		this.throwStmtBean = throwStmtBean;
	}

	private String throwStmtBean = "throwStmtBean";
}
