/*
 * Wraps one float multiplier, with shared constants for common finding steps, and orders factors
 * by that number so they can be sorted or compared. The value is final, so instances never change.
 */
package cn.com.solbevel.scan.analyzer.vuln;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A factor from 0 to 1 by which a step of a finding lowers its confidence. UNITY leaves the
 * confidence unchanged.
 */
public class ConfidenceFactor implements Serializable, Comparable<ConfidenceFactor> {
    public static final ConfidenceFactor UNITY = new ConfidenceFactor(1.0f);
    /** A map read or write whose key is not a known constant. */
    public static final ConfidenceFactor DATAFLOW_MAP_KEY_UNRESOLVED = new ConfidenceFactor(0.5f);
    /** A call through a function pointer whose targets were resolved. */
    public static final ConfidenceFactor FUNPTR_CALL_RESOLVED = new ConfidenceFactor(0.9f);
    /** A call through a function pointer guessed from every function with a matching signature. */
    public static final ConfidenceFactor FUNPTR_CALL_UNRESOLVED = new ConfidenceFactor(0.25f);

    private final float value;

    /**
     * Stores the value as given with no range check, so callers must keep it within 0 to 1.
     */
    public ConfidenceFactor(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    @Override
    public int compareTo(@NotNull ConfidenceFactor o) {
        // Orders by numeric value, so FUNPTR_CALL_UNRESOLVED (0.25) sorts before
        // DATAFLOW_MAP_KEY_UNRESOLVED (0.5), which sorts before UNITY (1.0).
        return Float.compare(value, o.value);
    }
}
