/*
 * Statement node that wraps a single function call expression, plus a marker string preset to its
 * name.
 */
package cn.com.solbevel.java.bean.statement;

import cn.com.solbevel.java.bean.expression.FunCallBean;

public class CallStmtBean extends StatementBean {

	public CallStmtBean() {

	}

	/**
	 * No custom deserializer is set here, so fastjson reads the call as a plain FunCallBean.
	 */
	private FunCallBean call;

	public FunCallBean getCall() {
		return call;
	}

	public void setCall(FunCallBean call) {
		this.call = call;
	}

	public String getCallStmtBean() {
		return callStmtBean;
	}

	public void setCallStmtBean(String callStmtBean) {
		this.callStmtBean = callStmtBean;
	}

	private String callStmtBean = "callStmtBean";
}
