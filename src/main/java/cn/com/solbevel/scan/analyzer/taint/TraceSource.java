package cn.com.solbevel.scan.analyzer.taint;

/**
 * Top-level interface for identifying taint sources.
 */
public interface TraceSource {
    /**
     * Implementations redefine equals and hashCode, since trace sources are compared by value.
     */
    boolean validate();

    @Override
    boolean equals(Object o);
    @Override
    int hashCode();
}
