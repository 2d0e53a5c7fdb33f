/*
 * An immutable pair of a method identifier and an optional condition on the call, the value that
 * CallIdentifierSource hands out by name.
 */
package cn.com.solbevel.java.rules;

import java.io.Serializable;

/**
 * 一次方法调用的特征：方法特征与可选的调用条件
 */
public class CallIdentifier implements Serializable {

    private final Identifier identifier;
    private final Conditional conditional;

    public CallIdentifier(Identifier identifier, Conditional conditional) {
        this.identifier = identifier;
        this.conditional = conditional;
    }

    public Identifier getIdentifier() {
        return identifier;
    }

    /**
     * 没有调用条件时为 null
     */
    public Conditional getConditional() {
        return conditional;
    }
}
