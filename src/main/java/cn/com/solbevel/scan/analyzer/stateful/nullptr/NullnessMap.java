/*
 * Holds the nullness facts for one function at one point of the block walk, keyed by value numbers
 * from a shared ValueNumberSource and stored in a VNMapping. Each register method looks up, or
 * lazily creates, the Nullness for an expression's value number and forwards the event;
 * expressions without a number are ignored. beginBlock must run when a block is entered, because
 * it sets the current block used for phi arguments and new paths, and resets the phis merged so
 * far. mergeState builds the successor's phi definitions first and then merges the remaining
 * entries, returning whether anything changed.
 */
package cn.com.solbevel.scan.analyzer.stateful.nullptr;

import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.preproc.SSAPhi;
import cn.com.solbevel.scan.analyzer.preproc.SSAVar;
import cn.com.solbevel.scan.analyzer.stateful.BasicBlockVisitor;
import cn.com.solbevel.scan.ir.nodes.IRExpression;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class NullnessMap implements BasicBlockVisitor.State, Serializable {

    private final static boolean EAT_DISK = false;

    private final NullPtrVisitor visitor;
    private final ValueNumberSource keyFactory;

    /**
     * Block being visited; mergeForPhi uses it to select phi arguments from the matching
     * predecessor, and new states start their path here.
     */
    private BasicBlock currentBlock;

    private VNMapping nullnesses = new VNMapping();
    /**
     * Starts as the immutable empty set and is replaced by a HashSet before the first add; it is
     * neither serialized nor copied by copyState.
     */
    private transient Set<SSAVar> mergedPhis = Collections.emptySet();

    public NullnessMap(NullPtrVisitor visitor, ValueNumberSource keyFactory) {
        this.visitor = visitor;
        this.keyFactory = keyFactory;
    }

    @Override
    public boolean mergeState(BasicBlockVisitor.State other, BasicBlock next) {
        NullnessMap with = (NullnessMap) other;
        boolean delta = false;

        // Both maps must share one numbering, otherwise equal indices would name different values.
        assert this.keyFactory == with.keyFactory;

        // Merge the phi definitions of the next block first
        if (next != null) { 
            for (SSAPhi phi : next.getPhiList()) {
                delta |= mergeForPhi(phi, with);
            }
        }

        // VNMapping.merge skips states flagged as phi results of next, so the phi definitions just
        // built are not overwritten by a plain index merge.
        delta |= this.nullnesses.merge(with.nullnesses, next);

        return delta;
    }

    /**
     * Builds the state of the phi's definition by merging the argument states that each side's
     * current block supplies, then stores it under the definition's value number. Returns true
     * when the stored state differs by equals from the previous one, or none existed.
     */
    private boolean mergeForPhi(SSAPhi phi, NullnessMap with) {
        final SSAVar def = phi.getDef();

        Integer defValueNumber = getValueNumber(def);
        if (defValueNumber == null) return false;

        // When both sides come from the same block there is no second predecessor to combine.
        if (this.currentBlock == with.currentBlock) {
            return false;
        }

        boolean delta = false;

        // Populate a list of each Nullness entry to be merged
        Set<Integer> thisValsToMerge = new HashSet<Integer>();
        Set<Integer> withValsToMerge = new HashSet<Integer>();

        for (SSAVar var : phi.getVars()) {
            // Once this definition has been merged in the block, this side supplies the
            // definition's existing state rather than its arguments, so repeated merges
            // accumulate; the set keeps that number only once.
            if (this.mergedPhis.contains(def)) {
                // If it's already been merged, then the definition is already there
                Integer argIndex = getValueNumber(def);
                if (argIndex != null) {
                    thisValsToMerge.add(argIndex);
                }
            } else if (this.currentBlock == null) {
                // No current block: nothing to take from this side
            } else if (phi.isArgFromPred(var, this.currentBlock)) {
                Integer argIndex = getValueNumber(var);
                if (argIndex != null) {
                    thisValsToMerge.add(argIndex);
                }
            } else {
                // The argument comes from a different predecessor
            }

            if (with.currentBlock == null) {
                // No current block on the incoming side: nothing to merge
            } else if (phi.isArgFromPred(var, with.currentBlock)) {
                Integer argIndex = with.getValueNumber(var);
                if (argIndex == null) continue;
                withValsToMerge.add(argIndex);
            }
        }

        // Merge them together, but put them into defValNum
        if (this.mergedPhis.isEmpty()) {
            this.mergedPhis = new HashSet<SSAVar>();
        }

        this.mergedPhis.add(def);

        // The result starts with every flag false and merge can only set isNull, so a phi result
        // is never marked non-null; its path stays at the phi block unless a null input replaces
        // it or equal inputs are unioned.
        Nullness result = new Nullness(this.visitor, phi.getBasicBlock(), true);
        for (Integer val : thisValsToMerge) {
            Nullness state = this.nullnesses.get(val);
            if (state != null) {
                result.merge(state);
            }
        }

        for (Integer val : withValsToMerge) {
            Nullness state = with.nullnesses.get(val);
            if (state != null) {
                result.merge(state);
            }
        }

        Nullness oldState = this.nullnesses.set(defValueNumber, result);
        if (oldState == null || !oldState.equals(result)) {
            delta = true;
        }

        return delta;
    }

    @Override
    public NullnessMap copyState() {
        NullnessMap copy = new NullnessMap(this.visitor, this.keyFactory);
        copy.currentBlock = this.currentBlock;
        copy.nullnesses = this.nullnesses.copy();
        return copy;
    }


    /**
     * Must be called on entering each block, before mergeState or any register call relies on the
     * current block.
     */
    public void beginBlock(BasicBlock bb) {
        this.currentBlock = bb;
        this.mergedPhis = Collections.emptySet();
    }


    public void registerDeref(IRExpression expr) {
        Nullness varstate = getNullness(expr);
        if (varstate != null) {
            varstate.registerDeref(expr);
        }
    }

    public void registerNullAssign(IRExpression expr) {
        Nullness varstate = getNullness(expr);
        if (varstate != null) {
            varstate.registerNull(expr);
        }
    }

    public void registerNullCompare(IRExpression expr, boolean isNullOnBranch, boolean fromMacro) {
        Nullness varstate = getNullness(expr);
        if (varstate != null) {
            varstate.registerCompare(expr, isNullOnBranch, fromMacro);
        }
    }

    private Integer getValueNumber(IRExpression expr) {
        return this.keyFactory.getValueNumber(expr);
    }

    private Integer getValueNumber(SSAVar def) {
        return this.keyFactory.getValueNumber(def);
    }

    /**
     * Returns null for expressions without a value number; otherwise creates the entry on first
     * use with a path starting at the current block.
     */
    private Nullness getNullness(IRExpression expr) {
        Integer value = getValueNumber(expr);
        if (value == null) return null;

        Nullness state = this.nullnesses.get(value);
        if (state == null) {
            state = new Nullness(this.visitor, this.currentBlock, false);
            this.nullnesses.set(value, state);
        }
        return state;
    }

    @Override
    public String toString() {
        return this.nullnesses.toString();
    }

    /**
     * Extends the path of every tracked state by the edge from one block to another.
     */
    public void registerSingleEdge(BasicBlock from, BasicBlock to) {
        for (Nullness nullness : this.nullnesses) {
            if (nullness != null) {
                nullness.registerEdge(from, to);
            }
        }
    }

    public boolean isTrackedObject(IRExpression rhs) {
        if (getValueNumber(rhs) != null) return true;
        return false;
    }

}
