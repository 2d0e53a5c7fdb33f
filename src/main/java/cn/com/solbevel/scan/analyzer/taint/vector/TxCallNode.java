package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.util.Util;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Class for method summary nodes. This captures an external method call
 * that causes a taint change to its parameters.
 */
public class TxCallNode extends TxNode {
    private String callname;
    private ParameterLocation param;

    /**
     * Constructor for {@code TxCallNode}.
     * @param nstNode Statement node representing the callsite.
     * @param context Context where the callnode takes place.
     * @param source Source information about the callnode.
     * @param callname Name of method called.
     * @param changedParam Object whose taint is changed.
     * @param tx Transformation describing the change.
     * @param reasons List of reasons (e.g. rules) that propagate taint. Must be distinct.
     * @param thisTypeMeta The 'this' object potentially applicable to this source location.
     */
    public TxCallNode(IRRef nstNode, FunMeta context, SourceLocation source, String callname,
                      ParameterLocation changedParam, TaintFlagTransformer tx, List<Reason<? extends SKYRule>> reasons,
                      TypeMeta thisTypeMeta) {
        super(nstNode, context, source, tx, reasons, thisTypeMeta);
        this.callname = callname;
        this.param = changedParam;
    }

    public String renderActionString() {
        StringBuilder sb = new StringBuilder();
        Language lang = getContext().getSourceLanguage();
        // The parameter is rendered in the source language of the context method.
        sb.append("Taint change on ").append(callname).append('(').append(param.render(lang)).append(')');
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Adds callname and param on top of the inherited hash, matching the extra checks in
        // equals.
        int hc = super.hashCode();
        hc = hc * 7 + callname.hashCode();
        hc = hc * 11 + param.hashCode();
        return hc;
    }

    @Override
    public boolean equals(@NotNull Object o) {
        if (this == o) return true;
        if (!(o instanceof TxCallNode)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        TxCallNode other = (TxCallNode) o;
        if (!Util.eq(callname, other.callname)) return false;
        if (!Util.eq(param, other.param)) return false;
        return true;
    }

    public int compareTo(TaintNode o) {
        if (this == o) return 0;
        int cmp;
        // Inherited ordering decides first; callname and param only break its ties.
        if ((cmp = super.compareTo(o)) != 0) {
            return cmp;
        }
        // Reached only when super.compareTo returns 0. The cast relies on that meaning o is also a
        // TxCallNode; otherwise it throws ClassCastException.
        TxCallNode tcno = (TxCallNode) o;
        if ((cmp = Util.compare(callname, tcno.callname, 1)) != 0) return cmp;
        if ((cmp = Util.compare(param, tcno.param, 1)) != 0) return cmp;
        return 0;
    }
}
