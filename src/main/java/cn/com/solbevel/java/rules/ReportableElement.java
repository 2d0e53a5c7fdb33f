/*
 * Declares whether an element is reportable and the string it reports as.
 */
package cn.com.solbevel.java.rules;

public interface ReportableElement {
	public boolean isReportable();
	public String reportAs();
}
