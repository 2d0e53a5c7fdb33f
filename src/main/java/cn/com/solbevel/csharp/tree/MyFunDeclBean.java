/*
 * A plain getter/setter bean that fastjson fills from the same function object FunDeclBean is
 * bound from; SetValue then reads these values.
 */
package cn.com.solbevel.csharp.tree;

import cn.com.solbevel.java.bean.TypeBean;
import cn.com.solbevel.java.bean.decl.VarDeclBean;
import cn.com.solbevel.java.bean.statement.BlockBean;

import java.util.List;
import java.util.Set;

/**
 * A function declaration as the front end's JSON names it ("namespace", "params"). FunDeclBean's
 * SetValue copies these values into the bean the back end reads.
 */
public class MyFunDeclBean {

    private boolean varArg;

    /**
     * Stays null when the function's JSON has no "body" key.
     */
    private BlockBean body;

    private String name;

    /**
     * The front end writes the function's namespace under this key, and SetValue takes it from
     * here.
     */
    private String namespace;

    /**
     * A set, so exception types that are equal by TypeBean's equality are kept once.
     */
    private Set<TypeBean> exceptions;

    private String uniqueName;

    /**
     * Bound from the "params" array, keeping the array's parameter order.
     */
    private List<VarDeclBean> params;

    public boolean getVarArg() {
        return varArg;
    }

    public void setVarArg(boolean varArg) {
        this.varArg = varArg;
    }

    public BlockBean getBody() {
        return body;
    }

    public void setBody(BlockBean body) {
        this.body = body;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public Set<TypeBean> getExceptions() {
        return exceptions;
    }

    public void setExceptions(Set<TypeBean> exceptions) {
        this.exceptions = exceptions;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public List<VarDeclBean> getParams() {
        return params;
    }

    public void setParams(List<VarDeclBean> params) {
        this.params = params;
    }
}
