/*
 * Links a tainted expression to the return statement that passes it out of its function, and
 * builds a ReturnNode from that link on request. Equality covers the parent state, the return
 * statement reference and the optional returned variable. The hash over the same data is cached in
 * a transient field, which deserialization resets.
 */
package cn.com.solbevel.scan.analyzer.taint.model.taintpath;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.vector.ReturnNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.LocationInfo;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.jetbrains.annotations.Nullable;

/**
 * Propagation path node from an expression to its enclosing function's return value.
 *
 */
public class ReturnTPN extends AbstractTPN {

    private static final long serialVersionUID = 5984327298645086984L;

    /**
     * The nstRef of the return statement that directly encloses the source expression.
     */
    private IRRef<IRReturnStmt> nst;

    /**
     * Variable being returned; it may be null, and equals and hashCode treat two nulls as
     * matching.
     */
    @Nullable
    public LocationInfo var;

    private TypeMeta thisTypeMeta;

    /**
     * Cached hash, where -1 means not yet computed.
     */
    private transient int hc = -1;

    ReturnTPN(TPNFactory fact, FunMeta ctxt, IRReturnStmt returnStmt, LocationInfo var, IRLocation loc) {
        // Delegates with a null reason.
        this(fact, ctxt, returnStmt, var, loc,null);
    }

    ReturnTPN(TPNFactory fact,FunMeta context, IRReturnStmt returnStmt, LocationInfo var, IRLocation loc,
            Reason<? extends SKYRule> reason) {

        super(fact, reason, context, returnStmt.getSourceInfo(), returnStmt.getAuxiliarySourceInfo());
        this.nst = IRNode.getRef(returnStmt);
        this.var = var;
        // The this-type metadata comes from loc, while the source positions come from the return
        // statement.
        this.thisTypeMeta = TaintNode.getThisTypeMeta( loc );
    }

    @Override
    public TaintNode getTaintNode() {
        ReturnNode returnNode = new ReturnNode(nst, var, getContext(), getSourceLocation(), getSecondaryLocation(), getFlagOps(),
                getReason(), thisTypeMeta);
        returnNode.setConfidence(getNodeConfidence());
        return returnNode;

    }

    @Override
    public IRRef<IRReturnStmt> getNSTRef() {
        return nst;
    }

    public boolean isTaintModifier() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        if (!super.equals(o))
            return false;

        ReturnTPN returnTPN = (ReturnTPN) o;

        if (!nst.equals(returnTPN.nst))
            return false;

        if (var != null) {
            if (!var.equals(returnTPN.var))
                return false;
        } else if (returnTPN.var != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A hash that happens to equal -1 is recomputed on every call instead of being served from
        // the cache.
        if(hc!=-1)return hc;
        int result = super.hashCode();
        result = 31 * result + nst.hashCode();
        result = 31 * result + (var != null ? var.hashCode() : 0);
        hc = result;
        return result;
    }

    @Override
    public String toString() {
        // A var named x prints as "return x @ " followed by the short source location; without a
        // var, the space and the name are left out.
        return new StringBuilder().append("return").append(var!=null ? " "+var : "").append(" @ ")
                .append(getSourceLocation().toShortString()).toString();
    }

    /**
     * make sure deserialized instance doesn't inherit the hashcode from original instance.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // A transient int comes back as 0, which hashCode would accept as a cached value, so the
        // -1 sentinel must be restored here.
        hc = -1;
    }

    public IRRef<IRReturnStmt> getNst() {
        return nst;
    }

    public void setNst(IRRef<IRReturnStmt> nst) {
        this.nst = nst;
    }


}
