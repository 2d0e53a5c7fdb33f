/*
 * Abstract taint rule that reads a function's metadata and returns its matches as a list of Twin
 * values of parameter locations.
 */
package cn.com.solbevel.java.taint;

import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.Twin;

import java.util.List;

public abstract class TransferFunctionMatch extends TaintStructuralMatch {

    public abstract List<Twin<ParameterLocation>> matchFunction(FunMeta function);
}
