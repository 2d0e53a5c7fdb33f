/*
 * Represents a continue statement that does nothing by itself in the tree. An optional label names
 * the loop it targets.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

public class STContinue extends STNoOpStmt {
    public STContinue(int i) { this(); }

    public STContinue() {}

    public STContinue(SourceInfoProducer sip) { super(sip); }

    public STContinue(STContinue from) { super(from); labelToContinue = from.labelToContinue; }

    @Override
    public Object accept(STVisitor visitor, Object data) { return visitor.visit(this, data); }

    /**
     * Null unless set. It is copied by the copy constructor.
     */
    private String labelToContinue;
    /**
     * Pass null or leave it unset for an unlabeled continue.
     */
    public void setLabelToContinue(String label) {
    	labelToContinue = label;
    }
    
    public String getLabelToContinue() {
    	return labelToContinue;
    }
}
