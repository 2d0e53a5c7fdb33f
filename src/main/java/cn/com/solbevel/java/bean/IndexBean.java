/*
 * Node wrapping a single index expression. It is the base of AssociativeIndexBean and the element
 * type of AllocationBean's dimensions.
 */
package cn.com.solbevel.java.bean;

import cn.com.solbevel.csharp.tree.ExpressionBeanConvert;
import cn.com.solbevel.java.bean.expression.ExpressionBean;

import com.alibaba.fastjson.annotation.JSONField;

public class IndexBean extends NodeBean {

    /**
     * fastjson hands decoding of this field to ExpressionBeanConvert instead of binding the
     * declared base type directly.
     */
    @JSONField(deserializeUsing = ExpressionBeanConvert.class)
    private ExpressionBean index;

    public ExpressionBean getIndex() {
        return index;
    }

    public void setIndex(ExpressionBean index) {
        this.index = index;
    }
}
