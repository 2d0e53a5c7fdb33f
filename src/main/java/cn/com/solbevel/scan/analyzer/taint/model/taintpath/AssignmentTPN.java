/*
 * Node for a tainted value flowing into a location at an IR node. It keeps the IR node's ref as
 * the seed, the left-hand ref when the node is an IRAssignmentStmt, the defined variable (which
 * may be null), and a type computed once from the IR location. getTaintNode builds a ThrowNode
 * when the variable is global and its base simple name ends in "^~throws", and an AssignmentNode
 * otherwise. A node without a reason counts as aliasing. The setters let nst, assigned and var
 * change after construction; changing nst or var also changes equals and hashCode, so a node
 * inside a hash-based collection must not be mutated.
 */
package cn.com.solbevel.scan.analyzer.taint.model.taintpath;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.vector.AssignmentNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.analyzer.taint.vector.ThrowNode;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.LocationInfo;

import org.jetbrains.annotations.Nullable;

/**
 * The TPN node presenting an assignment.
 *
 */
public class AssignmentTPN extends AbstractTPN {
    private static final long serialVersionUID = 6484290780285263258L;

    /**
     * The nst that "seeds" the taint
     */
    private IRRef<? extends IRNode> nst;

    /**
     * The ref of the assignment's left-hand side, or null when the seed node is not an
     * IRAssignmentStmt.
     */
    private IRRef<? extends IRNode> assigned;

    /**
     * The variable that is being "defined", or null if there is none.
     */
    private LocationInfo var;

    /**
     * Computed once in the constructor by TaintNode.getThisTypeMeta; it is not updated when the
     * setters are used later.
     */
    private TypeMeta thisTypeMeta;

    AssignmentTPN(TPNFactory fact, Reason<? extends SKYRule> reason, FunMeta context, IRNode n, @Nullable LocationInfo var,
                  IRLocation loc, ConfidenceFactor conf) {
        // Uses no-op flags and makes the node visible.
        this(fact, reason, context, n, var, loc, TaintFlagTransformation.NOOP_SEQUENCE, true, conf);
    }

    public AssignmentTPN(TPNFactory fact, Reason<? extends SKYRule> reason, FunMeta context, IRNode n, LocationInfo var, IRLocation loc, TaintFlagTransformation flags, boolean defaultVis, ConfidenceFactor confidenceFactor) {
        super(fact, reason, context, n.getSourceInfo(), n.getAuxiliarySourceInfo(), flags, defaultVis, confidenceFactor);
        nst = n.getRef();
        assigned = n instanceof IRAssignmentStmt ? ((IRAssignmentStmt) n).getLhs().getRef() : null;
        this.var = var;
        this.thisTypeMeta = TaintNode.getThisTypeMeta(loc);
    }

    public boolean isTaintModifier() {
        return false;
    }

    @Override
    public TaintNode getTaintNode() {
        TaintNode result;
        // var is null-checked first, so a node with no defined variable always becomes an
        // AssignmentNode.
        if (var != null && var.isGlobal() && var.getBase().getSimpleName().endsWith("^~throws")) {
            result = new ThrowNode(getNSTRef(), var, thisTypeMeta, getContext(),
                    getSourceLocation(), getSecondaryLocation(), getFlagOps(), getReason());
        } else {
            result = new AssignmentNode(getNSTRef(), assigned, var, thisTypeMeta, getContext(),
                    getSourceLocation(), getSecondaryLocation(), getFlagOps(), getReason());
        }
        result.setConfidence(getNodeConfidence());
        return result;
    }

    public IRRef<? extends IRNode> getNSTRef() {
        return nst;
    }

    @Override
    public boolean isAliasing() {
        // Only a node created without a rule reason counts as an aliasing step.
        if (reason == null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        AssignmentTPN that = (AssignmentTPN) o;

        // After the base fields, only nst and var (null-safe) are compared; assigned and
        // thisTypeMeta are ignored.
        if (!nst.equals(that.nst)) return false;
        if (var != null) {
            if (var.equals(that.var)) return true;
        } else if (that.var == null) return true;
        return false;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + nst.hashCode();
        // A null var hashes as 0, which matches equals treating two null vars as equal.
        result = 31 * result + (var != null ? var.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // For example, a var printed as x gives "x := (T) @ " followed by the short form of the
        // source location.
        return var + " := (T) @ " + getSourceLocation().toShortString();
    }

    public IRRef<? extends IRNode> getNst() {
        return nst;
    }

    /**
     * Changes the value used by equals and hashCode, and by the ref that getTaintNode passes on.
     */
    public void setNst(IRRef<? extends IRNode> nst) {
        this.nst = nst;
    }

    public IRRef<? extends IRNode> getAssigned() {
        return assigned;
    }

    public void setAssigned(IRRef<? extends IRNode> assigned) {
        this.assigned = assigned;
    }

    public LocationInfo getVar() {
        return var;
    }

    public void setVar(LocationInfo var) {
        this.var = var;
    }
}
