/*
 * Base class for structural rules: each rule supplies an ID and overrides only the hooks for the
 * code elements it inspects. The defaults here match nothing, returning empty lists for function
 * bodies and false for type, field and function metadata, so any hook a rule leaves alone reports
 * no findings.
 */
package cn.com.solbevel.java.structural;

import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.Collections;
import java.util.List;

/**
 * 规则的抽象基类，所有规则都继承此类
 *
 */
public abstract  class StructuralMatch extends StructuralCommon {

    /**
     * 获取规则ID
     * @return
     */
    public abstract String getRuleID();

    /**
     * 匹配函数体
     * @return
     */
    public List<? extends Symbol> matchBodySymbol(IRFunDecl fun) {
        // Collections.emptyList is an immutable shared list, so callers must not add to the
        // default result.
        return Collections.emptyList();
    }

    /**
     * 匹配函数体
     * @return
     */
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl fun) {
        // Same default as matchBodySymbol but for IR nodes, which the body-walking rules override.
        return Collections.emptyList();
    }

    /**
     * 匹配类型声明
     * @param typeMeta
     * @return
     */
    public boolean matchTypeMeta(TypeMeta typeMeta) {
        // Type, field and function hooks each answer one element at a time; returning false means
        // not reported.
        return false;
    }

    /**
     * 匹配域
     * @param fieldMeta
     * @return
     */
    public boolean matchFieldMeta(FieldMeta fieldMeta) {
        return false;
    }

     /**
     * 匹配函数
     * @param funMeta
     * @return
     */
    public boolean matchFunMeta(FunMeta funMeta) {
        return false;
    }


}
