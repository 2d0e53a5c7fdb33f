/*
 * Function declaration node: a name, a unique name, a namespace, a return type, parameters, a
 * vararg flag, thrown types and a body. SetValue fills most of these at once from a MyFunDeclBean.
 */
package cn.com.solbevel.java.bean.decl;

import cn.com.solbevel.csharp.tree.MyFunDeclBean;
import cn.com.solbevel.java.bean.TypeBean;
import cn.com.solbevel.java.bean.statement.BlockBean;

import java.util.List;
import java.util.Set;

public class FunDeclBean extends DeclBean {

    private TypeBean returnType;

    /**
     * Overrides are not kept: this getter returns null and the setter ignores its argument.
     */
    public List<String> getOverrides() {
        return null;
    }

    public void setOverrides(List<String> overrides) {
    }

    public TypeBean getReturnType() {
        return returnType;
    }

    public void setReturnType(TypeBean returnType) {
        this.returnType = returnType;
    }

    private String uniqueName;

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    private List<VarDeclBean> parms;
    /**
     * Read through both isVarArg and getVarArg, which return this same field; it is false until
     * set.
     */
    private boolean varArg;


    public boolean isVarArg() {
        return varArg;
    }

    public void setVarArg(boolean varArg) {
        this.varArg = varArg;
    }

    private String name;
    private String namespac;

    public boolean getVarArg() {
        return varArg;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespac() {
        return namespac;
    }

    public void setNamespac(String namespac) {
        this.namespac = namespac;
    }

    public Set<TypeBean> getExceptions() {
        return exceptions;
    }

    public void setExceptions(Set<TypeBean> exceptions) {
        this.exceptions = exceptions;
    }

    private Set<TypeBean> exceptions;

    private BlockBean body;

    public BlockBean getBody() {
        return body;
    }

    public void setBody(BlockBean body) {
        this.body = body;
    }


    public List<VarDeclBean> getParms() {
        return parms;
    }

    public void setParms(List<VarDeclBean> parms) {
        this.parms = parms;
    }

    /**
     * Copies seven properties from the given bean. returnType, modifiers, annotations and
     * sourceInfo are not touched, so they keep whatever they held before. getNamespace feeds the
     * namespac field and getParams feeds parms.
     */
    public void SetValue(MyFunDeclBean funBean) {
        this.varArg = funBean.getVarArg();
        this.body = funBean.getBody();
        this.name = funBean.getName();
        this.namespac = funBean.getNamespace();
        this.exceptions = funBean.getExceptions();
        this.uniqueName = funBean.getUniqueName();
        this.parms = funBean.getParams();
    }
}
