/*
 * Turns one JSON object into the concrete ExpressionBean subtype it describes, as a fastjson
 * ObjectDeserializer. The parser's current value is read whole as a JSONObject and probed for a
 * fixed sequence of marker keys. The first key with a non-null value picks the target class, and
 * the full object is printed back to text and parsed again as that class. If no marker matches,
 * the object is parsed as plain ExpressionBean. ExpressionBeanListConvert uses the same key order
 * for each array element, while LiteralExpBeanConvert and LocationBeanConvert each probe a subset
 * of these keys.
 */
package cn.com.solbevel.csharp.tree;

import cn.com.solbevel.java.bean.expression.AllocationBean;
import cn.com.solbevel.java.bean.expression.ExpressionBean;
import cn.com.solbevel.java.bean.expression.FunCallBean;
import cn.com.solbevel.java.bean.expression.FunIdentifierBean;
import cn.com.solbevel.java.bean.expression.OpExpBean;
import cn.com.solbevel.java.bean.literal.BooleanLiteralBean;
import cn.com.solbevel.java.bean.literal.CharLiteralBean;
import cn.com.solbevel.java.bean.literal.DoubleLiteralBean;
import cn.com.solbevel.java.bean.literal.FloatLiteralBean;
import cn.com.solbevel.java.bean.literal.IntLiteralBean;
import cn.com.solbevel.java.bean.literal.LiteralExpBean;
import cn.com.solbevel.java.bean.literal.LongLiteralBean;
import cn.com.solbevel.java.bean.literal.NullLiteralBean;
import cn.com.solbevel.java.bean.literal.StringLiteralBean;
import cn.com.solbevel.java.bean.location.ArrayAccessBean;
import cn.com.solbevel.java.bean.location.DereferenceBean;
import cn.com.solbevel.java.bean.location.FieldAccessBean;
import cn.com.solbevel.java.bean.location.LocationBean;
import cn.com.solbevel.java.bean.location.VarAccessBean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;

/**
 * Deserializes an ExpressionBean into the subclass named by the marker key present in the JSON object.
 */
public class ExpressionBeanConvert implements ObjectDeserializer {

    /**
     * Fixed fast-match hint required by the fastjson deserializer contract; it does not depend on
     * the input.
     */
    public int getFastMatchToken() {
        return 0;
    }

    /**
     * Returns null for a JSON null and otherwise one bean whose class is decided before any field
     * is bound. Example: {"intLiteralBean":{...}} has no "opExpBean", "booleanLiteralBean",
     * "floatLiteralBean", "doubleLiteralBean" or "charLiteralBean", so it is parsed as
     * IntLiteralBean.
     */
    @Override
    public ExpressionBean deserialze(DefaultJSONParser parser, Type type, Object o) {
        // The current value must be a JSON object or null. An array or scalar fails the cast with
        // ClassCastException.
        JSONObject jsonObject = (JSONObject) parser.parse();
        if (jsonObject == null) {
            return null;
        }
        // The object is serialized once and reused by every branch, so each JSON.parseObject call
        // binds from the same text, marker key included; the marker's value is only tested and
        // never read on its own.
        String tmp = jsonObject.toString();
        // Presence is tested with get(...) != null, so a marker key mapped to JSON null counts as
        // absent and the search moves on. Order settles ties: an object that carries several
        // markers becomes the class of the earliest one checked.
        Object obj = jsonObject.get("opExpBean");
        if (obj != null) {
            return JSON.parseObject(tmp,OpExpBean.class);
        }
        obj = jsonObject.get("booleanLiteralBean");
        if(obj != null){
            return JSON.parseObject(tmp,BooleanLiteralBean.class);
        }
        obj = jsonObject.get("floatLiteralBean");
        if(obj != null){
            return JSON.parseObject(tmp,FloatLiteralBean.class);
        }
        obj = jsonObject.get("doubleLiteralBean");
        if(obj != null){
            return JSON.parseObject(tmp,DoubleLiteralBean.class);
        }
        obj = jsonObject.get("charLiteralBean");
        if(obj != null){
            return JSON.parseObject(tmp,CharLiteralBean.class);
        }
        obj = jsonObject.get("intLiteralBean");
        if(obj != null){
            return JSON.parseObject(tmp,IntLiteralBean.class);
        }
        obj = jsonObject.get("longLiteralBean");
        if(obj != null){
            return JSON.parseObject(tmp,LongLiteralBean.class);
        }
        obj = jsonObject.get("nullLiteralBean");
        if(obj != null){
            return JSON.parseObject(tmp,NullLiteralBean.class);
        }
        obj = jsonObject.get("stringLiteralBean");
        if(obj != null){
            return JSON.parseObject(tmp,StringLiteralBean.class);
        }
        // The generic literal marker is checked after all the specific literal markers, so an
        // object with both "stringLiteralBean" and "literalExpBean" is read as StringLiteralBean;
        // moving this check up would change that result.
        obj = jsonObject.get("literalExpBean");
        if(obj != null){
            return JSON.parseObject(tmp,LiteralExpBean.class);
        }
        obj = jsonObject.get("fieldAccessBean");
        if(obj != null){
            return JSON.parseObject(tmp,FieldAccessBean.class);
        }
        obj = jsonObject.get("varAccessBean");
        if(obj != null){
            return JSON.parseObject(tmp,VarAccessBean.class);
        }
        obj = jsonObject.get("dereferenceBean");
        if(obj != null){
            return JSON.parseObject(tmp,DereferenceBean.class);
        }
        obj = jsonObject.get("arrayAccessBean");
        if(obj != null){
            return JSON.parseObject(tmp,ArrayAccessBean.class);
        }
        // Likewise, the generic location marker comes after the four specific location markers, so
        // each of those subtypes takes precedence over LocationBean.
        obj = jsonObject.get("locationBean");
        if(obj != null){
            return JSON.parseObject(tmp,LocationBean.class);
        }
        obj = jsonObject.get("funCallBean");
        if(obj != null){
            return JSON.parseObject(tmp,FunCallBean.class);
        }
        obj = jsonObject.get("funIdentifierBean");
        if(obj != null){
            return JSON.parseObject(tmp,FunIdentifierBean.class);
        }
        obj = jsonObject.get("allocationBean");
        if(obj != null){
            return JSON.parseObject(tmp,AllocationBean.class);
        }
        // Fallback when no marker is present, including an empty object {}; the result is a base
        // ExpressionBean, not a subtype.
        return JSON.parseObject(tmp,ExpressionBean.class);
    }

}
