/*
 * Call step where taint enters a call through a parameter location; both constructors feed
 * CallNode an input location and description and null for the output pair. EntryPointInNode and
 * ParameterInNode extend it only to report a narrower action type.
 */
package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.model.RuleReason;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.CallGraphEdge;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.ResultUtils;

public class InNode extends CallNode {

    public InNode(IRRef nstNode, FunMeta call, CallGraphEdge callGraphEdge, String callName, FunMeta context, Reason<? extends SKYRule> reason, ParameterLocation in, SourceLocation source, SourceLocation secondaryLocation, TaintFlagTransformer tx, TypeMeta thisTypeMeta, String inDescription) {
        // The argument order differs from this constructor's own: in goes into the input slot, and
        // null fills both the output location and the output description.
        super(nstNode, context, source, reason, call, callGraphEdge, callName, in, null, secondaryLocation, tx, thisTypeMeta, inDescription, null);
    }

    public InNode(IRRef nstNode, FunMeta call, CallGraphEdge callGraphEdge, String callName, FunMeta context, SKYRule rule, ParameterLocation in, SourceLocation source, SourceLocation secondaryLocation, TaintFlagTransformer tx, TypeMeta thisTypeMeta, String inDescription) {
        // Convenience form that wraps a bare rule with RuleReason.mk and delegates to the
        // constructor above.
        this(nstNode, call, callGraphEdge, callName, context, RuleReason.mk(rule), in, source, secondaryLocation, tx, thisTypeMeta, inDescription);
    }

    @Override
    public ResultUtils.UnifiedActionType getActionType() {
        return ResultUtils.UnifiedActionType.IN_CALL;
    }

}
