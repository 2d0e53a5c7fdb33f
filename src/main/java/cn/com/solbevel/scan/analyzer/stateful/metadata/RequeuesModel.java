/*
 * Collects, for each function, the rule IDs that explain why it must be analyzed again and the
 * functions to be requeued on its behalf. Both maps are concurrent, and every add runs inside
 * compute, so creating a key's set and adding to it happen atomically for that key. Callers fill
 * the maps through the add methods and later drain one function's entry with the take methods,
 * which remove it.
 */
package cn.com.solbevel.scan.analyzer.stateful.metadata;

import cn.com.solbevel.scan.metadata.FunMeta;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RequeuesModel {


    private Map<FunMeta,Set<String>> queueReasons = Maps.newConcurrentMap();

    private Map<FunMeta,Set<FunMeta>> metaRequeues = Maps.newConcurrentMap();

    private void addToQueue(String ruleID, FunMeta meta,String addType) {
        // compute creates the set on first use; linked sets keep the order reasons arrive in and
        // ignore repeats.
        queueReasons.compute(meta, (k, oldValue) -> {
            Set<String> set = oldValue;
            if (set == null) {
                set = new LinkedHashSet<String>();
            }
            set.add(ruleID);
            return set;
        });
    }

    public void addRequeueReason(FunMeta meta, String ruleID) {
        addToQueue(ruleID, meta, "call target");
    }

    public void addRequeueReason(Set<FunMeta> metas, String ruleID) {
        metas.forEach(fm -> {
            addToQueue(ruleID, fm, "caller");
        });
    }

    public Set<String> takeReasons(FunMeta meta) {
        // Removes and returns the reasons, or null when none were recorded.
        return queueReasons.remove(meta);
    }


    public void addRequeue(FunMeta meta, FunMeta requeueMeta) {
        metaRequeues.compute(meta, (k, oldValue) -> {
            Set<FunMeta> set = oldValue;
            if (set == null) {
                set = new LinkedHashSet<>();
            }
            set.add(requeueMeta);
            return set;
        });
    }

    public void addRequeue(FunMeta meta, Set<FunMeta> requeueMetas) {
        metaRequeues.compute(meta, (k, oldValue) -> {
            Set<FunMeta> set = oldValue;
            if (set == null) {
                set = new LinkedHashSet<>();
            }
            // Merges the whole set in one compute call, so the key is updated atomically.
            set.addAll(requeueMetas);
            return set;
        });
    }


    public Set<FunMeta> takeRequeues(FunMeta meta) {
        Set<FunMeta> requeues = metaRequeues.remove(meta);
        if (requeues == null) {
            // Absence is reported as an empty set, so callers can iterate without a null check.
            return Collections.emptySet();
        }
        return requeues;
    }
}
