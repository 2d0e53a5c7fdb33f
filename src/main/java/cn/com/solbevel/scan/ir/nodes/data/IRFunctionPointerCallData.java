/*
 * A call made through an expression rather than a name: this adds the pointer expression to the
 * ordinary call data.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.ir.nodes.IRExpression;

public class IRFunctionPointerCallData extends IRFunCallData {
    private IRExpression pointer;

    public IRExpression getPointer() {
        return pointer;
    }

    public void setPointer(IRExpression pointer) {
        this.pointer = pointer;
    }
}
