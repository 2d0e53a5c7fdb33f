/*
 * Holds the set of reason strings attached to a function that is queued for analysis, with a
 * merger that combines two such attributes.
 */
package cn.com.solbevel.scan.analyzer.stateful.metadata;

import cn.com.solbevel.scan.analyzer.metadata.ValueMerger;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Attribute holding the reasons a function is queued for analysis.
 */
public class QueueReasonsAttr implements Serializable {

    public static class Merger implements ValueMerger<QueueReasonsAttr> {

        @Override
        public QueueReasonsAttr merge(QueueReasonsAttr oldValue, QueueReasonsAttr newValue) {
            // Builds a fresh attribute holding the union, so neither input set is changed.
            final QueueReasonsAttr merged = new QueueReasonsAttr();
            merged.reasons.addAll(oldValue.reasons);
            merged.reasons.addAll(newValue.reasons);
            return merged;
        }

    }
    public QueueReasonsAttr(HashSet<String> reasons) {
        // The given set is stored as is, not copied, so later changes by the caller show through.
        this.reasons = reasons;
    }

    public QueueReasonsAttr() {
        this(new HashSet<String>());
    }

    public final Set<String> reasons;

    @Override
    public String toString() {
        return reasons.toString();
    }

}
