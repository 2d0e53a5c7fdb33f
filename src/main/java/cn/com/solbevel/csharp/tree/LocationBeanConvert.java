/*
 * Reads one JSON object into the LocationBean subtype named by its first non-null marker key. Four
 * markers are probed, fieldAccessBean, varAccessBean, dereferenceBean and arrayAccessBean, in the
 * order ExpressionBeanConvert uses. The object is then reparsed from its own text as that class,
 * or as plain LocationBean when none matches.
 */
package cn.com.solbevel.csharp.tree;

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
 * Deserializes a LocationBean into the location subclass named by the marker key present in the JSON object.
 */
public class LocationBeanConvert implements ObjectDeserializer {
    public int getFastMatchToken() {
        return 0;
    }

    @Override
    public LocationBean deserialze(DefaultJSONParser parser, Type type, Object o) {
        // The cast requires a JSON object; an array or scalar fails with ClassCastException.
        JSONObject jsonObject = (JSONObject) parser.parse();
        String tmp = jsonObject.toString();

        // Example: an object with both "varAccessBean" and "arrayAccessBean" has no
        // fieldAccessBean, matches varAccessBean next, and becomes VarAccessBean.
        Object obj = jsonObject.get("fieldAccessBean");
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

        // Fallback when none of the four markers is present; the generic "locationBean" key is not
        // tested here, so it does not change the result.
        return JSON.parseObject(tmp,LocationBean.class);
    }
}
