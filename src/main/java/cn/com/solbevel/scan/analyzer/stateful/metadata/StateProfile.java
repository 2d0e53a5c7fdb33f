/*
 * Keeps, for one function, the entry states recorded per rule ID, in insertion order. Adds are
 * copy-on-write inside compute: a fresh set replaces the stored one, so a set handed out earlier
 * never changes afterwards. The boolean result tells the caller whether the state was new.
 */
package cn.com.solbevel.scan.analyzer.stateful.metadata;

import cn.com.solbevel.java.rules.StatefulRule;
import cn.com.solbevel.scan.metadata.FunMeta;

import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.mutable.MutableBoolean;

public class StateProfile {

    private FunMeta ownerMeta;
    private ConcurrentMap<String, LinkedHashSet<IncomingState>> stateSignatures = new ConcurrentHashMap<>();

    public StateProfile(FunMeta meta) {
        this.ownerMeta = meta;
    }

    public LinkedHashSet<IncomingState> getIncomingState(StatefulRule rule) {
        // Returns null when no entry state has been recorded for the rule.
        return this.stateSignatures.get(rule.getRuleID());
    }

    public ConcurrentMap<String, LinkedHashSet<IncomingState>> getStateSignatures() {
        return stateSignatures;
    }

    public boolean addIncomingState(StatefulRule rule, IncomingState ss) {
        // Only states for the owning function object may be added; this is checked only when
        // assertions are enabled.
        assert ss.getFunMeta() == ownerMeta;
        MutableBoolean mutableBoolean = new MutableBoolean(true);
        stateSignatures.compute(rule.getRuleID(), (k, oldValue) -> {
            LinkedHashSet<IncomingState> linkedHashSet = null;
            if (oldValue == null) {
                linkedHashSet = new LinkedHashSet<>();
            } else {
                // An equal state already present leaves the map as it is and makes the method
                // return false.
                if (oldValue.contains(ss)) {
                    mutableBoolean.setFalse();
                    return oldValue;
                }
                // Copies before adding, so readers that hold the previous set never see it change.
                linkedHashSet = new LinkedHashSet<>(oldValue);
            }

            linkedHashSet.add(ss);
            return linkedHashSet;
        });

        return mutableBoolean.getValue();
    }

    @Override
    public String toString() {
        return this.stateSignatures.toString();
    }

}
