/*
 * Represents a direct call from one function to another as a call graph edge, serialized to JSON
 * with only its caller and callee.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.messaging.Message;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * Representation of a direct call graph edge
 */
@JSONType(includes = {"caller", "callee"})
public class DirectCallGraphEdge extends CallGraphEdge
{
    public DirectCallGraphEdge() { }

    public DirectCallGraphEdge(FunMeta caller, FunMeta callee)
    {
        super(caller, callee);
    }

    public String getCallTypeString()
    {
        return CALL_TYPE.getLocalizedMessage();
    }

    // Keeps the caller and puts the given target in as callee; a null target throws
    // NullPointerException from the base constructor.
    public CallGraphEdge getCopyForTarget(FunMeta target)
    {
        return new DirectCallGraphEdge(getCaller(), target);
    }

    private static final Message CALL_TYPE = new Message(Message.UNKNOWN, 1600, new Object[0]);
}
