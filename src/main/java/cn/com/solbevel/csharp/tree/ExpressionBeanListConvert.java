/*
 * Converts a JSON array of expression objects into a list of ExpressionBean subtypes and keeps the
 * element order. The parser's current value is read whole as a JSONArray. Each element is taken as
 * a JSONObject, tested against the same marker keys in the same order as ExpressionBeanConvert,
 * and reparsed from its own text as the class of the first marker found. Elements with no marker
 * become plain ExpressionBean. The nested if-else ladder matches that class's sequence of early
 * returns, so a change to one key list should be made in the other as well.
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
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields, so nothing carries over from one deserialze call to the next.
 */
public class ExpressionBeanListConvert implements ObjectDeserializer {


    /**
     * Fixed fast-match hint for the fastjson deserializer contract; it does not depend on the
     * input.
     */
    public int getFastMatchToken() {
        return 0;
    }

    /**
     * Produces exactly one list entry per array element, in index order, so the i-th bean
     * corresponds to the i-th JSON element; an empty array gives an empty list.
     */
    @Override
    public List<ExpressionBean> deserialze(DefaultJSONParser parser, Type type, Object o) {

        // The cast requires the current value to be a JSON array; an object or scalar fails here
        // with ClassCastException before any element is examined.
        JSONArray array = (JSONArray)parser.parse();
        // A new ArrayList is built on each call and handed to the caller when it is returned.
        List<ExpressionBean> list = new ArrayList<>();
        for(int i =0;i<array.size();i++){
            // Each element is handled on its own, and a marker found in one element has no effect
            // on the next.
            JSONObject jsonObject = array.getJSONObject(i);
            // Every branch hands this element's serialized text, marker key included, to
            // JSON.parseObject, so fields are bound from this element alone.
            String tmp = jsonObject.toString();
            Object obj = null;
            // opExpBean is tested first, as in ExpressionBeanConvert, so an element that carries
            // it alongside any other marker is read as OpExpBean.
            obj = jsonObject.get("opExpBean");
            if(obj != null){
                OpExpBean ExpBean = JSON.parseObject(tmp,OpExpBean.class);
                list.add(ExpBean);
            }else{
                // Each else level runs only when every earlier marker was absent or mapped to JSON
                // null, because presence is judged by get(...) != null.
                obj = jsonObject.get("booleanLiteralBean");
                if(obj != null){
                    BooleanLiteralBean booleanLiteralBean = JSON.parseObject(tmp,BooleanLiteralBean.class);
                    list.add(booleanLiteralBean);
                }else{
                    obj = jsonObject.get("floatLiteralBean");
                    if(obj != null){
                        FloatLiteralBean floatLiteralBean = JSON.parseObject(tmp,FloatLiteralBean.class);
                        list.add(floatLiteralBean);
                    }else{
                        obj = jsonObject.get("doubleLiteralBean");
                        if(obj != null){
                            DoubleLiteralBean doubleLiteralBean = JSON.parseObject(tmp,DoubleLiteralBean.class);
                            list.add(doubleLiteralBean);
                        }else{
                            obj = jsonObject.get("charLiteralBean");
                            if(obj != null){
                                CharLiteralBean charLiteralBean = JSON.parseObject(tmp,CharLiteralBean.class);
                                list.add(charLiteralBean);
                            }else{
                                // Example: {"intLiteralBean":{...}} misses opExpBean,
                                // booleanLiteralBean, floatLiteralBean, doubleLiteralBean and
                                // charLiteralBean, and is then added as IntLiteralBean.
                                obj = jsonObject.get("intLiteralBean");
                                if(obj != null){
                                    IntLiteralBean intLiteralBean = JSON.parseObject(tmp,IntLiteralBean.class);
                                    list.add(intLiteralBean);
                                }else{
                                    obj = jsonObject.get("longLiteralBean");
                                    if(obj != null){
                                        LongLiteralBean longLiteralBean = JSON.parseObject(tmp,LongLiteralBean.class);
                                        list.add(longLiteralBean);
                                    }else{
                                        obj = jsonObject.get("nullLiteralBean");
                                        if(obj != null){
                                            NullLiteralBean nullLiteralBean = JSON.parseObject(tmp,NullLiteralBean.class);
                                            list.add(nullLiteralBean);
                                        }else{
                                            obj = jsonObject.get("stringLiteralBean");
                                            if(obj != null){
                                                StringLiteralBean stringLiteralBean = JSON.parseObject(tmp,StringLiteralBean.class);
                                                list.add(stringLiteralBean);
                                            }else{
                                                // The generic literal marker is checked only after
                                                // all eight specific literal markers, so an element
                                                // with both "longLiteralBean" and "literalExpBean"
                                                // becomes LongLiteralBean.
                                                obj = jsonObject.get("literalExpBean");
                                                if(obj != null){
                                                    LiteralExpBean literalExpBean = JSON.parseObject(tmp,LiteralExpBean.class);
                                                    list.add(literalExpBean);
                                                }else{
                                                    // Location markers come after the literal markers,
                                                    // so a literal marker in the same element wins over
                                                    // any of them.
                                                    obj = jsonObject.get("fieldAccessBean");
                                                    if(obj != null){
                                                        FieldAccessBean fieldAccessBean = JSON.parseObject(tmp,FieldAccessBean.class);
                                                        list.add(fieldAccessBean);
                                                    }else{
                                                        obj = jsonObject.get("varAccessBean");
                                                        if(obj != null){
                                                            VarAccessBean varAccessBean = JSON.parseObject(tmp,VarAccessBean.class);
                                                            list.add(varAccessBean);
                                                        }else{
                                                            obj = jsonObject.get("dereferenceBean");
                                                            if(obj != null){
                                                                DereferenceBean dereferenceBean = JSON.parseObject(tmp,DereferenceBean.class);
                                                                list.add(dereferenceBean);
                                                            }else{
                                                                obj = jsonObject.get("arrayAccessBean");
                                                                if(obj != null){
                                                                    ArrayAccessBean arrayAccessBean = JSON.parseObject(tmp,ArrayAccessBean.class);
                                                                    list.add(arrayAccessBean);
                                                                }else{
                                                                    // Like literalExpBean, the generic locationBean
                                                                    // marker comes after fieldAccessBean, varAccessBean,
                                                                    // dereferenceBean and arrayAccessBean, so those
                                                                    // specific subtypes take precedence.
                                                                    obj = jsonObject.get("locationBean");
                                                                    if(obj != null){
                                                                        LocationBean locationBean = JSON.parseObject(tmp,LocationBean.class);
                                                                        list.add(locationBean);
                                                                    }else{
                                                                        // Call, identifier and allocation markers come last
                                                                        // among the subtypes, so they are chosen only when
                                                                        // no operator, literal or location marker is
                                                                        // present.
                                                                        obj = jsonObject.get("funCallBean");
                                                                        if(obj != null){
                                                                            FunCallBean funCallBean = JSON.parseObject(tmp,FunCallBean.class);
                                                                            list.add(funCallBean);
                                                                        }else{
                                                                            obj = jsonObject.get("funIdentifierBean");
                                                                            if(obj != null){
                                                                                FunIdentifierBean funIdentifierBean = JSON.parseObject(tmp,FunIdentifierBean.class);
                                                                                list.add(funIdentifierBean);
                                                                            }else{
                                                                                obj = jsonObject.get("allocationBean");
                                                                                if(obj != null){
                                                                                    AllocationBean allocationBean = JSON.parseObject(tmp,AllocationBean.class);
                                                                                    list.add(allocationBean);
                                                                                }else{
                                                                                    // No marker matched, which includes an empty element
                                                                                    // {}. The element is still added as a base
                                                                                    // ExpressionBean, so the list length stays equal to
                                                                                    // the array length.
                                                                                    ExpressionBean expressionBean = JSON.parseObject(tmp,ExpressionBean.class);
                                                                                    list.add(expressionBean);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The returned list has one entry per element; no element is skipped or merged.
        return list;
    }
}
