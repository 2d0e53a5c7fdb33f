/*
 * Wraps one local variable declaration as a statement. It accepts only STVarDecl children and
 * exposes the first one through getDecl.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

public class STDeclStatement extends STStatement {
    public STDeclStatement(int i) { this(); }

    public STDeclStatement() {}

    public STDeclStatement(SourceInfoProducer sip) { super(sip); }

    protected STDeclStatement(STDeclStatement from) { super(from); }

    public STVarDecl getDecl() {
        // Returns the first child, or null when no declaration has been added; additional
        // declarations stay in the list but are not returned here.
        return (STVarDecl)childHead;
    }

    @Override
    public void addChild(STNode child) {
        // The cast selects the typed overload; every other node type throws a RuntimeException.
        if ( child instanceof STVarDecl ) {
            addChild( (STVarDecl)child );
            return;
        }

        throw new RuntimeException( "Invalid child node" + child.getClass().getName() );
    }

    public void addChild(STVarDecl child) {
        super.addChild( child );
    }

    @Override
    protected STNode cloneStart(STNode cloneRoot) {
        STDeclStatement dest = new STDeclStatement(this);
        nodeCloneStart(cloneRoot, dest);
        return dest;
    }

    protected void cloneFinish(STNode cloneRoot) {
        nodeCloneFinish(cloneRoot);
    }

    public Object accept(STVisitor visitor, Object data) { return visitor.visit(this, data); }
}
