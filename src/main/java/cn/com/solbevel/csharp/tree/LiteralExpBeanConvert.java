/*
 * Reads one JSON object into the LiteralExpBean subtype named by its first non-null marker key,
 * for fastjson deserialization. Only the eight literal markers are probed, in the same order
 * ExpressionBeanConvert uses for them, and operator, location and call markers are not examined
 * here. The object is printed back to text and parsed again as the chosen class, falling back to
 * plain LiteralExpBean.
 */
package cn.com.solbevel.csharp.tree;

import cn.com.solbevel.java.bean.literal.BooleanLiteralBean;
import cn.com.solbevel.java.bean.literal.CharLiteralBean;
import cn.com.solbevel.java.bean.literal.DoubleLiteralBean;
import cn.com.solbevel.java.bean.literal.FloatLiteralBean;
import cn.com.solbevel.java.bean.literal.IntLiteralBean;
import cn.com.solbevel.java.bean.literal.LiteralExpBean;
import cn.com.solbevel.java.bean.literal.LongLiteralBean;
import cn.com.solbevel.java.bean.literal.NullLiteralBean;
import cn.com.solbevel.java.bean.literal.StringLiteralBean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;

/**
 * Deserializes a LiteralExpBean into the literal subclass named by the marker key present in the JSON object.
 */
public class LiteralExpBeanConvert implements ObjectDeserializer {
    public int getFastMatchToken() {
        return 0;
    }

    /**
     * A JSON null yields null, and any other object yields exactly one bean.
     */
    @Override
    public LiteralExpBean deserialze(DefaultJSONParser parser, Type type, Object o) {
        // The current value must be a JSON object or null. Anything else fails the cast with
        // ClassCastException.
        JSONObject jsonObject = (JSONObject) parser.parse();
        if (jsonObject == null) {
            return null;
        }
        String tmp = jsonObject.toString();

        // Markers mapped to JSON null count as missing, and when several are present the earliest
        // checked wins; an object with both "floatLiteralBean" and "doubleLiteralBean" becomes
        // FloatLiteralBean.
        Object obj = jsonObject.get("booleanLiteralBean");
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
        // With no literal marker, the whole object, including keys of other kinds such as
        // "opExpBean", is bound to base LiteralExpBean.
        return JSON.parseObject(tmp,LiteralExpBean.class);
    }
}
