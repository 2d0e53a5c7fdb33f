/*
 * Pairs a taint node with a list of extra inductions, each a text paired with a trace source, and
 * gives the pair value semantics for use in sets and maps: equal nodes plus equal (or both null)
 * induction lists make equal objects.
 */
package cn.com.solbevel.scan.analyzer.taint;

import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Represents a node in a taint trace, with associated local inductions.
 */
class AnnotatedTaintNode {

    private final TaintNode node;
    private final List<Pair<String, TraceSource>> extraInductions;

    AnnotatedTaintNode(TaintNode node, List<Pair<String, TraceSource>> extraInductions) {
        this.node = node;
        this.extraInductions = extraInductions;
    }

    TaintNode getNode() {
        return node;
    }

    List<Pair<String, TraceSource>> getInductions() {
        return extraInductions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AnnotatedTaintNode that = (AnnotatedTaintNode) o;

        // The node is dereferenced without a null check here and in hashCode, so it must be
        // non-null; the induction list may be null.
        if (!node.equals(that.node)) return false;
        if (extraInductions != null
                ? !extraInductions.equals(that.extraInductions)
                : that.extraInductions != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = node.hashCode();
        result = 31 * result + (extraInductions != null ? extraInductions.hashCode() : 0);
        return result;
    }

}
