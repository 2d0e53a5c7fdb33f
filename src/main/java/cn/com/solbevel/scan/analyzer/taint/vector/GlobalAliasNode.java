/*
 * Alias step in which a value is made global; it reuses AliasNode's state and changes only the
 * action type and the short description.
 */
package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.LocationInfo;
import cn.com.solbevel.scan.util.ResultUtils;
import cn.com.solbevel.scan.util.Twin;

public class GlobalAliasNode extends AliasNode {

    public GlobalAliasNode(IRRef nstNode, FunMeta context, SourceLocation source, SourceLocation secondaryLocation, TaintFlagTransformer tx, Reason<? extends SKYRule> reason, Twin<LocationInfo> locations) {
        super(nstNode, context, source, secondaryLocation, tx, reason, locations);
    }

    @Override
    public ResultUtils.UnifiedActionType getActionType() {
        return ResultUtils.UnifiedActionType.ASSIGN_GLOBAL;
    }

    @Override
    public String renderActionString() {
        // Reads only the left location and does not check it for null, so it expects a left side
        // to be set; a left rendering of x gives x promoted to global.
        return new StringBuilder(String.valueOf(locations.left.render())).append(" promoted to global").toString();
    }
}
