package cn.com.solbevel.csharp.tree;

import cn.com.solbevel.java.bean.expression.ExpressionBean;
import cn.com.solbevel.java.bean.statement.BlockBean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Deserializes a JSON array of tuples into a list of block/expression pairs.
 */
public class AnnotationsConvert implements ObjectDeserializer {


    /**
     * Each tuple's item1 becomes the pair's left (block) and item2 its right (expression). Output
     * order and size match the input array, and an empty array gives an empty list.
     */
    @Override
    public List<Pair<BlockBean, ExpressionBean>> deserialze(DefaultJSONParser defaultJSONParser, Type type, Object o) {
        // The current value must be a JSON array or null. An object or scalar here fails the cast with
        // ClassCastException.
        JSONArray  array = (JSONArray)defaultJSONParser.parse();
        if (array == null) {
            return null;
        }
        // The array is written back to text and parsed again so that fastjson binds each element
        // as a TupleClassImp.
        List<TupleClassImp> beans = JSON.parseArray(array.toString(),TupleClassImp.class);
        List<Pair<BlockBean,ExpressionBean>> listTupleList = new ArrayList<>();
        for(TupleClassImp bean:beans){
            listTupleList.add(Pair.of(bean.getItem1(),bean.getItem2()));
        }
        return listTupleList;
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }
}
