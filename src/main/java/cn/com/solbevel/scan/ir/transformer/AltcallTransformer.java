/*
 * Reports whether any call site in a function can resolve to an AlternativeCallTarget. It collects
 * the function's calls with a CallsiteCollector, asks the backend's CallGraphBuilder for each
 * call's targets, and returns true as soon as one alternative target has been seen among them.
 */
package cn.com.solbevel.scan.ir.transformer;

import cn.com.solbevel.scan.analyzer.callgraph.AlternativeCallTarget;
import cn.com.solbevel.scan.analyzer.callgraph.CallGraphBuilder;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.util.CallsiteCollector;

import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AltcallTransformer implements IRTransformer {

    /**
     * A single collector is reused for every function this transformer handles.
     */
    private final CallsiteCollector csc;

    public AltcallTransformer() {
        this.csc = new CallsiteCollector();
    }

    @Override
    public boolean willVisit(IRFunDecl decl) {
        // Every function is accepted, with no language or body check.
        return true;
    }

    @Override
    public boolean transformFunction(IRFunDecl decl) {
        // Insertion-ordered set, so calls are queried in the order they were collected and a call
        // node reached twice is queried only once.
        final LinkedHashSet<IRFunCall> calls = new LinkedHashSet<IRFunCall>();
        decl.accept(this.csc, calls);

        CallGraphBuilder cgbuilder = BackEnd.getInstance().getCallGraphBuilder();
        boolean hasAltCall = false;
        for (IRFunCall call: calls) {
            // Targets are resolved for every call, even after an alternative target was found
            List<CallTarget> tgts = cgbuilder.getAllTargetsForCall(call);
            if (!hasAltCall) {
                for (CallTarget tgt: tgts)
                    if (tgt instanceof AlternativeCallTarget) {
                        hasAltCall = true;
                        break;
                    }
            }
        }
        return hasAltCall;
    }

    @NotNull
    @Override
    public String getName() {
        return "Altcall";
    }
}
