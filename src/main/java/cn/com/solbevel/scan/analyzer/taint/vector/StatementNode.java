/*
 * Base for taint steps tied to a single statement, adding an optional location to TaintNode and
 * using it for ordering, equality without context and hashing. Subclasses can override
 * getLocations, and both equalsNoContext and hashCodeNoContext go through it, so they stay
 * consistent with each other.
 */
package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.LocationInfo;
import cn.com.solbevel.util.Util;

import java.util.Arrays;

public abstract class StatementNode extends TaintNode {
    /**
     * May be null; the subclasses shown treat null as an unnamed value.
     */
    protected LocationInfo location;

    protected StatementNode(IRRef nstNode, FunMeta context, SourceLocation source, SourceLocation secondaryLocation, TaintFlagTransformer tx, Reason<? extends SKYRule> reason, LocationInfo defaultLocation, TypeMeta thisTypeMeta) {
        super(nstNode, context, source, secondaryLocation, tx, reason, thisTypeMeta);
        location = defaultLocation;
    }

    protected StatementNode(IRRef nstNode, FunMeta context, SourceLocation source, SourceLocation secondaryLocation, TaintFlagTransformer tx, Reason<? extends SKYRule> reason, LocationInfo defaultLocation) {
        // Shorter form that leaves the type metadata null.
        this(nstNode, context, source, secondaryLocation, tx, reason, defaultLocation, null);
    }

    public LocationInfo[] getLocations() {
        return location == null ? new LocationInfo[0] : new LocationInfo[]{location};
    }


    @Override
    public int compareTo(TaintNode o) {
        // A null argument returns -1, placing this node before null when sorted.
        if (o == null) {
            return -1;
        }
        int sc = super.compareTo(o);
        if (sc != 0) {
            return sc;
        }
        StatementNode sno = (StatementNode) o;
        // After TaintNode's order ties, nodes are ordered by action type ordinal and then by
        // location, so a READ and a READ_GLOBAL at the same place never compare equal.
        int at = this.getActionType().ordinal() - sno.getActionType().ordinal();
        if (at != 0) {
            return at;
        }
        return Util.compare(location, sno.location, 1);
    }

    @Override
    public boolean equalsNoContext(TaintNode taintNode) {
        if (!(taintNode instanceof StatementNode)) return false;
        StatementNode sn = (StatementNode) taintNode;
        if (!super.equalsNoContext(taintNode)) {
            return false;
        }
        // Compares through getLocations, not the field, so ComparisonNode's two sides take part;
        // two empty arrays count as equal.
        return Arrays.equals(getLocations(), sn.getLocations());
    }

    @Override
    public int hashCodeNoContext() {
        int result = super.hashCodeNoContext();
        // Adds the hash of the same array that equalsNoContext compares, so nodes equal without
        // context keep equal hashes.
        result += Arrays.hashCode(getLocations());
        return result;
    }
}
