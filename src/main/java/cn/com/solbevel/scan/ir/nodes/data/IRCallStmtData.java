/*
 * Wraps a single IRFunCall so that a call can stand as a statement; the call is null until setCall
 * runs.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.ir.nodes.IRFunCall;

/**
 * Call statement
 */
public class IRCallStmtData extends IRNodeData {
    private IRFunCall call;

    public IRFunCall getCall() {
        return call;
    }

    public void setCall(IRFunCall call) {
        this.call = call;
    }
}
