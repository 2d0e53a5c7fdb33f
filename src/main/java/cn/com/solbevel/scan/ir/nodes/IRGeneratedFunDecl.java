/*
 * Declares a function that the tool generated rather than one parsed from source. It reuses the
 * ordinary function declaration but has its own data type, IRGeneratedFunDeclData, and its own
 * visitor dispatch. Cloning is not supported and throws UnsupportedOperationException.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.decl.IRGeneratedFunDeclData;
import cn.com.solbevel.scan.meta.Language;

public class IRGeneratedFunDecl extends IRFunDecl {
    public IRGeneratedFunDecl() {
    }

    public IRGeneratedFunDecl(SourceInfoProducer sip, Language language) {
        super(sip, language);
    }

    @Override
    public IRGeneratedFunDecl clone() {
        throw new UnsupportedOperationException("Cannot clone NSTGeneratedFunDecl");
    }

    @Override
    public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
        // Dispatches to the visitor's overload for generated declarations, so visitors can handle
        // them apart from ordinary ones.
        return visitor.visit(this, data);
    }

    @Override
    protected void initNodeData() {
        this.nodeData = new IRGeneratedFunDeclData();
    }

    @Override
    public IRGeneratedFunDeclData getNodeData() {
        return (IRGeneratedFunDeclData) this.nodeData;
    }
    
    public void setNodeData(IRGeneratedFunDeclData nodeData) {
		this.nodeData = nodeData;
	}
}
