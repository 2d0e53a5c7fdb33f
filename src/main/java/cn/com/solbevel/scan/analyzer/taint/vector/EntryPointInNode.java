/*
 * Marks an InNode whose taint enters a call at an entry point; it adds no state and forwards every
 * constructor argument unchanged to InNode, differing from it only in the action type it reports.
 */
package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.CallGraphEdge;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.ResultUtils;

public class EntryPointInNode extends InNode {

    public EntryPointInNode(IRRef nstNode, FunMeta call, CallGraphEdge callGraphEdge, String callName, FunMeta context, Reason<? extends SKYRule> reason, ParameterLocation in, SourceLocation source, SourceLocation secondaryLocation, TaintFlagTransformer tx, TypeMeta thisTypeMeta, String inDescription) {
        super(nstNode, call, callGraphEdge, callName, context, reason, in, source, secondaryLocation, tx, thisTypeMeta, inDescription);
    }

    /**
     * Returning IN_CALL_ENTRYPOINT instead of InNode's IN_CALL lets code that branches on the
     * action type tell this step apart from a plain incoming call.
     */
    @Override
    public ResultUtils.UnifiedActionType getActionType() {
        return ResultUtils.UnifiedActionType.IN_CALL_ENTRYPOINT;
    }
}
