/*
 * Adds the else block to the predicate and then-block inherited from IRIfThenData; the else block
 * is null until set.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.ir.nodes.IRBlock;

public class IRIfThenElseData extends IRIfThenData {
    private IRBlock elseBody;

    public IRBlock getElseBody() {
        return elseBody;
    }

    public void setElseBody(IRBlock elseBody) {
        this.elseBody = elseBody;
    }
}
