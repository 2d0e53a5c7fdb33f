/*
 * Holds an operator from IROperators and its single operand in lhs. IRBinaryData extends this
 * class with rhs, so for binary nodes lhs is the left operand.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.scan.ir.nodes.IRExpression;

public class IRUnaryOpData extends IRNodeData {
    private IROperators op;
    private IRExpression lhs;

    public IROperators getOp() {
        return op;
    }

    public void setOp(IROperators op) {
        this.op = op;
    }

    public IRExpression getLhs() {
        return lhs;
    }

    public void setLhs(IRExpression lhs) {
        this.lhs = lhs;
    }
}
