/*
 * Binary operation such as 10+20: an operator code, left and right operand expressions each
 * decoded through ExpressionBeanConvert, and a fixed marker string.
 */
package cn.com.solbevel.java.bean.expression;

import cn.com.solbevel.csharp.tree.ExpressionBeanConvert;

import com.alibaba.fastjson.annotation.JSONField;

//10+20
public class OpExpBean extends ExpressionBean {

    /**
     * A plain int, so it reads 0 until set.
     */
    private int operatorIndex;

    public int getOperatorIndex() {
        return operatorIndex;
    }

    public void setOperatorIndex(int operatorIndex) {
        this.operatorIndex = operatorIndex;
    }

    public ExpressionBean getLhs() {
        return lhs;
    }

    public void setLhs(ExpressionBean lhs) {
        this.lhs = lhs;
    }

    public ExpressionBean getRhs() {
        return rhs;
    }

    public void setRhs(ExpressionBean rhs) {
        this.rhs = rhs;
    }

    @JSONField(deserializeUsing = ExpressionBeanConvert.class)
    private ExpressionBean lhs;

    @JSONField(deserializeUsing = ExpressionBeanConvert.class)
    private ExpressionBean rhs;


    public String getOpExpBean() {
        return opExpBean;
    }

    public void setOpExpBean(String opExpBean) {
        this.opExpBean = opExpBean;
    }

    /**
     * Defaults to its own field name; like the other marker fields, it travels as an ordinary
     * property.
     */
    private String opExpBean="opExpBean";
}
