/*
 * Plain mutable record behind a type node: the written name, the resolved metadata type and
 * generic type, a resolution flag, the modifiers, the type arguments and the array dimension
 * sizes. Every field starts at the Java default, null or false, and changes only through its
 * setter. No check ties the fields together, so a reader must allow for any of them still being
 * unset.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.metadata.Type;

import java.util.List;

/**
 * Data of a type node. type and genericType are the resolved metadata types; unresolved stays
 * true until a named type has been looked up.
 */
public class IRTypeData extends IRNodeData {
    private String name;
    private Type type;
    private Type genericType;
    /**
     * Starts false like any boolean field; only setUnresolved changes it.
     */
    private boolean unresolved;
    private IRModifierSet modifiers;
    /**
     * Null until set; the type arguments written on a generic use of the type.
     */
    private List<IRType> typeArguments;
    /**
     * One size expression per array dimension; null until set.
     */
    private List<IRExpression> arrayDimSizes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Type getGenericType() {
        return genericType;
    }

    public void setGenericType(Type genericType) {
        this.genericType = genericType;
    }

    public boolean isUnresolved() {
        return unresolved;
    }

    public void setUnresolved(boolean unresolved) {
        this.unresolved = unresolved;
    }

    public IRModifierSet getModifiers() {
        return modifiers;
    }

    public void setModifiers(IRModifierSet modifiers) {
        this.modifiers = modifiers;
    }

    public List<IRType> getTypeArguments() {
        return typeArguments;
    }

    public void setTypeArguments(List<IRType> typeArguments) {
        this.typeArguments = typeArguments;
    }

    public List<IRExpression> getArrayDimSizes() {
        return arrayDimSizes;
    }

    public void setArrayDimSizes(List<IRExpression> arrayDimSizes) {
        this.arrayDimSizes = arrayDimSizes;
    }
}
