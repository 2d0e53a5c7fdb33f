/*
 * Holds a conditional as a predicate expression and the block run when the predicate holds.
 * IRIfThenElseData extends this class to add the else block.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;

public class IRIfThenData extends IRNodeData {
    private IRExpression predicate;
    private IRBlock ifBody;
    /**
     * Defaults to false and changes only through setNative, with no link to the predicate or the
     * body.
     */
    private boolean isNative;

    public IRExpression getPredicate() {
        return predicate;
    }

    public void setPredicate(IRExpression predicate) {
        this.predicate = predicate;
    }

    public IRBlock getIfBody() {
        return ifBody;
    }

    public void setIfBody(IRBlock ifBody) {
        this.ifBody = ifBody;
    }

    public boolean isNative() {
        return isNative;
    }

    public void setNative(boolean aNative) {
        isNative = aNative;
    }
}
