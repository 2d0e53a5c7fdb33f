/*
 * Wraps a taint vector as a trace source that always validates. It can record extra sources to
 * report under a given name, but equality and hashing use only the vector, so recorded inductions
 * never affect set or map membership.
 */
package cn.com.solbevel.scan.analyzer.taint;

import cn.com.solbevel.scan.analyzer.taint.vector.TaintVector;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Trace source backed by a taint vector; equality and hashing follow the vector.
 */
public class VectorTraceSource implements TraceSource {
    private final TaintVector vector;
    /**
     * Stays null until the first induction is added.
     */
    private List<Pair<String, TraceSource>> sinkInductions = null;

    public VectorTraceSource(TaintVector vector) {
        this.vector = vector;
    }

    @Override
    public boolean validate() {
        return true;
    }

    public void addSinkInduction(String reportAs, VectorTraceSource induction) {
        if (sinkInductions == null) {
            sinkInductions = new ArrayList<>(1);
        }
        sinkInductions.add(Pair.of(reportAs, induction));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means instances of a subclass never equal a plain
        // VectorTraceSource.
        if (o == null || getClass() != o.getClass()) return false;
        VectorTraceSource that = (VectorTraceSource) o;
        return vector.equals(that.vector);
    }

    @Override
    public int hashCode() {
        return vector.hashCode();
    }
}
