/*
 * Base of expression nodes; it adds an optional cast type, which is null when no cast is recorded.
 */
package cn.com.solbevel.java.bean.expression;

import cn.com.solbevel.java.bean.NodeBean;
import cn.com.solbevel.java.bean.TypeBean;

//表达式
public class ExpressionBean extends NodeBean {

    private TypeBean typeCast;

    public TypeBean getTypeCast() {
        return typeCast;
    }

    public void setTypeCast(TypeBean typeCast) {
        this.typeCast = typeCast;
    }



}
