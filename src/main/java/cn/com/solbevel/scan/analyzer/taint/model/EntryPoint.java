/*
 * A terminal node that also reports the parameter location where its taint enters.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.scan.model.ParameterLocation;

public interface EntryPoint extends TerminalNode {
	ParameterLocation getInput();
}
