/*
 * Abstract base for expression nodes that adds an optional type cast. The cast type is kept
 * outside the child list, so its parent link is set by hand and the clone hooks clone and finish
 * it separately.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;

public abstract class STExpression extends STNode {

    private STType typeCast = null;

    public STExpression(int i) { this(); }

    public STExpression() { }

    public STExpression(SourceInfoProducer sip) { super(sip); }

    protected STExpression(STExpression from) {
        super(from);
    }

    /**
     * True once setTypeCast has been called; there is no way to remove a cast.
     */
    public boolean hasTypeCast() {
        if ( typeCast != null )
            return true;
        return false;
    }

    public STType getTypeCast() {
        return typeCast;
    }

    public void setTypeCast(STType typeCast) {
        // The cast is parented to this expression before it is stored; a null argument throws
        // NullPointerException.
        typeCast.setParent(this);
        this.typeCast = typeCast;
    }

    @Override
    protected void nodeCloneStart(STNode cloneRoot, STNode clone) {
        // After the children are cloned, the cast is cloned on its own and reparented to the
        // clone, because it is not in the child list.
        super.nodeCloneStart(cloneRoot, clone);

        if ( typeCast != null ) {
            ((STExpression)clone).typeCast = (STType)typeCast.cloneStart(cloneRoot);
            ((STExpression)clone).typeCast.setParent(clone);
        }
    }

    protected void nodeCloneFinish(STNode cloneRoot) {
        // Completes the second phase for the cast as well, matching the extra cloneStart above.
        super.nodeCloneFinish( cloneRoot );
        if ( typeCast != null )
        	typeCast.cloneFinish(cloneRoot);
    }
}
