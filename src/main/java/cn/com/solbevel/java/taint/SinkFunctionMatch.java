/*
 * Abstract taint rule that inspects only a function's metadata, not its body, and reports the
 * matching parameter locations as a list.
 */
package cn.com.solbevel.java.taint;

import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.ParameterLocation;

import java.util.List;

public abstract class SinkFunctionMatch extends TaintStructuralMatch {
    /**
     * 对方法的规则匹配
     * 
     * @param function 方法元数据
     * @return 匹配规则的参数数组
     */
    public abstract List<ParameterLocation> matchFunction(FunMeta function);
}
