/*
 * Statement step where a tainted value goes through an operation, holding the operand reference
 * besides the inherited location. When that location is null, each text method falls back to a
 * generic form, so an unnamed value still gets a description.
 */
package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.java.common.PathDescirptionService;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.LocationInfo;
import cn.com.solbevel.scan.util.ResultUtils;

public class OperationNode extends StatementNode {

    /**
     * IR reference of the operand; the methods in this class only store and return it, and none of
     * them read it for rendering or comparison.
     */
    private IRRef<? extends IRNode> operand;

    public IRRef<? extends IRNode> getOperand() {
        return operand;
    }

    public OperationNode(IRRef<? extends IRNode> nstNode, IRRef<? extends IRNode> operand, LocationInfo variable, TypeMeta thisTypeMeta, FunMeta context, SourceLocation source, SourceLocation secondaryLocation, TaintFlagTransformer tx, Reason<? extends SKYRule> reason) {
        // variable becomes the inherited location that every rendering method below reads.
        super(nstNode, context, source, secondaryLocation, tx, reason, variable, thisTypeMeta);
        this.operand = operand;
    }

    @Override
    public ResultUtils.UnifiedActionType getActionType() {
        return ResultUtils.UnifiedActionType.OPERATION;
    }

    @Override
    public String renderActionString() {
        return location == null ? "Tainted value" : String.format("Tainted variable %s", location.render());
    }

    @Override
    public String renderTypeString() {
        return location == null ? "" : location.render();
    }

    @Override
    public String getPathString(boolean isSink, boolean isSource) {
        // Uses taint_operation1 with only the flag description when no location is known,
        // otherwise taint_operation2 with the rendered location as well.
        return location == null? PathDescirptionService.getTaintMessageFormatString("taint_operation1", getFlagDataDescription(isSource)) : PathDescirptionService.getTaintMessageFormatString("taint_operation2", getFlagDataDescription(isSource), location.render());
    }

}
