/*
 * Holds a loop as a predicate expression and a body block. Both are plain fields that are null
 * until set, with no link between them.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;

public class IRWhileData extends IRNodeData {
    private IRExpression predicate;
    private IRBlock body;

    public IRExpression getPredicate() {
        return predicate;
    }

    public void setPredicate(IRExpression predicate) {
        this.predicate = predicate;
    }

    public IRBlock getBody() {
        return body;
    }

    public void setBody(IRBlock body) {
        this.body = body;
    }
}
