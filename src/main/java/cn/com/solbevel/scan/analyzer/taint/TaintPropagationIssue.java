/*
 * Reports a taint vulnerability found by the dataflow analyzer: a rule plus a taint vector that
 * runs from a source node through paths of intermediate nodes to a sink. Most location, context,
 * hash and call answers come from the sink. The instance id is a digest of a string built from the
 * rule and key details of the sink and source, and it is created in the constructor. Extra source
 * and sink inductions can be attached afterwards and filtered by validating their trace sources.
 */
package cn.com.solbevel.scan.analyzer.taint;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.VulnerabilityRule;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.vector.CallNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintVector;
import cn.com.solbevel.scan.analyzer.vuln.ExternalEntry;
import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TaintPropagationIssue extends Vulnerability implements TaintIssue {

    protected VulnerabilityRule rule;
    protected TaintVector dataflow;
    protected float severity;

    /**
     * Not set by the constructor; it stays null until setAccessPath is called and serves as the
     * last tie-breaker in compareTo.
     */
    private AccessPath accessPath;

    /**
     * Both induction lists are created on the first add, so they are null for an issue with no
     * inductions.
     */
    private List<Pair<String, TraceSource>> extraSourceInductions = null;
    private List<Pair<String, TraceSource>> extraSinkInductions = null;

    public TaintPropagationIssue(final VulnerabilityRule rule,
                                 final TaintVector dataflow) {
        this.rule = rule;
        this.dataflow = dataflow;

        // Severity is read from the rule once here, and getSeverity returns this copy.
        this.severity = rule.getSeverity();

        // Must run last: the id string reads rule and dataflow, which are assigned just above.
        createInstanceId();
    }

    @Override
    public @NotNull String getAnalyzerName() {
        return "dataflow";
    }

    /**
     * The hash object depends only on the sink node, not on the source or paths.
     */
    @Override
    public Vulnerability.HashObj getHashObj() {
        return dataflow.getSink().hashKey();
    }

    @Override
    public SourceLocation getPrimarySourceLocation() {
        return dataflow.getSink().getSourceInfo();
    }

    @Override
    public Symbol getContextSymbol() {
        return dataflow.getSink().getContext();
    }

    @Override
    public SourceLocation getFirstTraceNodeLocation() {
        return dataflow.getSource().getSourceInfo();
    }

    @Override
    public SourceLocation getLastTraceNodeLocation() {
        return getPrimarySourceLocation();
    }

    @Override
    public Symbol getPrimaryCall() {
        final TaintNode sinkNode = dataflow.getSink();
        if (sinkNode instanceof CallNode) {
            return ((CallNode) sinkNode).getFunction();
        } else return null;
    }

    @Override
    public int compareTo(final @NotNull Vulnerability o) {
        // Ties left by the superclass are broken by rule ID, then dataflow, then access path; the
        // cast assumes that a tie from super.compareTo only happens with another
        // TaintPropagationIssue, otherwise it throws ClassCastException.
        int cmp = super.compareTo(o);
        if (cmp != 0) return cmp;

        final TaintPropagationIssue tpi = (TaintPropagationIssue) o;

        cmp = Util.compare(rule.getRuleID(), tpi.rule.getRuleID(), 1);
        if (cmp != 0) return cmp;

        cmp = Util.compare(dataflow, tpi.dataflow, 1);
        if (cmp != 0) return cmp;

        cmp = Util.compare(accessPath, tpi.accessPath, 1);
        if (cmp != 0) return cmp;

        return 0;
    }

    @Override
    public TaintVector getDataflow() {
        return dataflow;
    }

    @Override
    public void collectSourceLocations(Collection<SourceLocation> destination) {
        // Adds locations in trace order: source, then every node of every path, then sink.
        dataflow.getSource().collectSourceLocations(destination);
        for (final TaintVector.Path path : dataflow) {
            for (final TaintNode node : path) {
                node.collectSourceLocations(destination);
            }
        }
        dataflow.getSink().collectSourceLocations(destination);
    }

    public AccessPath getAccessPath() {
        return accessPath;
    }

    public void setAccessPath(AccessPath accessPath) {
        this.accessPath = accessPath;
    }

    @Override
    public float getConfidence() {
        // Scales the internal confidence linearly to 1 plus four times its value; for example 0.5
        // gives 1 + 4 × 0.5 = 3.0, and 0 gives 1.0.
        return 1.0f + (4.0f * getConfidenceInternal());
    }

    /**
     * Subclasses can override this to change the value that getConfidence scales.
     */
    protected float getConfidenceInternal() {
        return dataflow.getConfidence();
    }

    @Override
    public boolean hasMinVirtualCallConfidence() {
        return true;
    }

    @Override
    public float getMinVirtualCallConfidence() {
        return dataflow.getMinVirtualCallConfidence();
    }

    protected void createInstanceId() {
        Vulnerability.digest(this, createInstanceIdString(rule, dataflow));
    }

    /**
     * Appends, with no separators, the rule ID and then, for the sink, its context's canonical
     * name, its IR node's IID string and, for call nodes, the called function's canonical name and
     * rendered in and out parameter locations. The same details follow for the source, preceded by
     * the source rule's ID. Null parts are left out, except the contexts, which must be non-null.
     */
    protected static String createInstanceIdString(SKYRule rule, TaintVector dataflow) {
        final StringBuilder buf = new StringBuilder();
        buf.append(rule.getRuleID());

        final TaintNode sink = dataflow.getSink();
        final TaintNode source = dataflow.getSource();

        buf.append(sink.getContext().getCanonicalName());

        if (sink.getNstNode() != null) buf.append(sink.getNstNode().getIIDString());

        if (sink instanceof CallNode) {
            final CallNode callNode = (CallNode) sink;
            final FunMeta function = callNode.getFunction();
            if (function != null) buf.append(function.getCanonicalName());

            // Parameter locations are rendered in the source language of the call node's context.
            final Language language = callNode.getContext().getSourceLanguage();
            final ParameterLocation nodeIn = callNode.getIn();
            if (nodeIn != null) buf.append(nodeIn.render(language));

            final ParameterLocation nodeOut = callNode.getOut();
            if (nodeOut != null) buf.append(nodeOut.render(language));
        }

        final SKYRule sourceRule = source.getRule();
        if (sourceRule != null) buf.append(sourceRule.getRuleID());

        buf.append(source.getContext().getCanonicalName());

        if (source.getNstNode() != null) buf.append(source.getNstNode().getIIDString());

        if (source instanceof CallNode) {
            final CallNode callNode = (CallNode) source;
            final FunMeta function = callNode.getFunction();
            if (function != null) buf.append(function.getCanonicalName());

            final Language language = callNode.getContext().getSourceLanguage();
            final ParameterLocation nodeIn = callNode.getIn();
            if (nodeIn != null) buf.append(nodeIn.render(language));
            final ParameterLocation nodeOut = callNode.getOut();
            if (nodeOut != null) buf.append(nodeOut.render(language));
        }

        return buf.toString();
    }

    @Override
    public VulnerabilityRule getRule() {
        return rule;
    }

    @Override
    public float getSeverity() {
        return severity;
    }

    @Override
    public Collection<ExternalEntry> getExternalEntries() {
        // The linked set drops duplicates while keeping first-seen order: source, sink, path
        // nodes, then the superclass's entries.
        final Set<ExternalEntry> result = new LinkedHashSet<>();

        result.addAll(dataflow.getSource().getExternalEntries());
        result.addAll(dataflow.getSink().getExternalEntries());
        for (final TaintVector.Path path : dataflow) {
            for (final TaintNode node : path) {
                result.addAll(node.getExternalEntries());
            }
        }

        result.addAll(super.getExternalEntries());

        return result;
    }

    public void addSinkInduction(final @Nullable String text,
                                 final @Nullable TraceSource trace) {
        // The list starts with room for one pair, and both the text and the trace may be null.
        if (extraSinkInductions == null) {
            extraSinkInductions = new ArrayList<>(1);
        }

        extraSinkInductions.add(Pair.of(text, trace));
    }

    public void addSourceInduction(final String text, final TraceSource trace) {
        if (extraSourceInductions == null) {
            extraSourceInductions = new ArrayList<>(1);
        }

        extraSourceInductions.add(Pair.of(text, trace));
    }

    private void filterExtraInductions() {
        filterInductions(extraSourceInductions);
        filterInductions(extraSinkInductions);
    }

    /**
     * Removes, in place, every pair whose trace source fails validate; a null list is left as it
     * is.
     */
    private static void filterInductions(final List<Pair<String, TraceSource>> inductions) {
        if (inductions == null) return;

        for (final Iterator<Pair<String, TraceSource>> iterator = inductions.iterator();
             iterator.hasNext(); ) {
            final Pair<String, TraceSource> induction = iterator.next();
            if (!induction.getRight().validate()) {
                iterator.remove();
            }
        }
    }
}
