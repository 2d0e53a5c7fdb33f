/*
 * Represents an empty statement as a block that stays empty. Both addChild overloads ignore their
 * argument, so any child passed in is dropped without error.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

public class STEmptyStatement extends STBlock {
    public STEmptyStatement(int i) {
    	this();
    }

    public STEmptyStatement() {
    }
    
    public STEmptyStatement(SourceInfo si) {
    	super(si);
    }
    
    public STEmptyStatement(SourceInfoProducer sip) {
    	super(sip);
    }

    @Override
    public void addChild(STNode child) {
    	
    }
    
    @Override
    public void addChild(STStatement child) {
    	
    }
}
