package cn.com.solbevel.scan.analyzer.alias;

import cn.com.solbevel.scan.analyzer.util.Location;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import org.jetbrains.annotations.NotNull;

/**
 * Stands in when alias analysis is disabled, the function is blacklisted, or building aliases took
 * too long. Only forced-global aliases from the base class remain.
 */
public class NopAliasAnalyzer extends AliasAnalyzer {

    /**
     * Must be initialized manually in constructors of subclasses
     *
     * @param fm                  the details of the function to build aliases for
     * @param decl                the IR associated with the given function
     * @param enableForcedGlobals whether to create aliases based on forced global access paths
     */
    protected NopAliasAnalyzer(FunMeta fm, IRFunDecl decl, boolean enableForcedGlobals) {
        super(fm, decl, enableForcedGlobals);
    }

    @NotNull
    @Override
    protected String getName() { return "Nop"; }

    @SuppressWarnings("unchecked") // cannot infer type param of FHashSet.emptySet()
    @NotNull
    @Override
    protected FSet<Alias> getAliasesPreceding(IRStatement stmt, Location at) {
        // Every statement gets the same empty set, so there are no deduced aliases anywhere in the
        // function.
        return FHashSet.emptySet();
    }

    /**
     * Nothing is built, so this never throws and never polls the timeout.
     */
    @Override
    protected void buildAliases(IRFunDecl decl) {
    }
}
