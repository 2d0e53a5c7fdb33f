/*
 * Records a taint path step in which one location aliases another, held as a left/right pair where
 * only the left side is required. The pair drives every rendering: the one-location text and
 * message key when the right side is null, the two-location versions otherwise, and the same split
 * in getLocations. Ordering extends the StatementNode order by comparing left and then right.
 */
package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.java.common.PathDescirptionService;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.LocationInfo;
import cn.com.solbevel.scan.util.ResultUtils;
import cn.com.solbevel.scan.util.Twin;
import cn.com.solbevel.util.Util;

public class AliasNode extends StatementNode {

	protected Twin<LocationInfo> locations;
	public AliasNode(IRRef nstNode,
					 FunMeta context,
					 SourceLocation source,
					 SourceLocation secondaryLocation,
					 TaintFlagTransformer tx,
					 Reason<? extends SKYRule> reason,
					 Twin<LocationInfo> locations) {
		super(nstNode, context, source, secondaryLocation, tx, reason, null);
		this.locations = locations;

		// This check runs after the assignment. The left location is rendered unconditionally
		// below, so a null left is rejected at construction instead of failing later.
		if (locations.left == null) throw new NullPointerException();
	}

	@Override
	public ResultUtils.UnifiedActionType getActionType() { return ResultUtils.UnifiedActionType.ALIAS; }

	@Override
	public String renderActionString() {
		if (locations.right == null)
			return locations.left.render() + " Aliased";
		else
			return locations.left.render() + " Aliases " + locations.right.render();
	}

	@Override
	public String getPathString(boolean isSink, boolean isSource) {
		// taint_alias2 takes one location argument and taint_alias1 takes two, depending on
		// whether the right side is present.
		if (locations.right == null)
			return PathDescirptionService.getTaintMessageFormatString("taint_alias2",
					getFlagDataDescription(isSource),locations.left.render());
		else
			return PathDescirptionService.getTaintMessageFormatString("taint_alias1",
					getFlagDataDescription(isSource),locations.left.render(),locations.right.render());
	}

    @Override
    public LocationInfo[] getLocations() {
        LocationInfo[] infos;
        if (locations.right == null) {
            infos = new LocationInfo[1];
            infos[0] = locations.left;
        } else {
            infos = new LocationInfo[2];
            infos[0] = locations.left;
            infos[1] = locations.right;
        }
        return infos;
    }

    @Override
	public int compareTo(TaintNode o) {
		if (this == o) return 0;

		int cmp;
		if ((cmp = super.compareTo(o)) != 0) return cmp;

		AliasNode ano = Util.cast(o);

		// Left is compared before right, so nodes that share a left location sort next to each
		// other.
		if ((cmp = Util.compare(locations.left, ano.locations.left, 1)) != 0) return cmp;
		if ((cmp = Util.compare(locations.right, ano.locations.right, 1)) != 0) return cmp;

		return 0;
	}
}
