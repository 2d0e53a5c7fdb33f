/*
 * Syntax-tree node whose children are all expressions. getList copies the linked child chain into
 * an array and caches it until addChild invalidates it. Any other node kind is rejected with a
 * RuntimeException. Cloning copies the node through the copy constructor and the shared node-clone
 * helpers.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

public class STExpressionList extends STExpression {
	
	public STExpressionList(int dumb) {
		this();
	}
	public STExpressionList(){
		super();
		list = null;
	}
	public STExpressionList(SourceInfoProducer sip) {
		super(sip);
	}
	
	protected STExpressionList(STExpressionList other){
		super(other);
	}

	/**
	 * The cached array is returned itself, so callers must not change it. With no children it is
	 * an empty array, not null.
	 */
	public STExpression[] getList(){
		if(list == null) {
			list = new STExpression[getChildCount()];
	    	int i = 0;
	    	for(STNode curr=childHead; curr != null; curr=curr.next, ++i)
	    		list[i] = (STExpression)curr;
		}
    	return list;
    }
	
	 public void addChild(STNode child) {
		 if (child instanceof STExpression)
	            addChild((STExpression) child);
	     else
	            throw new RuntimeException("Invalid child node" + child.getClass().getName());
	 }

    public void addChild(STExpression child) {
    	// Clearing the cache makes the next getList call rebuild the array with the new child
    	// included.
    	list = null;
        super.addChild(child);
    }
    
    protected STNode cloneStart(STNode cloneRoot) {
		STExpressionList dest = new STExpressionList(this);
		nodeCloneStart(cloneRoot, dest);
		return dest;
	}
	protected void cloneFinish(STNode cloneRoot) {
		nodeCloneFinish(cloneRoot);
	}
	
	public Object accept(STVisitor visitor,Object data) {
		return visitor.visit(this, data);
	}
	
    private STExpression[] list;
}
