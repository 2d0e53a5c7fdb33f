/*
 * Abstract base for declaration nodes. It fixes the contract that each declaration exposes a
 * symbol and accepts a name, and it carries a list of source annotations, each pairing a block
 * with an expression.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.Modifiable;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public abstract class STDecl extends STNode implements Modifiable {
    public STDecl(int i) { this(); }

    public STDecl() {}

    public STDecl(SourceInfoProducer sip) { super(sip); }

    protected STDecl(STDecl from) { super(from); }

    public abstract String getSymbol();

    public abstract void setName(String name);

    public void setSourceAnnotations(List<Pair<STBlock, STExpression>> sourceAnnotations) {
        this.sourceAnnotations = sourceAnnotations;
    }

    public List<Pair<STBlock, STExpression>> getSourceAnnotations() {
        return this.sourceAnnotations;
    }
    
    /**
     * A single empty list is shared as the default by every declaration, so getSourceAnnotations
     * returns null only if null was explicitly set.
     */
    private static final List<Pair<STBlock, STExpression>> NO_SOURCEANNOTATIONS = new ArrayList<Pair<STBlock, STExpression>>(0);
    private List<Pair<STBlock, STExpression>> sourceAnnotations = NO_SOURCEANNOTATIONS;
}
