/*
 * Tracks what is known about one tracked value: whether it was seen as null (assigned null, or
 * compared equal to null on the branch taken), proven non-null, or dereferenced, together with the
 * expressions that caused those facts and the control-flow path joining them. Each register method
 * updates the flags and then calls checkConsistency, which reports an issue through the visitor as
 * soon as null and deref hold together, then clears that state. merge joins two states at a
 * control-flow join, with null taking precedence over non-null, and copy gives a branch its own
 * location list.
 */
package cn.com.solbevel.scan.analyzer.stateful.nullptr;

import cn.com.solbevel.java.rules.VulnerabilityRule;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.stateful.report.path.PathSegment;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRIndexedAccess;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class Nullness implements Cloneable {

    /**
     * Source of the rule for each issue type and the sink that collects created issues.
     */
    private final NullPtrVisitor visitor;

    /**
     * Non-null only when this state was built for a phi definition; isPhiFrom compares it by
     * identity.
     */
    private final BasicBlock phiBlock;
    private PathSegment path;

    /**
     * Ordered record of the events behind the current null and deref flags; the first entry
     * decides whether a report is a store-deref, and the list is emptied after every report.
     */
    private List<Pair<Reason, IRExpression>> locations = new ArrayList<Pair<Reason, IRExpression>>();

    /**
     * Set only by the not-null side of a compare; merge clears it when the other side lacks it,
     * and a consistency report leaves it untouched.
     */
    private boolean nonNull = false;
    private boolean isNull = false;
    private boolean deref = false;

    /**
     * Supplies the rule type for a report whose first location is not a null assignment, e.g.
     * compare then deref reports CHECK_DEREF, while deref then compare reports DEREF_CHECK.
     */
    private enum Operation {
        ASSIGN(NullPtrAnalyzer.RuleType.DEREF_CHECK),
        COMPARE(NullPtrAnalyzer.RuleType.DEREF_CHECK),
        DEREF(NullPtrAnalyzer.RuleType.CHECK_DEREF);

        final NullPtrAnalyzer.RuleType ruleType;

        Operation(NullPtrAnalyzer.RuleType ruleType) {
            this.ruleType = ruleType;
        }
    }

    public enum Reason {
        ASSIGN("Assigned null"),
        DEREFERENCE("Dereferenced"),
        COMPARE("Compared with null");

        private final String string;

        Reason(String string) {
            this.string = string;
        }

        public String getString() {
            return string;
        }
    }

    /**
     * With fromPhi true the start block doubles as the phi block, so VNMapping.merge later skips
     * this state when merging into that block.
     */
    public Nullness(NullPtrVisitor visitor, BasicBlock startBlock, boolean fromPhi) {
        this.visitor = visitor;
        this.path = new PathSegment(startBlock);
        this.phiBlock = fromPhi ? startBlock : null;
    }

    /**
     * clone copies the flags and shares the remaining references; only the location list is
     * replaced, so events added to the copy never appear in the original.
     */
    public Nullness copy() {
        try {
            Nullness copy = (Nullness) clone();
            copy.locations = new ArrayList<Pair<Reason,IRExpression>>(locations);
            return copy;
        }
        catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public void registerEdge(BasicBlock from, BasicBlock to) {
        path = path.withEdge(from, to);
    }

    /**
     * Only the first dereference is recorded until a report or a merge clears the deref flag, so a
     * run of dereferences adds one location and can produce at most one report.
     */
    public void registerDeref(IRExpression expr) {
        if (this.deref) {
            return;
        }
        this.locations.add(Pair.of(Reason.DEREFERENCE, expr));
        this.deref = true;
        checkConsistency(Operation.DEREF);
    }

    /**
     * Sets isNull without clearing nonNull; the assertion only fires when assertions are enabled.
     */
    public void registerNull(IRExpression expr) {
        assert !deref: "expression should be null, but also de-refed" + expr;
        this.isNull = true;
        this.locations.add(Pair.of(Reason.ASSIGN, expr));

        checkConsistency(Operation.ASSIGN);
    }

    public void registerCompare(IRExpression expr, boolean isNullOnBranch, boolean fromMacro) {
        /* A check of a temporary var access doesn't tell us anything about our primary var. */
        if (expr instanceof IRVarAccess && ((IRVarAccess) expr).isTempVar()) {
            return;
        }

        // The null side of a compare marks the value null, unless it is already proven non-null or
        // the check comes from a macro.
        if (isNullOnBranch) {
            /* Java/.NET: ignore null checks inside finally blocks or in the
             * if/else of an auto-generated toString call.
             */
            if ( expr.getLanguage().isDotnet() || expr.getLanguage().isJava() ) {
                if ( Tools.isInFinallyBlock(expr) || Tools.isInAutoToStringCallIfElse(expr) ) {
                    return;
                }
            }

            if (!nonNull && !fromMacro) {
                /* Only record the compare if the variable hasn't already been proven non-null. */
                this.locations.add(Pair.of(Reason.COMPARE, expr));
                this.isNull = true;
            }
        } else {
            // On the not-null side the value is proven non-null, so a later dereference on this
            // branch produces no report.
            this.isNull = false;
            this.nonNull = true;
        }

        // Runs on both sides; a dereference recorded before the null-side compare yields a report
        // here typed by the last operation (DEREF_CHECK).
        checkConsistency(Operation.COMPARE);
    }

    /**
     * Returns true when this state changed. If only the other side is null, this side takes its
     * locations and path and drops non-null and deref; otherwise, if only this side is non-null,
     * that fact is lost. Once the first case applies nonNull is false, so the second cannot also
     * fire. Example: this {nonNull}, other {isNull}: this becomes {isNull} with other's locations,
     * and the result is true.
     */
    public boolean merge(Nullness other) {
        boolean changed = false;
        if (other.isNull && !this.isNull) {
            this.locations = new ArrayList<Pair<Reason, IRExpression>>(other.locations);
            this.isNull = true;
            this.nonNull = false;
            this.deref = false;
            this.path = other.path;
            changed = true;
        }
        if (this.nonNull && !other.nonNull) {
            this.nonNull = false;
            this.deref = false;
            changed = true;
        }

        // When both states agree and nothing changed, the paths are unioned and both objects end
        // up holding the same path object.
        if (!changed && this.deref == other.deref && this.isNull == other.isNull
                && this.nonNull == other.nonNull) {
            this.path = this.path.union(other.path);
            other.path = this.path;
        }

        return changed;
    }

    private void checkConsistency(Operation lastOperation) {
        if (this.deref && this.isNull) {
            /* A deref after a null assign is reported as a store-deref issue. */
            NullPtrAnalyzer.RuleType type;
            // A null assignment that precedes the dereference is reported as STORE_DEREF whatever
            // the last operation was.
            if (this.locations.get(0).getLeft() == Reason.ASSIGN) {
                type = NullPtrAnalyzer.RuleType.STORE_DEREF;
            } else {
                type = lastOperation.ruleType;
            }
            final VulnerabilityRule rule = visitor.getRule(type);
            // No report is made when the visitor returns no rule for the type, or when the events
            // match the offsetof pattern.
            if (rule != null && !isFromOffsetOf()) {
                NullPtrIssue issue = NullPtrIssue.create(rule, locations, path);
                // NullPtrIssue.create may return null, in which case nothing is added or logged.
                if (issue != null) {
                    this.visitor.addIssue(issue);
                    MessageManager.log("Issue created: " + this.toString());
                    MessageManager.log("Path: " + this.path.getSecondaryLocations());
                }
            }

            // The flags and locations are reset even when no issue was added, so the same null
            // value never reports twice; nonNull and path are kept.
            this.deref = false;
            this.isNull = false;
            this.locations.clear();
        }
    }


    /**
     * Equality covers only deref and isNull; nonNull, locations and path are ignored, so
     * NullnessMap's change detection sees only those two flags.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Nullness nullness = (Nullness) o;

        if (deref != nullness.deref) return false;
        if (isNull != nullness.isNull) return false;

        return true;
    }

    /*
     * Not meant to be used as a hash key.
     */
    @Override
    public int hashCode() {
        // The assertion fires only with assertions enabled; otherwise every instance hashes to 0.
        assert false;
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (this.isNull) {
            sb.append("Null, ");
        }
        if (this.nonNull) {
            sb.append("Non-null, ");
        }
        if (this.deref) {
            sb.append("Deref, ");
        }
        if (this.phiBlock != null) {
            sb.append("Phi(").append(this.phiBlock.id()).append("), ");
        }
        for (Pair<Reason,IRExpression> pair : this.locations) {
            sb.append(pair.getLeft())
                    .append("@")
                    .append(pair.getRight().getSourceInfo().getLineStart())
                    .append(", ");

        }

        sb.append("Edges: ").append(this.path.toString()).append(", ");

        // The builder always ends with ", " because the edges part is always appended, so the
        // substring removes that final separator.
        return sb.length() > 0? sb.substring(0, sb.length() - 2) : "<empty>";
    }

    /**
     * @param next
     * @return True if this Nullness came from a phi() instruction on the given block
     */
    public boolean isPhiFrom(BasicBlock next) {
        if (phiBlock != null && phiBlock == next) {
            return true;
        }
        return false;
    }

    /**
     * offsetof macros need to be treated specially
     * @return True if the null assign followed by deref is the address-of pattern of offsetof
     */
    private boolean isFromOffsetOf() {
        // Matches exactly two events, a null assignment followed by a dereference, where the
        // dereference sits under an IRDereference inside an IRFieldAccess, optionally wrapped in
        // one IRIndexedAccess, whose parent is an IROpExp using REF, i.e. taking the address of a
        // field reached through the null value.
        if (this.locations.size() != 2) return false;
        if (this.locations.get(0).getLeft() != Reason.ASSIGN) return false;
        if (this.locations.get(1).getLeft() != Reason.DEREFERENCE) return false;
        IRExpression lastDeref = locations.get(1).getRight();
        if (!(lastDeref.getParent() instanceof IRDereference)) return false;
        if (!(lastDeref.getParent().getParent() instanceof IRFieldAccess)) return false;
        IRNode outer = lastDeref.getParent().getParent().getParent();
        if (outer instanceof IRIndexedAccess) outer = outer.getParent();
        if (!(outer instanceof IROpExp)) return false;
        IROpExp opexp = (IROpExp) outer;
        if (opexp.getOperator() == IROperators.REF) return true;
        return false;
    }


}
