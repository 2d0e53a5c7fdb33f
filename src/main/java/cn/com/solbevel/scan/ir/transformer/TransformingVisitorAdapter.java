/*
 * Visitor base class for rewriting IR, where each visit method may return a node to put in place
 * of the one it visited. defaultVisit first visits an expression's type cast and then each child,
 * swapping in any replacement that comes back.
 */
package cn.com.solbevel.scan.ir.transformer;

import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRNode;

public abstract class TransformingVisitorAdapter<P> extends IRVisitorAdapter<P, IRNode> {

    @Override
    protected IRNode visitExpressionTypeCast(IRExpression node, P data) {
        // The value the cast returns is ignored by defaultVisit, so a cast is never replaced this
        // way.
        if(node.hasTypeCast()) {
            return node.getTypeCast().accept(this, data);
        }
        return null;
    }

    @Override
    protected void defaultVisit(IRNode node, P data) {

        if (node instanceof IRExpression) {
            visitExpressionTypeCast((IRExpression) node, data);
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            IRNode child = node.getChild(i);
            assert child != null;
            if (child == null) {
                continue;
            }

            IRNode replacement = child.accept(this, data);

            // See if we have to update the indexing
            int j = i;
            int nkids = node.getChildCount();
            // Visiting a child can insert or remove siblings and shift its index. The scan finds
            // where the child is now and moves i there. For example, if the child at 2 inserts one
            // statement before itself, it is found at 3, and the loop goes on at 4.
            while (j < nkids && node.getChild(j) != child) {
                ++j;
            }
            assert j < nkids;
            if (j < nkids) {
                i = j;
            }

            // Only replace a node's child iff the new child is not the same
            if (replacement != null && replacement != child) {
                node.replaceChild(child, replacement);
            }
        }
    }
}
