/*
 * Describes a type reference: a name or primitive code, a pointer depth, array dimensions, and a
 * nested return type and argument list. The return type and arguments are themselves TypeBeans, so
 * types nest recursively.
 */
package cn.com.solbevel.java.bean;

import java.util.List;

public class TypeBean extends NodeBean {
    /**
     * The codes and counts are boxed Integers, so null means unset rather than zero.
     */
    private Integer primitiveType;

    private String name;

    private Integer pointerDepth;

    private Integer arrayDimensions;

    /**
     * These two stay null unless set; nothing in this class fills them.
     */
    private TypeBean returnType;

    private List<TypeBean> funArgs;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TypeBean getReturnType() {
        return returnType;
    }

    public void setReturnType(TypeBean returnType) {
        this.returnType = returnType;
    }

    public List<TypeBean> getFunArgs() {
        return funArgs;
    }

    public void setFunArgs(List<TypeBean> funArgs) {
        this.funArgs = funArgs;
    }

    public Integer getPrimitiveType() {
        return primitiveType;
    }

    public void setPrimitiveType(Integer primitiveType) {
        this.primitiveType = primitiveType;
    }

    public Integer getPointerDepth() {
        return pointerDepth;
    }

    public void setPointerDepth(Integer pointerDepth) {
        this.pointerDepth = pointerDepth;
    }

    public Integer getArrayDimensions() {
        return arrayDimensions;
    }

    public void setArrayDimensions(Integer arrayDimensions) {
        this.arrayDimensions = arrayDimensions;
    }
}
