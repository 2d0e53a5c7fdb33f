package cn.com.solbevel.java.rules;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * 规则抽象
 *
 */
public interface SKYRule extends Serializable, Comparable<SKYRule> {
    /**是否是脚本规则*/
    boolean isScript();
    /**规则ID*/
    String getRuleID();
    /**规则版本*/
    String getVersion();
    /**标签*/
    String getLabel();
    /**限定条件*/
    @Nullable
    Conditional getConditional();
    /**是否是污点规则*/
    boolean isDataflowRule();
}
