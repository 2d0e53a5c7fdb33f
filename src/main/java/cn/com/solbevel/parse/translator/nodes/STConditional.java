/*
 * Abstract base for statements that branch on a condition; each subclass exposes its condition
 * through getPredicate.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;

public abstract class STConditional extends STStatement {

    protected STConditional(int i) { this(); }

    protected STConditional() {}

    protected STConditional(SourceInfoProducer sip) { super(sip); }

    protected STConditional(STStatement from) { super(from); }

    public abstract STExpression getPredicate();
}
