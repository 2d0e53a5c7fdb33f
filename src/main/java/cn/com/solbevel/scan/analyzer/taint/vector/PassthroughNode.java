/*
 * Call step where taint both enters and leaves a call, so, unlike InNode and OutNode, it passes
 * both the input and output locations with their descriptions to CallNode and reports IN_OUT_CALL.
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

public class PassthroughNode extends CallNode {

    public PassthroughNode(IRRef nstNode, FunMeta call, CallGraphEdge callGraphEdge, String callName, FunMeta context, Reason<? extends SKYRule> reason, ParameterLocation in, ParameterLocation out, SourceLocation source, SourceLocation secondaryLocation, TaintFlagTransformer tx, TypeMeta thisTypeMeta, String inDescription, String outDescription) {
        // CallNode takes in and then out after callName; swapping them would flip which side is
        // described as the input.
        super(nstNode, context, source, reason, call, callGraphEdge, callName, in, out, secondaryLocation, tx, thisTypeMeta, inDescription, outDescription);
    }

    @Override
    public ResultUtils.UnifiedActionType getActionType() {
        return ResultUtils.UnifiedActionType.IN_OUT_CALL;
    }
}
