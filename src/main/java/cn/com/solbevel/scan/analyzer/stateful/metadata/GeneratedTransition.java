/*
 * Models a state-machine transition that the analysis generated from a function summary rather
 * than declared by a rule, labelled with a rule node that decides whether a machine input matches.
 * Matching is delegated to the label, and getRule always yields null because no declared rule
 * backs the transition. The history kept for reporting, called the subtrace, can be replaced or
 * picked by concurrent analyzer threads, so one static lock shared by every instance guards all
 * its reads and writes. Equality, hashing and ordering combine the inherited source/destination
 * data with the label, so sets and sorted collections treat two transitions with equal endpoints
 * and labels as one.
 */
package cn.com.solbevel.scan.analyzer.stateful.metadata;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.scan.analyzer.stateful.BindingMap;
import cn.com.solbevel.scan.analyzer.stateful.MachineInput;
import cn.com.solbevel.scan.analyzer.stateful.MachineState;
import cn.com.solbevel.scan.analyzer.stateful.Transition;
import cn.com.solbevel.scan.analyzer.stateful.ast.GeneratableRuleNode;
import cn.com.solbevel.scan.analyzer.stateful.report.ComputationHistory;
import cn.com.solbevel.scan.analyzer.stateful.report.StorableHistory;
import cn.com.solbevel.scan.analyzer.vuln.StatefulVulnerability;
import cn.com.solbevel.scan.util.collections.ThreadSafe;
import cn.com.solbevel.util.Util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GeneratedTransition extends Transition implements Comparable<GeneratedTransition>,StatefulSummary {
	@Override
	public String getCreateRuleID() {
		return from.getMachine().getRule().getRuleID();
	}

	public GeneratedTransition(MachineState from, MachineState dest, GeneratableRuleNode label, ComputationHistory ch) {
        super(from, dest);
        this.label = label;
        this.subtrace = new StorableHistory(ch);
        // Computed once and cached, so whatever super.hashCode() depends on must not change after
        // construction or equal transitions could hash apart.
        this.hashcode = "generated".hashCode() ^ label.hashCode() ^ super.hashCode();
    }

    @Override
    public @Nullable BindingMap match(MachineInput input, BindingMap bm) {
        return label.matchRule(input, bm, this);
    }

    @Override
    public @Nullable SKYRule getRule() {
        return null;
    }

    @ThreadSafe
    public void pickSubtrace(@NotNull StorableHistory sh) {
        // The lock is static, so writers of different transitions also serialize; this keeps the
        // read-pick-write below atomic against concurrent picks on the same transition.
        SUBTRACE_GLOBAL_LOCK.lock();
        try {
            // Keeps whichever history StatefulVulnerability.pick returns when offered the current
            // subtrace and the new one.
            this.subtrace = StatefulVulnerability.pick(this.subtrace, sh);
        } finally {
            SUBTRACE_GLOBAL_LOCK.unlock();
        }
    }

    @ThreadSafe
    public void setSubtrace(StorableHistory sh) {
        SUBTRACE_GLOBAL_LOCK.lock();
        try {
            this.subtrace = sh;
        } finally {
            SUBTRACE_GLOBAL_LOCK.unlock();
        }
    }

    @ThreadSafe
    public StorableHistory getSubtrace() {
        // Reads take the same lock so a thread sees the subtrace most recently stored by another
        // thread.
        SUBTRACE_GLOBAL_LOCK.lock();

        try {
            return this.subtrace;
        } finally {
            SUBTRACE_GLOBAL_LOCK.unlock();
        }
    }

    @Override
    protected @NotNull String getAstText() {
        // Indented by eight spaces and ended with a newline so it lines up as one line of the
        // machine's rule text.
        return "        " + label.toRuleText() + "\n";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof GeneratedTransition)) {
            return false;
        } else if (!super.equals(o)) {
            return false;
        } else {
            GeneratedTransition other = (GeneratedTransition)o;
            // Label equality is checked only after the inherited check passes, matching the hash
            // that mixes both.
            return Util.eq(this.label, other.label);
        }
    }

    @Override
    public int hashCode() {
        return this.hashcode;
    }

    @Override
    public int compareTo(@NotNull GeneratedTransition other) {
        // Orders by source state name, then destination state name, then label, giving a
        // deterministic order over transitions.
        int cmp = Util.compare(this.from.getName(), other.from.getName(), 1);
        if (cmp != 0) {
            return cmp;
        } else {
            cmp = Util.compare(this.dest.getName(), other.dest.getName(), 1);
            return cmp != 0 ? cmp : Util.compare(this.label, other.label, 1);
        }
    }

    private static final Lock SUBTRACE_GLOBAL_LOCK = new ReentrantLock();
    private final GeneratableRuleNode label;
    private final int hashcode;
    private StorableHistory subtrace;
}
