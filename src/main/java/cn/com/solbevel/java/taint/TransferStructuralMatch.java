/*
 * Abstract body-level taint rule whose subclasses scan an IR block and return a list of Twin
 * values, each holding expression and access-path pairs.
 */
package cn.com.solbevel.java.taint;

import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.util.Twin;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public abstract class TransferStructuralMatch extends TaintStructuralMatch {
    public abstract List<Twin<Pair<IRExpression, AccessPath>>> matchBody(IRBlock body);
}
