/*
 * Abstract taint rule whose subclasses take one function's metadata and return the parameter
 * locations matched.
 */
package cn.com.solbevel.java.taint;

import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.ParameterLocation;

import java.util.List;

public abstract class CleanseFunctionMatch extends TaintStructuralMatch {
    public abstract List<ParameterLocation> matchFunction(FunMeta function);
}
