/*
 * Runtime, class-level annotation that subclasses inherit; it carries a fastjson @JSONType naming
 * NodeHandleSerializer as the serializer.
 */
package cn.com.solbevel.java.cache;

import com.alibaba.fastjson.annotation.JSONType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Inherited
@JSONType(serializer = NodeHandleSerializer.class)
public @interface HandleSerializerJSONType {

}
