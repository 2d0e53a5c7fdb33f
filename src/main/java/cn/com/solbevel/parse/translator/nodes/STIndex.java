/*
 * Wraps the single expression used to index an array, stored as the first child. setExpression
 * replaces that child, while addChild appends another one.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

// index for an array
public class STIndex extends STNode {
    public STIndex(int id) {
        this();
    }

    public STIndex() {
    }

    public STIndex(SourceInfoProducer sip) {
        super(sip);
    }

    public STIndex(STExpression expression) {
        // Takes its source position from the index expression, so the expression must be non-null.
        super(expression.getSourceInfo());
        setExpression(expression);
    }

    protected STIndex(STIndex from) {
        super(from);
    }

    public STExpression getExpression() {
        // Null until an expression has been set or added.
        return (STExpression) childHead;
    }

    public void setExpression(STExpression expression) {
        // replace any existing expression
        if (childHead != null) {
            // Removing first keeps a single child, so getExpression returns the new expression.
            removeChild(childHead);
        }
        super.addChild(expression);
    }

    @Override
    public void addChild(STNode child) {
        if (child instanceof STExpression) {
            addChild((STExpression) child);
        } else {
            throw new RuntimeException(
                    "Invalid child node" + child.getClass().getName() + " at: " + child.getSourceInfo());
        }
    }

    public void addChild(STExpression child) {
        // Unlike setExpression this appends, so after a second call the first expression is still
        // childHead and getExpression keeps returning it.
        super.addChild(child);
    }

    @Override
    protected STNode cloneStart(STNode cloneRoot) {
        STIndex dest = new STIndex(this);
        nodeCloneStart(cloneRoot, dest);
        return dest;
    }

    @Override
    protected void cloneFinish(STNode cloneRoot) {
        nodeCloneFinish(cloneRoot);
    }

    @Override
    public Object accept(STVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
