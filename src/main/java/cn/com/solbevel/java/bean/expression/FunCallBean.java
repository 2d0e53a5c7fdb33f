/*
 * Call expression: the callee's unique name, argument expressions with optional argument names, a
 * nonvirtual flag, a callee expression held in pointer, and a fixed marker string.
 */
package cn.com.solbevel.java.bean.expression;

import cn.com.solbevel.csharp.tree.ExpressionBeanConvert;
import cn.com.solbevel.csharp.tree.ExpressionBeanListConvert;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class FunCallBean extends ExpressionBean {

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    private String uniqueName;

    /**
     * fastjson decodes the argument list through ExpressionBeanListConvert and the single pointer
     * expression through ExpressionBeanConvert, not through its default binding.
     */
    @JSONField(deserializeUsing = ExpressionBeanListConvert.class)
    private List<ExpressionBean> arglist;

    /**
     * False until it is set.
     */
    private boolean nonvirtual;

    public List<ExpressionBean> getArglist() {
        return arglist;
    }

    public void setArglist(List<ExpressionBean> arglist) {
        this.arglist = arglist;
    }

    public List<String> getArgNames() {
        return argNames;
    }

    public void setArgNames(List<String> argNames) {
        this.argNames = argNames;
    }

    private List<String>  argNames;

    public boolean isNonvirtual() {
        return nonvirtual;
    }

    public void setNonvirtual(boolean nonvirtual) {
        this.nonvirtual = nonvirtual;
    }

    @JSONField(deserializeUsing = ExpressionBeanConvert.class)
    private ExpressionBean pointer;

    public ExpressionBean getPointer() {
        return pointer;
    }

    public void setPointer(ExpressionBean pointer) {
        this.pointer = pointer;
    }

    public String getFunCallBean() {
        return funCallBean;
    }

    public void setFunCallBean(String funCallBean) {
        this.funCallBean = funCallBean;
    }

    /**
     * Defaults to its own field name and is written out as a bean property like the other fields.
     */
    private String funCallBean="funCallBean";


}
