/*
 * A two-field pair bound by fastjson, where item1 uses the plain bean binding and item2 goes
 * through ExpressionBeanConvert.
 */
package cn.com.solbevel.csharp.tree;

import cn.com.solbevel.java.bean.expression.ExpressionBean;
import cn.com.solbevel.java.bean.statement.BlockBean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One annotation as the front end writes it: item1 the block that sets it up, item2 its
 * expression. AnnotationsConvert turns it into a pair.
 */
public class TupleClassImp {

    private BlockBean item1;

    /**
     * Without the converter, fastjson would build the declared ExpressionBean type instead of the
     * subclass its marker key names.
     */
    @JSONField(deserializeUsing = ExpressionBeanConvert.class)
    private ExpressionBean item2;

    public BlockBean getItem1() {
        return item1;
    }

    public void setItem1(BlockBean item1) {
        this.item1 = item1;
    }

    public ExpressionBean getItem2() {
        return item2;
    }

    public void setItem2(ExpressionBean item2) {
        this.item2 = item2;
    }
}
