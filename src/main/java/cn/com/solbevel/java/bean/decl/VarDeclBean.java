/*
 * A data bean for a local variable or parameter, holding its type, its name, namespaceLocalName
 * and the "varDeclBean" marker.
 */
package cn.com.solbevel.java.bean.decl;

import cn.com.solbevel.java.bean.TypeBean;

/**
 * A local variable or parameter declaration. A null type is read as ANYTYPE.
 */
public class VarDeclBean extends DeclBean {

    private TypeBean type;

    private String name;

    private String namespaceLocalName;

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

    public String getNamespaceLocalName() {
        return namespaceLocalName;
    }

    public void setNamespaceLocalName(String namespaceLocalName) {
        this.namespaceLocalName = namespaceLocalName;
    }

    public String getVarDeclBean() {
        return varDeclBean;
    }

    public void setVarDeclBean(String varDeclBean) {
        this.varDeclBean = varDeclBean;
    }

    /**
     * Set to its own key name by default, so any VarDeclBean written as JSON carries "varDeclBean"
     * for a probe of that key to find.
     */
    private String varDeclBean = "varDeclBean";
}
