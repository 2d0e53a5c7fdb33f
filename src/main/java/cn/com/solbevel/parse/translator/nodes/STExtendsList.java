/*
 * Syntax-tree node that holds only STType children, which addChild enforces by throwing a
 * RuntimeException for any other node kind. getTypes builds a fresh array from the child chain on
 * every call.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

public class STExtendsList extends STNode {
	public STExtendsList(int dumb) {
		this();
	}
	
	public STExtendsList() {
		super();
	}
	
	public STExtendsList(SourceInfoProducer sip) {
		super(sip);
	}
	
	protected STExtendsList(STExtendsList other) {
		super(other);
	}
	
	public STType[] getTypes() {
    	// The array has one slot per child, so it is empty when there are no children. Changing it
    	// does not affect the children.
    	STType[] ret = new STType[getChildCount()];

    	int i = 0;
    	for(STNode curr=childHead; curr != null; curr=curr.next, ++i)
    		ret[i] = (STType)curr;

    	return ret;
    }
	
	 public void addChild(STNode child) {
		 if (child instanceof STType)
	            addChild((STType) child);
	        else
	            throw new RuntimeException("Invalid child node" + child.getClass().getName());
	 }
	 
     public void addChild(STType child) {
        super.addChild(child);
    }
     
     protected STNode cloneStart(STNode cloneRoot) {
 		STExtendsList dest = new STExtendsList(this);
 		nodeCloneStart(cloneRoot, dest);
 		return dest;
 	}
 	protected void cloneFinish(STNode cloneRoot) {
 		nodeCloneFinish(cloneRoot);
 	}
 	
 	
 	public Object accept(STVisitor visitor,Object data) {
		return visitor.visit(this, data);
	}
}
