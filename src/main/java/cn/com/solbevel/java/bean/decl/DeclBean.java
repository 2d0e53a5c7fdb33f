/*
 * Base of declaration nodes: modifier codes plus annotations, where each annotation is a pair of a
 * block and an expression. Both lists are null until set.
 */
package cn.com.solbevel.java.bean.decl;

import cn.com.solbevel.csharp.tree.AnnotationsConvert;
import cn.com.solbevel.java.bean.ModifiableBean;
import cn.com.solbevel.java.bean.NodeBean;
import cn.com.solbevel.java.bean.expression.ExpressionBean;
import cn.com.solbevel.java.bean.statement.BlockBean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class DeclBean extends NodeBean implements ModifiableBean {

    private List<Integer> modifiers;


    /**
     * fastjson decodes this list of Pair elements through AnnotationsConvert rather than its
     * default binding.
     */
    @JSONField(deserializeUsing = AnnotationsConvert.class)
    private List<Pair<BlockBean, ExpressionBean>> annotations;

    @Override
    public List<Integer> getModifiers() {
        return modifiers;
    }

    @Override
    public void setModifiers(List<Integer> modifiers) {
        this.modifiers = modifiers;
    }

    public List<Pair<BlockBean, ExpressionBean>> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<Pair<BlockBean, ExpressionBean>> annotations) {
        this.annotations = annotations;
    }
}
