/*
 * Marks a call whose argument reaches a sink. It carries the rule taken from the reason, the sink,
 * an optional condition on taint flags and a sink-specific confidence. The sink confidence scales
 * the path confidence and can replace the node confidence. checkConditional rejects flag sets that
 * fail the condition by throwing.
 */
package cn.com.solbevel.scan.analyzer.taint.model.taintpath;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.Sink;
import cn.com.solbevel.java.rules.TaintConditionEvaluator;
import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.analyzer.taint.model.ConditionalNotMetException;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.ParameterLocation;

/**
 * Represents a call whose argument reaches a sink.
 *
 */
public class SinkTPN extends InCallTPN {

    private static final long serialVersionUID = 5299462624517313923L;

    private SKYRule rule;

    private Sink sink;

    /**
     * Partially evaluated condition on taint flags; null means the sink applies with any flags.
     */
    private TaintConditionEvaluator.PartialEvaluation condition;

    private ConfidenceFactor sinkConfidence;

    SinkTPN(TPNFactory fact,CallTarget target, FunMeta context, IRFunCall callSite,
            Reason<? extends SKYRule> reason,
            ParameterLocation in, SourceLocation reportingLocation,
            TaintConditionEvaluator.PartialEvaluation condition,
            Sink sink, ConfidenceFactor sinkConfidence) {
        super(fact,target, context, callSite, reason, in, reportingLocation, true);
        // The reason must be non-null here, because its rule is read at once.
        this.rule = reason.getRule();
        this.sink = sink;
        this.condition = condition;
        this.sinkConfidence = sinkConfidence;
    }

    @Override
    public float getConfidence() {
        // Applies the sink factor once on top of the parent's node confidence: a sub-path at 0.8,
        // a parent node factor of 1.0 and a sink confidence of 0.5 give 0.4.
        return (getSubPath().getConfidence() * super.getNodeConfidence().getValue()) * sinkConfidence.getValue();
    }

    @Override
    public ConfidenceFactor getNodeConfidence() {
        // A sink confidence below 1 replaces the parent's factor; at 1 or above, the parent's
        // factor is reported.
        return sinkConfidence.getValue() < 1.f ? sinkConfidence : super.getNodeConfidence();
    }

    @Override
    public TaintConditionEvaluator.PartialEvaluation getConditional() {
        return this.condition;
    }

    @Override
    public void checkConditional(TaintFlagSet taintFlags) throws ConditionalNotMetException {
        // A null condition never throws.
        if (condition != null && !condition.evaluate(taintFlags)) {
            throw new ConditionalNotMetException();
        }
    }

    @Override
    protected TaintFlagTransformer getTaintFlagSource() {
        return NULL_TRANSFORMER;
    }

    @Override
    public boolean equals( Object o ) {
        if( this == o )
            return true;
        if( o == null || getClass() != o.getClass() )
            return false;
        if( !super.equals( o ) )
            return false;
        SinkTPN sinkTPN = (SinkTPN) o;
        // The condition is left out of equality, so sinks that differ only in their condition
        // compare equal when everything else matches.
        if( !rule.equals( sinkTPN.rule ) )
            return false;
        if( sink != null ) {
            if( !sink.equals( sinkTPN.sink ) )
                return false;
        } else if( sinkTPN.sink != null )
            return false;
        return sinkConfidence.equals( sinkTPN.sinkConfidence );
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Hashes the same fields that equals compares, using 0 for a null sink.
        result = 31 * result + rule.hashCode();
        result = 31 * result + (sink != null ? sink.hashCode() : 0);
        result = 31 * result + sinkConfidence.hashCode();
        return result;
    }


    public SKYRule getRule() {
        return rule;
    }

    public void setRule(SKYRule rule) {
        this.rule = rule;
    }

    public Sink getSink() {
        return sink;
    }

    public void setSink(Sink sink) {
        this.sink = sink;
    }


}
