/*
 * A statement bean that holds only a label's text; its marker key "gotoBean" is one of the keys
 * StatemenBeanList probes to pick this class.
 */
package cn.com.solbevel.java.bean.statement;

/**
 * Jump to the statement that carries targetLabel in the same function.
 */
public class GotoBean extends StatementBean {

	private String targetLabel;

	public String getTargetLabel() {
		return targetLabel;
	}

	public void setTargetLabel(String targetLabel) {
		this.targetLabel = targetLabel;
	}

	public String getGotoBean() {
		return gotoBean;
	}

	public void setGotoBean(String gotoBean) {
		this.gotoBean = gotoBean;
	}

	private String gotoBean = "gotoBean";
}
