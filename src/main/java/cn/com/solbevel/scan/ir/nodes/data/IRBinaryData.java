/*
 * Adds a right operand to the unary-operator data, so the operator and left operand come from the
 * inherited IRUnaryOpData fields.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.ir.nodes.IRExpression;

public class IRBinaryData extends IRUnaryOpData {
    private IRExpression rhs;

    public IRExpression getRhs() {
        return rhs;
    }

    public void setRhs(IRExpression rhs) {
        this.rhs = rhs;
    }
}
