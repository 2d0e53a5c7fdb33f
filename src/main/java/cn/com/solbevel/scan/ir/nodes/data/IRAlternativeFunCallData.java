/*
 * Extends the ordinary call data with one AlternativeCallTarget. The target is stored and returned
 * exactly as given, and stays null until setTarget is called.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.analyzer.callgraph.AlternativeCallTarget;

public class IRAlternativeFunCallData extends IRFunCallData {
    private AlternativeCallTarget target;

    public AlternativeCallTarget getTarget() {
        return target;
    }

    public void setTarget(AlternativeCallTarget target) {
        this.target = target;
    }
}
