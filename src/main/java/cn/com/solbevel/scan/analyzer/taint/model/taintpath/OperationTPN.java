/*
 * Models a step where taint moves through an operation expression (the operand) into the variable
 * var, for example the right side of an assignment or a compound update. It keeps IR references to
 * the statement node and the operand, takes the source locations from the node and the type
 * information from the operand at construction, and converts itself into an OperationNode.
 * Equality and hashing add nst and operand to AbstractTPN's; var and the type do not take part.
 */
package cn.com.solbevel.scan.analyzer.taint.model.taintpath;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.vector.OperationNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.LocationInfo;

/**
 * 如a = 0 + c .... doSomething(a) 这样， 0+c被污染后，最前面的a也会被污染，这样的情况，0+c这种情况就会被封装成OperationTPN
 *
 */
public class OperationTPN extends AbstractTPN{

    private static final long serialVersionUID = 6484290780285263258L;

    /**
     * Reference to the IR node that carries the operation. Unlike operand, it can be replaced
     * through setNst.
     */
    private IRRef<? extends IRNode> nst;

    // 涉及运算的内容，例如 0+c , c + d +e 举例时更清晰
    private IRRef<? extends IRNode> operand;

    // 正在为哪个nst变量入染，例如 var = 0+c  或者变量自增a ++ 或者变量自身运算赋值 a += b
    private LocationInfo var;

    //由operand得到的类型信息
    private TypeMeta thisTypeMeta;

    /**
     * Source and auxiliary source info come from n, while the type information comes from the
     * operand expression.
     */
    public OperationTPN(TPNFactory fact, Reason<? extends SKYRule> reason, FunMeta context, IRNode n, LocationInfo var, IRExpression operand, TaintFlagTransformation flags, boolean defaultVis, ConfidenceFactor confidenceFactor) {
        super(fact, reason, context, n.getSourceInfo(), n.getAuxiliarySourceInfo(), flags, defaultVis, confidenceFactor);
        this.nst = n.getRef();
        this.operand = operand.getRef();
        this.var = var;
        this.thisTypeMeta = TaintNode.getThisTypeMeta(operand);
    }


    public boolean isTaintModifier() {
        return false;
    }

    @Override
    public TaintNode getTaintNode() {
        // Builds a new OperationNode on each call, reading nst through getNSTRef so a value set by
        // setNst is used.
        TaintNode result = new OperationNode(getNSTRef(), operand, var, thisTypeMeta, getContext(), getSourceLocation(), getSecondaryLocation(), getFlagOps(), getReason());
        result.setConfidence(getNodeConfidence());
        return result;
    }

    @Override
    public IRRef<? extends IRNode> getNSTRef() {
        return nst;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        if(!super.equals(o)) return false;

        OperationTPN that = (OperationTPN) o;

        // var is not compared, so nodes that differ only in var are equal.
        if (!nst.equals(that.nst)) return false;
        return operand.equals(that.operand);

    }

    @Override
    public int hashCode() {
        // The hash is recomputed on each call, with no cache, and includes nst.
        int result = super.hashCode();
        result = 31 * result + nst.hashCode();
        result = 31 * result + operand.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Concatenates the prefix, the operand, the literal "of" and nst, with no separators
        // between them.
        return new StringBuilder("Operation Expression: " ).append(operand.toString()).append("of").append(nst.toString()).toString();
    }

    public IRRef<? extends IRNode> getNst() {
        return nst;
    }

    /**
     * nst takes part in equals and hashCode, so replacing it changes this node's hash. A node
     * already stored in a hash-based collection may then no longer be found.
     */
    public void setNst(IRRef<? extends IRNode> nst) {
        this.nst = nst;
    }

    public LocationInfo getVar() {
        return var;
    }

    /**
     * var is outside equality and hashing, so changing it does not alter the node's identity.
     */
    public void setVar(LocationInfo var) {
        this.var = var;
    }
}
