/*
 * Call step where taint leaves a call through a parameter location; it mirrors InNode by filling
 * only CallNode's output location and output description.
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

public class OutNode extends CallNode {

    public OutNode(IRRef nstNode, FunMeta call, CallGraphEdge callGraphEdge, String callName, FunMeta context, Reason<? extends SKYRule> reason, ParameterLocation out, SourceLocation source, SourceLocation secondaryLocation, TaintFlagTransformer tx, TypeMeta thisTypeMeta, String outDescription) {
        // null takes the input location and input description slots, so this node never carries an
        // incoming side.
        super(nstNode, context, source, reason, call, callGraphEdge, callName, null, out, secondaryLocation, tx, thisTypeMeta, null, outDescription);
    }

    @Override
    public ResultUtils.UnifiedActionType getActionType() {
        return ResultUtils.UnifiedActionType.OUT_CALL;
    }

}
