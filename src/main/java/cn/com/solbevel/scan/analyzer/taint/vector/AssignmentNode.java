/*
 * Describes a taint path step where a tainted value is assigned, optionally to a known variable
 * location. It classifies the step as a global or ordinary assignment and renders it both as
 * console text and through path message keys. It also builds the Vulnerability hash key from the
 * assigned reference, falling back to the statement node. Because setAssigned can change the
 * reference, the key reflects its value at the time hashKey is called.
 */
package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.java.common.PathDescirptionService;
import cn.com.solbevel.java.rules.GlobalFieldRule;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.model.RuleReason;
import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.LocationInfo;
import cn.com.solbevel.scan.util.ResultUtils;

public class AssignmentNode extends StatementNode {

    /**
     * Reference to the assigned target. It may be null, in which case hashKey uses the statement
     * node instead.
     */
    private IRRef assigned;

    public AssignmentNode(IRRef nstNode,
                          IRRef assigned,
                          LocationInfo variable,
                          TypeMeta thisTypeMeta,
                          FunMeta context,
                          SourceLocation source,
                          SourceLocation secondaryLocation,
                          TaintFlagTransformer tx,
                          Reason<? extends SKYRule> reason) {
        super(nstNode, context, source, secondaryLocation, tx, reason, variable, thisTypeMeta);
        this.assigned = assigned;
    }

    public AssignmentNode(IRRef nstNode,
                          IRRef assigned,
                          LocationInfo variable,
                          TypeMeta thisTypeMeta,
                          FunMeta context,
                          SourceLocation source,
                          SourceLocation secondaryLocation,
                          TaintFlagTransformer tx,
                          SKYRule rule) {
        // Wraps a single rule as a RuleReason and delegates to the main constructor.
        this(nstNode, assigned, variable, thisTypeMeta, context, source, secondaryLocation, tx, RuleReason.mk(rule));
    }


    @Override
    public ResultUtils.UnifiedActionType getActionType() {
        // A GlobalFieldRule makes the step global even when the location is null or not global;
        // otherwise a null location yields plain ASSIGN.
        if (getRule() instanceof GlobalFieldRule)
            return ResultUtils.UnifiedActionType.ASSIGN_GLOBAL;
        return location != null && location.isGlobal() ? ResultUtils.UnifiedActionType.ASSIGN_GLOBAL : ResultUtils.UnifiedActionType.ASSIGN;
    }

    @Override
    public String renderActionString() {
        return location == null ? "Tainted value is assigned" :
                String.format("Tainted value is assigned to variable %s", location.render());
    }

    @Override
    public String getPathString(boolean isSink, boolean isSource) {
        // taint_assign1 takes only the flag description; taint_assign2 also takes the rendered
        // variable.
        return location == null ? PathDescirptionService.getTaintMessageFormatString("taint_assign1",
                getFlagDataDescription(isSource))
                :PathDescirptionService.getTaintMessageFormatString("taint_assign2",
                getFlagDataDescription(isSource),location.render());
    }

    @Override
    public Vulnerability.HashObj hashKey() {
        IRRef ref = assigned != null ? assigned : getNstNode();
        // The function slot is left null here, whereas CallNode passes the callee.
        return new Vulnerability.HashObj(ref, null, getRule());
    }

    @Override
    public String renderTypeString() {
        return location == null ? "" : location.render();
    }

    public IRRef getAssigned() {
        return assigned;
    }

    /**
     * Changing the target after construction changes what hashKey returns.
     */
    public void setAssigned(IRRef assigned) {
        this.assigned = assigned;
    }
}
