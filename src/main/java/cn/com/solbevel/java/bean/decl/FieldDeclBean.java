/*
 * A data bean for a class field bound from JSON. It holds the name, the type and an optional
 * constant literal, plus the string marker that lets converters tell node kinds apart by key.
 */
package cn.com.solbevel.java.bean.decl;

import cn.com.solbevel.csharp.tree.LiteralExpBeanConvert;
import cn.com.solbevel.java.bean.TypeBean;
import cn.com.solbevel.java.bean.literal.LiteralExpBean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A field of a class. constantValue holds the literal of a constant field and is null otherwise.
 */
public class FieldDeclBean extends DeclBean {

    private TypeBean type;

    private String name;

    /**
     * Read through LiteralExpBeanConvert, so it holds the literal subclass its marker key names.
     */
    @JSONField(deserializeUsing = LiteralExpBeanConvert.class)
    private LiteralExpBean constantValue;

    public TypeBean getType() {
        return type;
    }

    public void setType(TypeBean type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LiteralExpBean getConstantValue() {
        return constantValue;
    }

    public void setConstantValue(LiteralExpBean constantValue) {
        this.constantValue = constantValue;
    }

    /**
     * Through this getter, every FieldDeclBean written as JSON carries the "fieldDeclBean" key
     * that converters probe.
     */
    public String getFieldDeclBean() {
        return fieldDeclBean;
    }

    public void setFieldDeclBean(String fieldDeclBean) {
        this.fieldDeclBean = fieldDeclBean;
    }

    /**
     * Initialized when the bean is constructed, before any setter runs, so the marker is set even
     * for a bean built in Java code.
     */
    private String fieldDeclBean = "fieldDeclBean";
}
