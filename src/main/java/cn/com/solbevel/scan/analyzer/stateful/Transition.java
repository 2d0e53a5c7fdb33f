/*
 * Defines the base of state-machine transitions: each has a fixed source and destination state,
 * and subclasses decide through match whether an input fires it. Equality and hashing use only the
 * two states, so two transitions between the same pair are equal whatever their matching logic.
 * toString renders a debug block and tags generated transitions.
 */
package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.StatefulRule;
import cn.com.solbevel.scan.analyzer.stateful.metadata.GeneratedTransition;
import cn.com.solbevel.util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A transition of a state machine from one state to another, taken upon a matching input.
 */
public abstract class Transition {
    protected Transition(@NotNull MachineState from, @NotNull MachineState dest) {
        this.from = from;
        this.dest = dest;
    }

    /**
     * Returns null when the input does not fire this transition; otherwise it returns the
     * resulting bindings.
     */
    @Nullable public abstract BindingMap match(MachineInput stmt, BindingMap bindings);

    @Nullable public abstract SKYRule getRule();

    /**
     * The rule is taken from the machine that owns the source state.
     */
    public StatefulRule getMachineRule() { return from.getMachine().getRule(); }

    @NotNull public MachineState getFrom() { return from; }

    @NotNull public MachineState getDest() { return dest; }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("    ");
        if (this instanceof GeneratedTransition) {
            sb.append("[Generated] ");
        }
        sb.append(from.getName()).append(" -> ").append(dest.getName()).append(" {\n");
        sb.append(getAstText());
        sb.append("    }\n");
        return sb.toString();
    }

    @NotNull protected abstract String getAstText();

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Transition)) return false;
        Transition that = (Transition) o;
        return Util.eq(from, that.from) && Util.eq(dest, that.dest);
    }

    /**
     * The XOR is symmetric, so A->B and B->A share a hash while remaining unequal, and every
     * self-loop hashes to 0.
     */
    @Override public int hashCode() { return from.hashCode() ^ dest.hashCode(); }

    /**
     * Self-loops are not interesting; the states are compared by reference, not with equals.
     */
    public boolean isInterestingTransition() { return from != dest; }

    @NotNull protected final MachineState from;
    @NotNull protected final MachineState dest;
}
