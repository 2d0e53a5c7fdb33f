/*
 * Abstract body-level taint rule whose subclasses scan an IR block and return each matching
 * expression together with an access path.
 */
package cn.com.solbevel.java.taint;

import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public abstract class SourceStructuralMatch extends TaintStructuralMatch {
    

    public abstract List<Pair<IRExpression, AccessPath>> matchBody(IRBlock link);
}
