/*
 * Records a taint step where tainted data takes part in a comparison, keeping the two compared
 * locations and the operator between them. getPathString, renderActionString and getLocations each
 * branch on which of the two sides is null, so a one-sided comparison is described by the side
 * that is present. It passes a null default location to StatementNode, so the inherited location
 * stays null and the sides live only in locations.
 */
package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.java.common.PathDescirptionService;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.LocationInfo;
import cn.com.solbevel.scan.util.ResultUtils;
import cn.com.solbevel.scan.util.Twin;
import cn.com.solbevel.util.Util;

public class ComparisonNode extends StatementNode {

    /**
     * Left and right operands of the comparison; either side may be null, and each branching
     * method below handles all four null combinations.
     */
    private Twin<LocationInfo> locations;
    private IROperators operator;

    public ComparisonNode(IRRef nstNode, FunMeta context, SourceLocation source, SourceLocation secondaryLocation, TaintFlagTransformer tx, Reason<? extends SKYRule> reason, Twin<LocationInfo> locations, IROperators operator) {
        super(nstNode, context, source, secondaryLocation, tx, reason, null);
        this.locations = locations;
        this.operator = operator;
    }

    @Override
    public ResultUtils.UnifiedActionType getActionType() {
        return ResultUtils.UnifiedActionType.COMPARE;
    }

    @Override
    public String getPathString(boolean isSink, boolean isSource) {
        // Picks the message key by how many sides are known: taint_compare1 with none,
        // taint_compare2 with one, taint_compare3 with both, which also gets the operator. For
        // example, a null left and a known right pass only the rendered right location to
        // taint_compare2.
        if (locations.left == null) {
            if (locations.right == null) {
                return PathDescirptionService.getTaintMessageFormatString("taint_compare1", getFlagDataDescription(isSource));
            } else {
                return PathDescirptionService.getTaintMessageFormatString("taint_compare2", getFlagDataDescription(isSource), locations.right.render());
            }
        } else {
            if (locations.right == null) {
                return PathDescirptionService.getTaintMessageFormatString("taint_compare2", getFlagDataDescription(isSource), locations.left.render());
            } else {
                return PathDescirptionService.getTaintMessageFormatString("taint_compare3", getFlagDataDescription(isSource), locations.left.render(), operator, locations.right.render());
            }
        }
    }

    @Override
    public String renderActionString() {
        if (locations.left == null) {
            if (locations.right == null) {
                return "Compare";
            } else {
                return new StringBuilder("Compare ").append(locations.right.render()).toString();
            }
        } else {
            if (locations.right == null) {
                return new StringBuilder("Compare ").append(locations.left.render()).toString();
            } else {
                // With both sides present, the result is the left rendering, the operator's string
                // form and the right rendering, joined by single spaces.
                return new StringBuilder(String.valueOf(locations.left.render())).append(" ").append(operator).append(" ").append(locations.right.render()).toString();
            }
        }
    }

    /**
     * Returns zero, one or two entries, left before right, skipping null sides; StatementNode's
     * equalsNoContext and hashCodeNoContext call this, so both sides take part in equality.
     */
    @Override
    public LocationInfo[] getLocations() {
        LocationInfo[] array;
        if (locations.left == null) {
            if (locations.right == null) {
                array = new LocationInfo[0];
            } else {
                array = new LocationInfo[]{locations.right};
            }
        } else {
            if (locations.right == null) {
                array = new LocationInfo[]{locations.left};
            } else {
                array = new LocationInfo[2];
                array[0] = locations.left;
                array[1] = locations.right;
            }
        }
        return array;
    }

    @Override
    public int compareTo(TaintNode o) {
        if (this == o) {
            return 0;
        }
        int cmp = super.compareTo(o);
        if (cmp != 0) {
            return cmp;
        }
        // The cast expects that a zero from StatementNode.compareTo means o is also a
        // ComparisonNode, which there requires an equal action type.
        ComparisonNode cno = (ComparisonNode) o;
        // A null pair sorts after a non-null one.
        if (this.locations == null && cno.locations == null) {
            return 0;
        }
        if (this.locations == null) {
            return 1;
        }
        if (cno.locations == null) {
            return -1;
        }
        // Ties are then broken by left, then right, and finally by the operator's enum ordinal.
        cmp = Util.compare(this.locations.left, cno.locations.left, 1);
        if (cmp != 0) {
            return cmp;
        }
        cmp = Util.compare(this.locations.right, cno.locations.right, 1);
        if (cmp != 0) {
            return cmp;
        }
        cmp = this.operator.ordinal() - cno.operator.ordinal();
        if (cmp != 0) {
            return cmp;
        }
        return 0;
    }
}
