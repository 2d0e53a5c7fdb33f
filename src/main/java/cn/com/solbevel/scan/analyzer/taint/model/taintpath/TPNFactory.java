/*
 * Builds taint path nodes of many kinds, passing itself into most constructors and sending each
 * new node through getCanonical before returning it. The overloads mainly fill in what the caller
 * leaves out, such as a null reason, ConfidenceFactor.UNITY, no-op or null flag transformations,
 * and a visibility flag. getCanonicalSourceInfo applies the same pattern to source locations. When
 * a canonicalizer field is null, the object passed in comes back unchanged; otherwise whatever
 * that canonicalizer's get returns is handed back.
 */
package cn.com.solbevel.scan.analyzer.taint.model.taintpath;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.Sink;
import cn.com.solbevel.java.rules.TaintConditionEvaluator;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPath;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPathNode;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.LocationInfo;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.Canonicalizer;
import cn.com.solbevel.scan.util.Twin;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class TPNFactory {

    /**
     * Initialised to null, so getCanonical returns each new node exactly as built.
     */
    private final Canonicalizer<TaintPathNode> canonical = null;

    /**
     * Initialised to null, so getCanonicalSourceInfo returns its argument unchanged.
     */
    private final Canonicalizer<SourceLocation> sourceLocation = null;

    public AliasTPN mkAlias(FunMeta context,
                            IRAssignmentStmt n, Twin<LocationInfo> locations) {
        // Builds the alias from an assignment statement and the pair of locations it relates.
        return getCanonical( new AliasTPN( this, context, n, locations ) );
    }

    public AliasTPN mkAlias(FunMeta context, SourceLocation where,
                            LocationInfo from, LocationInfo to) {
        // Takes the two locations and the source position directly, instead of from an assignment
        // statement.
        return getCanonical( new AliasTPN( this, context, where, from, to ) );
    }

    public AliasTPN mkAliasByRule(FunMeta context, SourceLocation where,
                                  LocationInfo from, LocationInfo to, Reason<? extends SKYRule> reason, ConfidenceFactor conf) {
        // Declared to return AliasTPN but builds the AliasByRuleTPN subtype, which also carries
        // the rule reason and a confidence factor.
        return getCanonical( new AliasByRuleTPN( this, context, where, from, to, reason, conf ) );
    }

    public AliasTPN mkAliasByDeduction(FunMeta context, SourceLocation where,
                                       LocationInfo from, LocationInfo to, TaintPath evidence) {
        // Also builds a subtype, recording the taint path given as evidence for the alias.
        return getCanonical( new AliasByDeductionTPN( this, context, where, from, to, evidence ) );
    }

    public AssignmentTPN mkAssignment(FunMeta context,
                                      IRNode n, @Nullable LocationInfo var, IRLocation loc, ConfidenceFactor confidenceFactor) {
        // Uses the short AssignmentTPN constructor with a null reason and the caller's confidence.
        return getCanonical( new AssignmentTPN( this, null, context, n, var, loc, confidenceFactor ) );
    }

    public AssignmentTPN mkAssignment(FunMeta context,
                                      IRNode n, @Nullable LocationInfo var, IRLocation loc) {
        // Same as the overload above, with ConfidenceFactor.UNITY as the confidence.
        return getCanonical( new AssignmentTPN( this, null, context, n, var, loc, ConfidenceFactor.UNITY ) );
    }

    public AssignmentTPN mkAssignment(FunMeta context, Reason<? extends SKYRule> reason,
                                      IRStatement enclosingStatement, @Nullable LocationInfo var, IRLocation loc,ConfidenceFactor confidenceFactor) {
        // Statement-based form with a reason; flags are null and visibility is true.
        return getCanonical( new AssignmentTPN( this, reason, context,
                enclosingStatement, var, loc, null, true,confidenceFactor ) );
    }

    public OperationTPN mkOperation( FunMeta context,
                                     Reason<? extends SKYRule> reason, IROpExp exp, @Nullable LocationInfo var,
                                     IRExpression operand, ConfidenceFactor confidenceFactor ) {
        // Records the operand that carries taint into the operation; as in the reasoned
        // assignment, flags are null and visibility is true.
        return getCanonical( new OperationTPN( this, reason, context,
                exp, var, operand, null, true,confidenceFactor ) );
    }


    public AssignmentTPN mkAssignment(FunMeta context,
                                      IRStatement enclosingStatement, @Nullable LocationInfo var,
                                      IRLocation loc, TaintFlagTransformation flags, boolean visible) {
        // The caller picks flags and visibility; the reason is null and the confidence is UNITY.
        return getCanonical( new AssignmentTPN( this, null, context,
                enclosingStatement, var, loc, flags, visible,ConfidenceFactor.UNITY ) );
    }

    public AssignmentTPN mkAssignment(FunMeta context, Reason<? extends SKYRule> reason,
                                      IRStatement enclosingStatement, @Nullable LocationInfo var,
                                      IRLocation loc, TaintFlagTransformation flags, boolean visible) {
        // As above, but with a reason.
        return getCanonical( new AssignmentTPN( this, reason, context,
                enclosingStatement, var, loc, flags, visible,ConfidenceFactor.UNITY ) );
    }

    public ComparisonTPN mkComparison(FunMeta context, IROpExp predicate,
                                      Twin<LocationInfo> vars) {
        // Uses the ComparisonTPN constructor that takes no flags or confidence.
        return getCanonical( new ComparisonTPN( this, context, predicate, vars ) );
    }

    public ComparisonTPN mkComparison(FunMeta context, IROpExp predicate,
                                      Twin<LocationInfo> vars, TaintFlagTransformation flags, ConfidenceFactor confidence) {
        return getCanonical( new ComparisonTPN( this, context, predicate, vars, flags, confidence ) );
    }

    public EntryPointTPN mkEntryPoint(Reason<? extends SKYRule> reason, FunMeta
            function, SourceLocation sourceLocation, IRFunDecl funDecl, ParameterLocation in, TaintFlagTransformation flags) {
        return getCanonical( new EntryPointTPN( this, reason, function, sourceLocation, funDecl, in, flags ) );
    }

    public EntryPointTPN mkInputPoint(Reason<? extends SKYRule> reason, FunMeta function, SourceLocation sourceLocation,
                                      IRFunDecl funDecl, ParameterLocation in, TaintFlagTransformation flags) {
        // Differs from mkEntryPoint only in the extra true passed to the EntryPointTPN
        // constructor.
        return getCanonical( new EntryPointTPN( this, reason, function, sourceLocation, funDecl, in, flags, true ) );
    }

    public ReadTPN mkRead(Reason<? extends SKYRule> reason, FunMeta context, IRLocation location) {
        // Defaults the flag transformation to TaintFlagTransformation.NOOP_SEQUENCE.
        return getCanonical( new ReadTPN( this, reason, context, location, TaintFlagTransformation.NOOP_SEQUENCE ) );
    }

    public ReturnTPN mkReturn(FunMeta context, IRReturnStmt returnStmt, @Nullable LocationInfo var, IRLocation loc) {
        // The ReturnTPN gets a null reason through its shorter constructor.
        return getCanonical( new ReturnTPN( this, context, returnStmt, var, loc ) );
    }

    public ReturnTPN mkReturn(FunMeta context, IRReturnStmt returnStmt, LocationInfo var,
                              IRLocation loc, Reason<? extends SKYRule> reason) {
        return getCanonical( new ReturnTPN( this, context, returnStmt, var, loc, reason ) );
    }

    public InCallTPN mkInCall(CallTarget target, FunMeta context, IRFunCall callSite, Reason<? extends SKYRule> reason,
                              ParameterLocation in, SourceLocation reportingLocation) {
        // Passes false as the last argument, whereas SinkTPN passes true for the same InCallTPN
        // constructor argument.
        return getCanonical( new InCallTPN( this, target, context, callSite, reason, in, reportingLocation, false ) );
    }

    public OutCallTPN mkOutCall(CallTarget target, FunMeta context, IRFunCall callSite,
                                Reason<? extends SKYRule> reason,
                                ParameterLocation out, SourceLocation reportingLocation) {
        // No flag transformation (null) and visibility true.
        return getCanonical( new OutCallTPN( this, target, context, callSite, reason, out, reportingLocation, null, true ) );
    }

    /**
     * makes a visible out call tpn with the given flag transformation.
     */
    public OutCallTPN mkOutCall(CallTarget callTarget, FunMeta context, IRFunCall call, Reason<? extends SKYRule> reason,
                                ParameterLocation out, SourceLocation sourceInfo, TaintFlagTransformation flags) {
        return getCanonical( new OutCallTPN( this, callTarget, context, call, reason, out, sourceInfo, flags, true ) );
    }

    /**
     * makes an out call tpn with the given default visibility.
     */
    public OutCallTPN mkOutCall(CallTarget callTarget, FunMeta context, IRFunCall call, Reason<? extends SKYRule> reason,
                                ParameterLocation out, SourceLocation sourceInfo, TaintFlagTransformation flags, boolean defaultVisibility) {
        // Leaves visibility to the caller, unlike the two overloads above, which pass true.
        return getCanonical( new OutCallTPN( this, callTarget, context, call, reason, out, sourceInfo, flags, defaultVisibility ) );
    }
    public InOutCallTPN mkInOutCall(CallTarget target, FunMeta context,
                                    IRFunCall callSite, Reason<? extends SKYRule> reason,
                                    ParameterLocation in, ParameterLocation out,
                                    SourceLocation reportingLocation, TaintPath subPath, boolean isAliasing) {
        // Null flags, with visibility left to the InOutCallTPN constructor that lacks that
        // argument.
        return getCanonical( new InOutCallTPN( this, target, context, callSite, reason, in, out, reportingLocation, subPath,
                isAliasing, null ) );
    }

    public InOutCallTPN mkInOutCall(CallTarget target, FunMeta context,
                                    IRFunCall callSite, Reason<? extends SKYRule> reason,
                                    ParameterLocation in, ParameterLocation out,
                                    SourceLocation reportingLocation, TaintPath subPath, boolean isAliasing, boolean defaultVisibility) {
        // Adds caller-chosen visibility, still with null flags.
        return getCanonical( new InOutCallTPN( this, target, context, callSite, reason, in, out, reportingLocation, subPath,
                isAliasing, null, defaultVisibility ) );
    }

    public InOutCallTPN mkInOutCall(CallTarget target, FunMeta context,
                                    IRFunCall callSite, Reason<? extends SKYRule> reason,
                                    ParameterLocation in, ParameterLocation out,
                                    SourceLocation reportingLocation, TaintPath subPath, boolean isAliasing,
                                    TaintFlagTransformation flags, boolean defaultVisibility) {
        return getCanonical( new InOutCallTPN( this, target, context, callSite, reason, in, out, reportingLocation, subPath,
                isAliasing, flags, defaultVisibility ) );
    }

    public MapCallTPN mkMapCall(CallTarget target, FunMeta context,
                                IRFunCall callSite, Reason<? extends SKYRule> reason,
                                ParameterLocation in, ParameterLocation out,
                                SourceLocation reportingLocation, TaintPath subPath, ConstantValue key) {
        // Like an in-out call, but also records the constant key.
        return getCanonical( new MapCallTPN( this, target, context, callSite, reason, in, out, reportingLocation,
                subPath, key ) );
    }


    public SinkTPN mkSink(CallTarget target, FunMeta context, IRFunCall callSite, Reason<? extends SKYRule> reason,
                          ParameterLocation in, SourceLocation reportingLocation, TaintConditionEvaluator.PartialEvaluation condition, Sink sink,
                          ConfidenceFactor sinkConfidence) {
        // The reason must be non-null, since SinkTPN reads its rule in the constructor.
        return getCanonical( new SinkTPN( this, target, context, callSite, reason, in, reportingLocation, condition, sink, sinkConfidence ) );
    }

    public ReadTPN mkRead(Reason<? extends SKYRule> reason, FunMeta context, IRLocation iRLocation,
                          TaintFlagTransformation flags) {
        // The caller supplies the flag transformation instead of the no-op default.
        return getCanonical( new ReadTPN( this, reason, context, iRLocation, flags ) );
    }

    public ReadTPN mkNonLocationRead(Reason<? extends SKYRule> reason, FunMeta context, IRExpression expr,
                                     TaintFlagTransformation flags) {
        // Accepts any expression; unless it is an IRLocation, the resulting ReadTPN has no
        // variable info and prints as "Read null".
        return getCanonical( new ReadTPN( this, reason, context, expr, flags ) );
    }

    public FlagTxTPN mkFlagTx(FunMeta context, SourceLocation sourceLocation, TaintFlagTransformation flags) {
        // FlagTxTPN is the one node built here without a reference to this factory.
        return getCanonical( new FlagTxTPN( context, sourceLocation, flags ) );
    }

    public TxCallTPN mkTxCall( CallTarget target,
                               FunMeta context,
                               IRFunCall callsite,
                               ParameterLocation cleansed,
                               TaintFlagTransformation tx,
                               List<Reason<? extends SKYRule>> reasons ) {
        // Transformation call on the parameter location given as cleansed, along with the
        // transformation and the reasons behind it.
        return getCanonical( new TxCallTPN( this, target, context, callsite, cleansed, tx, reasons ) );
    }

    public TxLocTPN mkTxLoc( FunMeta context, IRLocation expr, TaintFlagTransformation tx, List<Reason<? extends SKYRule>> reasons ) {
        // Same as mkTxCall, but for a location instead of a call parameter.
        return getCanonical( new TxLocTPN( this, context, expr, tx, reasons ) );
    }

    /**
     * Covers the unchecked conversion of the canonicalizer's result to T.
     */
    @SuppressWarnings("unchecked")
    private <T extends TaintPathNode> T getCanonical(T t) {
        // After erasure the cast is checked at the call site, so a canonicalizer must return an
        // object of the argument's class; otherwise the caller gets a ClassCastException.
        return canonical == null ? t : canonical.get( t );
    }

    public SourceLocation getCanonicalSourceInfo(SourceLocation si) {
        // With a null sourceLocation canonicalizer, si is returned as is.
        return sourceLocation == null ? si : sourceLocation.get( si );
    }

}
