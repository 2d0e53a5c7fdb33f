/*
 * Records a taint step where a value is read, either from a variable location or from any other
 * expression. When the expression is an IRLocation, the constructor captures its location info and
 * this-type metadata. It also keeps a reference to the expression in all cases. getTaintNode later
 * turns this state into a CatchNode or a ReadNode. Equality and hashing cover the parent's state
 * plus that reference.
 */
package cn.com.solbevel.scan.analyzer.taint.model.taintpath;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.vector.CatchNode;
import cn.com.solbevel.scan.analyzer.taint.vector.ReadNode;
import cn.com.solbevel.scan.analyzer.taint.vector.StatementNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.LocationInfo;

/**
 * propagation path node for reading a variable.
 *
 */
public class ReadTPN extends AbstractTPN {
    private static final long serialVersionUID = -1224118043754517696L;

    /**
     * the variable name - null if this is not a variable read
     */
    private LocationInfo varInfo;

    /**
     * Metadata for the enclosing this type, taken from the location; it stays null for reads that
     * are not locations.
     */
    private TypeMeta thisTypeMeta;


    /**
     * Reference to the read expression and the only field this class adds to equality, so two
     * reads that differ only in varInfo compare equal when the parent state matches.
     */
    private IRRef<? extends IRNode> nstRef;

    ReadTPN(TPNFactory fact,
            Reason<? extends SKYRule> reason,
            FunMeta context, IRExpression location, TaintFlagTransformation flags) {
        super(fact,
                reason, context, location.getSourceInfo(), location.getAuxiliarySourceInfo(), flags, true,
                ConfidenceFactor.UNITY);

        // Only IRLocation expressions carry a variable; other expressions leave both fields null,
        // and getTaintNode then falls through to a plain ReadNode.
        if (location instanceof IRLocation) {
            IRLocation loc = (IRLocation) location;
            this.varInfo = loc.getLocationInfo();
            this.thisTypeMeta = TaintNode.getThisTypeMeta(loc);
        } else {
            this.varInfo = null;
            this.thisTypeMeta = null;
        }
        nstRef = IRNode.getRef(location);
    }

    @Override
    public TaintNode getTaintNode() {
        StatementNode node;
        // A global whose base simple name ends in "~throws" yields a CatchNode; a null varInfo
        // short-circuits before getBase is reached.
        if (varInfo != null && varInfo.isGlobal() && (varInfo.getBase().getSimpleName().endsWith("~throws"))) {
            node = new CatchNode(getNSTRef(), getContext(), getSourceLocation(), getSecondaryLocation(), getFlagOps(),
                    getReason(), getVarInfo(), thisTypeMeta);
        } else {
            node = new ReadNode(getNSTRef(), getContext(), getSourceLocation(), getSecondaryLocation(), getFlagOps(),
                    getReason(), getVarInfo(), thisTypeMeta);
        }
        // Copies the node confidence so the taint node carries the same weight as this path node.
        node.setConfidence(getNodeConfidence());
        return node;
    }

    public LocationInfo getVarInfo() {
        return varInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        if (!super.equals(o))
            return false;

        ReadTPN readTPN = (ReadTPN) o;

        return nstRef.equals(readTPN.nstRef);

    }



    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + nstRef.hashCode();
        return result;
    }

    @Override
    public IRRef<? extends IRNode> getNSTRef() {
        return nstRef;
    }

    @Override
    public String toString() {
        // A read that is not a location prints as "Read null".
        return new StringBuilder().append("Read ").append(varInfo).toString();
    }

    public void setVarInfo(LocationInfo varInfo) {
        this.varInfo = varInfo;
    }

    public IRRef<? extends IRNode> getNstRef() {
        return nstRef;
    }

    /**
     * Equality and hashing use nstRef, so replace it only before the node is stored in a
     * hash-based collection; otherwise it stays filed under its old hash.
     */
    public void setNstRef(IRRef<? extends IRNode> nstRef) {
        this.nstRef = nstRef;
    }
}
