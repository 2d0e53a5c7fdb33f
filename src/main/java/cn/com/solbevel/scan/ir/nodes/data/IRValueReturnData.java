/*
 * A return that carries a value expression; IRThrowData extends it, so expr is also the thrown
 * value.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.ir.nodes.IRExpression;

public class IRValueReturnData extends IRReturnData {
    private IRExpression expr;

    public IRExpression getExpr() {
        return expr;
    }

    public void setExpr(IRExpression expr) {
        this.expr = expr;
    }
}
