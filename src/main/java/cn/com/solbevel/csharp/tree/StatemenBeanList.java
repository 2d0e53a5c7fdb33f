/*
 * A custom fastjson deserializer for statement lists. It parses the whole array into JSON objects
 * first, then chooses each element's bean class from the first marker key found in a fixed order,
 * and re-parses the element as that class. Because each element is re-parsed from its text, the
 * chosen subclass's own field annotations and converters apply to its nested parts. The result
 * keeps the array's order and length, and an empty array gives an empty list.
 */
package cn.com.solbevel.csharp.tree;

import cn.com.solbevel.java.bean.statement.AssignmentStmtBean;
import cn.com.solbevel.java.bean.statement.BlockBean;
import cn.com.solbevel.java.bean.statement.CallStmtBean;
import cn.com.solbevel.java.bean.statement.DeclStatementBean;
import cn.com.solbevel.java.bean.statement.GotoBean;
import cn.com.solbevel.java.bean.statement.IfElseBean;
import cn.com.solbevel.java.bean.statement.NoOpStmtBean;
import cn.com.solbevel.java.bean.statement.ReturnStmtBean;
import cn.com.solbevel.java.bean.statement.StatementBean;
import cn.com.solbevel.java.bean.statement.ThrowStmtBean;
import cn.com.solbevel.java.bean.statement.WhileStmtBean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Deserializes a JSON array of statements element by element into the StatementBean subclass
 * named by the element's marker key, like ExpressionBeanListConvert does for expressions.
 * "throwStmtBean" is probed before "returnStmtBean", because a throw carries both markers.
 */
public class StatemenBeanList implements ObjectDeserializer {

    public int getFastMatchToken() {
        return 0;
    }

    @Override
    public List<StatementBean> deserialze(DefaultJSONParser parser, Type type, Object o) {
        // Expects the field's JSON value to be an array; any other value fails this cast.
        JSONArray array = (JSONArray) parser.parse();
        List<StatementBean> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            // The first marker present wins, so an element with several markers becomes the
            // earliest match, e.g. one with both "blockBean" and "ifElseBean" becomes a BlockBean.
            Class<? extends StatementBean> beanClass;
            if (jsonObject.get("assignmentStmtBean") != null) {
                beanClass = AssignmentStmtBean.class;
            } else if (jsonObject.get("blockBean") != null) {
                beanClass = BlockBean.class;
            } else if (jsonObject.get("callStmtBean") != null) {
                beanClass = CallStmtBean.class;
            } else if (jsonObject.get("ifElseBean") != null) {
                beanClass = IfElseBean.class;
            } else if (jsonObject.get("whileStmtBean") != null) {
                beanClass = WhileStmtBean.class;
            } else if (jsonObject.get("declStatementBean") != null) {
                beanClass = DeclStatementBean.class;
            } else if (jsonObject.get("gotoBean") != null) {
                beanClass = GotoBean.class;
            } else if (jsonObject.get("noOpStmtBean") != null) {
                beanClass = NoOpStmtBean.class;
            } else if (jsonObject.get("throwStmtBean") != null) {
                beanClass = ThrowStmtBean.class;
            } else if (jsonObject.get("returnStmtBean") != null) {
                beanClass = ReturnStmtBean.class;
            } else {
                // With no marker key the element becomes a plain StatementBean.
                beanClass = StatementBean.class;
            }
            // Turning the element back into text and parsing it as the chosen class binds it
            // through that subclass's setters and annotations rather than the base class's.
            list.add(JSON.parseObject(jsonObject.toString(), beanClass));
        }
        return list;
    }
}
