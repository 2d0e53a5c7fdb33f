/*
 * Statement step where a tainted value is read, either into a known location or as an unnamed
 * value. It decides between a plain read and a global read from the rule first and the location
 * second, and each text method falls back to a generic form when no location is set.
 */
package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.java.common.PathDescirptionService;
import cn.com.solbevel.java.rules.GlobalFieldRule;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.model.RuleReason;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.LocationInfo;
import cn.com.solbevel.scan.util.ResultUtils;

public class ReadNode extends StatementNode {

    public ReadNode(IRRef<? extends IRNode> nstNode, FunMeta context, SourceLocation source, SourceLocation secondaryLocation, TaintFlagTransformer tx, Reason<? extends SKYRule> reason, LocationInfo defaultLocation, TypeMeta thisTypeMeta) {
        super(nstNode, context, source, secondaryLocation, tx, reason, defaultLocation, thisTypeMeta);
    }

    public ReadNode(IRRef<? extends IRNode> nstNode, FunMeta context, SourceLocation source, SourceLocation secondaryLocation, TaintFlagTransformer tx, SKYRule rule) {
        // Rule-only form: wraps the rule with RuleReason.mk and leaves both the location and the
        // type metadata null, so the node renders as an unnamed tainted value.
        this(nstNode, context, source, secondaryLocation, tx, RuleReason.mk(rule), null, null);
    }

    @Override
    public ResultUtils.UnifiedActionType getActionType() {
        // A GlobalFieldRule makes the read global whatever the location says; otherwise a location
        // must exist and report isGlobal for READ_GLOBAL, so a null location always yields READ.
        if (getRule() instanceof GlobalFieldRule) {
            return ResultUtils.UnifiedActionType.READ_GLOBAL;
        }
        return location != null && location.isGlobal() ? ResultUtils.UnifiedActionType.READ_GLOBAL : ResultUtils.UnifiedActionType.READ;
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
        // taint_read1 receives only the flag description; taint_read2 also receives the rendered
        // location.
        return location == null ? PathDescirptionService.getTaintMessageFormatString("taint_read1", getFlagDataDescription(isSource)) : PathDescirptionService.getTaintMessageFormatString("taint_read2", getFlagDataDescription(isSource), location.render());
    }

}
