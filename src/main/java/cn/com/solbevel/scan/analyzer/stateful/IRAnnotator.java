/*
 * An IR visitor that adds no behaviour to the raw IRVisitorAdapter.
 */
package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.scan.ir.IRVisitorAdapter;

public class IRAnnotator extends IRVisitorAdapter {

}
