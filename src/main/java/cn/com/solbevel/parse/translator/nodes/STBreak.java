/*
 * A no-op statement that marks a break and can carry a label string, which stays null until
 * setLabelToBreak is called. The label is only stored, and accept sends the node to its own
 * visitor overload.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

public class STBreak extends STNoOpStmt
{

    public STBreak(int id)
    {
        this();
    }

    public STBreak()
    {
    }

    public STBreak(SourceInfoProducer sip)
    {
        super(sip);
    }

    public STBreak(STBreak from)
    {
        super(from);
    }

    public Object accept(STVisitor visitor, Object data)
    {
        return visitor.visit(this, data);
    }

    public void setLabelToBreak(String label)
    {
        labelToBreak = label;
    }

    public String getLabelToBreak()
    {
        return labelToBreak;
    }

    private String labelToBreak;
}
