/*
 * Builds a call rule bound to one resolved function, named by that function's canonical name. The
 * boolean passed to the superclass is true only when the function is not static and the first
 * argument is not a trailing ellipsis. Function matching, equality and ordering all compare the
 * function metadata itself, not the name.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.scan.metadata.BuiltinFunMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.UnknownFunMeta;
import cn.com.solbevel.util.Util;

import java.util.Arrays;

/**
 * Partial implementation class used to generate a specific rule
 */
public class RuleAutoGen extends RuleCall {
    public RuleAutoGen(FunMeta meta, RuleNormalNode[] args) {
        super(meta.getCanonicalName(), args, !meta.isStatic() && !startsWithEllipsis(args), null);
        this.meta = meta;

        // Unknown and builtin function metadata are rejected when assertions are enabled.
        assert !(meta instanceof UnknownFunMeta);
        assert !(meta instanceof BuiltinFunMeta);
    }

    private static boolean startsWithEllipsis(RuleNormalNode[] args) {
        // An empty argument array does not count as starting with an ellipsis.
        if (args.length > 0 && args[0] instanceof RuleTrailingEllipsis)
            return true;
        else
            return false;
    }

    protected boolean ruleCompare(GeneratableRuleNode o) {
        // Two rules are equal only when their function metadata is equal, their argument counts
        // are the same, and each pair of arguments at the same position is equal.
        final RuleAutoGen other = (RuleAutoGen)o;
        if (!meta.equals(other.meta)) return false;
        if (args.length != other.args.length) return false;
        for (int i = 0; i < args.length; i++)
            if (!args[i].equals(other.args[i]))
                return false;
        return true;
    }

    protected boolean matchesFunction(FunMeta fm) {
        return meta.equals(fm);
    }

    public int compareTo(RuleNode o) {
        // Orders by class name, then by function metadata, and finally by the two argument lists
        // through Util.compare.
        int classComp = getClass().getName().compareTo(o.getClass().getName());
        if (classComp != 0) return classComp;
        final RuleAutoGen other=(RuleAutoGen) o;
        int fmComp = meta.compareTo(other.meta);
        if (fmComp != 0) return fmComp;
        return Util.compare(Arrays.asList(args), Arrays.asList(other.args), 1, true);
    }

    private FunMeta meta;
}
