/*
 * Statement step where a tainted value is returned from the function; the location names the
 * returned variable and may be null, in which case each text method describes an unnamed returned
 * value.
 */
package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.java.common.PathDescirptionService;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.LocationInfo;
import cn.com.solbevel.scan.util.ResultUtils;

public class ReturnNode extends StatementNode {

    public ReturnNode(IRRef nstNode, LocationInfo location, FunMeta context, SourceLocation source, SourceLocation secondaryLocation, TaintFlagTransformer tx, Reason<? extends SKYRule> reason, TypeMeta thisTypeMeta) {
        // location is passed on as StatementNode's default location, which the inherited
        // getLocations then returns as a single entry.
        super(nstNode, context, source, secondaryLocation, tx, reason, location, thisTypeMeta);
    }

    @Override
    public ResultUtils.UnifiedActionType getActionType() {
        return ResultUtils.UnifiedActionType.RETURN;
    }

    @Override
    public String renderActionString() {
        return location == null ? "Tainted value is returned" : String.format("Tainted variable %s is returned", location.render());
    }

    @Override
    public String renderTypeString() {
        // Unlike ReadNode and OperationNode, the type string is never empty: a null location still
        // gives Return, and a location rendered as x gives Return x.
        return location == null ? "Return" : new StringBuilder("Return ").append(location.render()).toString();
    }

    @Override
    public String getPathString(boolean isSink, boolean isSource) {
        // taint_return1 is used without a location, taint_return2 with the rendered location as an
        // extra argument.
        return location == null ? PathDescirptionService.getTaintMessageFormatString("taint_return1", getFlagDataDescription(isSource)) : PathDescirptionService.getTaintMessageFormatString("taint_return2", getFlagDataDescription(isSource), location.render());
    }
}
