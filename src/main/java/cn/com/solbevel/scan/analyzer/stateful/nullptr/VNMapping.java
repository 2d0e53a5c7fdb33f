/*
 * Stores one Nullness per value number in a growable list, with null meaning the number has no
 * state yet. get beyond the end returns null and set pads the list with nulls up to the index.
 * copy deep-copies each state, and merge joins another mapping into this one index by index,
 * reporting whether anything changed.
 */
package cn.com.solbevel.scan.analyzer.stateful.nullptr;

import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;

import java.util.ArrayList;
import java.util.Iterator;

public class VNMapping implements Iterable<Nullness> {

    private ArrayList<Nullness> values = new ArrayList<Nullness>();

    /**
     * Example: with three entries, get(5) returns null instead of throwing.
     */
    public Nullness get(int valueNumber) {
        return valueNumber < this.values.size()? this.values.get(valueNumber) : null;
    }

    /**
     * Returns the previous state. Example: with two entries, set(4, s) appends nulls at 2, 3 and
     * 4, stores s at 4 and returns null.
     */
    public Nullness set(int valueNumber, Nullness value) {
        if (valueNumber >= this.values.size()) {
            this.values.ensureCapacity(valueNumber + 1);
            while (this.values.size() < valueNumber + 1) {
                this.values.add(null);
            }
        }

        return this.values.set(valueNumber, value);
    }

    @Override
    public Iterator<Nullness> iterator() {
        return this.values.iterator();
    }

    public VNMapping copy() {
        VNMapping copy = new VNMapping();
        copy.values = new ArrayList<Nullness>(this.values.size());
        for (Nullness nullness : this.values) {
            copy.values.add(nullness != null? nullness.copy() : null);
        }
        return copy;
    }

    public boolean merge(VNMapping with, BasicBlock next) {
        boolean delta = false;
        for (int i = 0; i < with.values.size(); i++) {
            Nullness fromNew = with.values.get(i);
            if (fromNew == null) continue;
            // Phi results of the target block are built by NullnessMap.mergeForPhi and are not
            // merged here.
            if (fromNew.isPhiFrom(next)) continue; // phi results are merged separately
            
            Nullness local = get(i);
            if (local == null) {
                set(i, fromNew);
                delta = true;
            } else {
                delta |= local.merge(fromNew);
            }
        }
        return delta;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.values.size(); i++) {
            Nullness nullness = this.values.get(i);
            if (nullness != null) {
                sb.append("\n    ");
                sb.append(i).append("->").append(nullness);
            }
        }
        return sb.toString();
    }

}
