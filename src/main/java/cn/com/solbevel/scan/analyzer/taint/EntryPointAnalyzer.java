/*
 * Scans each function's IR declaration against the entry-point structural rules of the current
 * rule set, and records one structural-match entry point for each parameter declaration that a
 * rule's matcher returns. The results live in one static concurrent map shared by all instances
 * and threads. getEntryPoints reads that map, writeState and readState serialize it, and
 * expireVisitData drops it. A function with no matches has no key in the map, and readers get an
 * empty list for it.
 */
package cn.com.solbevel.scan.analyzer.taint;

import cn.com.solbevel.java.progress.ProgressUtil;
import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.structural.EntrypointStructuralRule;
import cn.com.solbevel.java.taint.EntrypointStructuralMatch;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.SingleVisitAnalyzer;
import cn.com.solbevel.scan.analyzer.taint.model.TaintModel;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.serialization.ProgramModelInputStream;
import cn.com.solbevel.scan.util.serialization.ProgramModelOutputStream;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeList;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

public class EntryPointAnalyzer extends SingleVisitAnalyzer {

    public EntryPointAnalyzer(ProgressUtil.Proportion proportion, @NotNull FSet<FunMeta> universe) {
        super(proportion, universe);
    }

    /**
     * Returns an empty list rather than null for functions that never matched; the shared map must
     * still be present, either because expireVisitData has not run or because readState has since
     * restored it.
     */
    public static @NotNull FList<TaintModel.StructuralMatchEntryPoint> getEntryPoints(FunMeta fm) {
        FList<TaintModel.StructuralMatchEntryPoint> result = entries.get(fm);
        return (result != null) ? result : FTreeList.emptyList();
    }

    @Override
    public @NotNull String getName() {
        return "EntryPointAnalyzer";
    }

    @Override
    public @NotNull String getDirective() {
        return "dataflow";
    }

    @Override
    protected @NotNull String getPoolSize() {
        return "EntryPointAnalyzer";
    }

    @Override
    public void expireProgramModelData() {}

    /**
     * Sets the shared map to null, so analyze and getEntryPoints need readState to install a map
     * again before they are used.
     */
    public static void expireVisitData() {
        entries = null;
    }

    @Override
    protected void threadExceptionHandler(Throwable e, FunMeta meta) {
        MessageManager.error(1005, e, meta.getCanonicalName());
    }

    @Override
    protected void analyze(@NotNull final FunMeta fm, @NotNull final IRFunDecl decl) {
        final RuleSet ruleSet = Rules.getRuleSet();
        final List<EntrypointStructuralRule> entrypointStructuralRules
                = ruleSet.getEntrypointStructuralRules();
        for (final EntrypointStructuralRule esr : entrypointStructuralRules) {
            // Failures are caught per rule: an OutOfMemoryError is reported to the back end and
            // any other Throwable is dropped, so one failing rule does not stop the remaining
            // rules for this function.
            try {
                final EntrypointStructuralMatch matcher = esr.getEntrypointStructuralMatch();
                if (matcher == null) continue;
                final List<IRVarDecl> matcheses = matcher.matchFunDecl(decl);
                for (final IRVarDecl dd : matcheses) {
                    final ParameterLocation ploc =
                            new ParameterLocation(Parameter.forParameterDecl(dd), AccessPath.IDENTITY);
                    final TaintModel.StructuralMatchEntryPoint ept =
                            TaintModel.makeStructuralMatchEntryPoint(esr, ploc, null);
                    // merge stores a one-element list for the first match and concatenates onto
                    // the existing list for later ones, so a function with two matched parameters,
                    // or one parameter matched by two rules, ends up with two entries.
                    entries.merge(fm, new FTreeList<>(new TaintModel.StructuralMatchEntryPoint[]{ept}), FList::concat);
                }
            } catch (final OutOfMemoryError oom) {
                BackEnd.getInstance().gotOutOfMemoryError(oom);
            } catch (final Throwable e) {
                // ignore
            }
        }
    }

    public static void writeState(final ProgramModelOutputStream pmos) throws IOException {
        pmos.writeObject(entries);
    }

    @SuppressWarnings("unchecked")
    public static void readState(final ProgramModelInputStream pmis)
            throws IOException, ClassNotFoundException {
        entries = (ConcurrentMap<FunMeta, FList<TaintModel.StructuralMatchEntryPoint>>) pmis.readObject();
    }

    /**
     * Static, so every analyzer instance and worker thread writes to the same map; the concurrent
     * map lets parallel analyze calls merge into it at the same time.
     */
    private static ConcurrentMap<FunMeta, FList<TaintModel.StructuralMatchEntryPoint>> entries
            = new ConcurrentHashMap<>();

}
