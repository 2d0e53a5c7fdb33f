/*
 * Links a Java call whose target has a native method to every C function found under its native
 * name. For each match it builds an alternative call node whose arguments are a fresh placeholder
 * variable, repeated once more for static targets, followed by clones of the original arguments.
 * Each alternative is added as a JAVA_JNI target.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.util.fset.FList;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class JNICGBuilder
        implements IndirectCallGraphBuilder.Target {
    public void addTargetsForCall(List<CallTarget> targets, CallTarget callTarget) {
        FunMeta fm = callTarget.getTarget();
        IRFunCall callSite = callTarget.getCallSite();
        if (!fm.nativeMethodExists()) {
            return;
        }
        String jniName = fm.getNativeMethodName();

        FList<FunMeta> jniFms = NameTable.getBACKEND().getFunctions(Language.C, jniName);
        if (jniFms == null) {
            return;
        }
        for (FunMeta jniFm : jniFms) {
            // each alternative call gets its own argument list
            List<IRLocation> arglist = Lists.newArrayList();

            // The alternative call shares the original call's source info but is resolved straight
            // to the C function.
            IRAlternativeFunCall fc = new IRAlternativeFunCall(callSite.getSourceInfo());
            fc.resolve(jniFm);

            IRType type = new IRType(fc, PrimitiveType.VOID);
            // A void-typed variable named "~tjni" plus a counter value, for example ~tjni0 then
            // ~tjni1; the atomic counter keeps names distinct across threads, and setting the
            // parent places it in the call site's scope.
            IRVarDecl vd = new IRVarDecl(fc.getSourceInfo(), new StringBuilder().append("~tjni").append(VAR_COUNTER.getAndIncrement()).toString(), type);
            vd.setParent(callSite.getParent());
            IRVarAccess va = new IRVarAccess(vd, fc.getSourceInfo());
            arglist.add(va);
            // Static targets get the placeholder twice, so their C call has one more leading
            // argument than an instance call.
            if (fm.isStatic()) {
                va = new IRVarAccess(vd, fc.getSourceInfo());
                arglist.add(va);
            }
            List<IRLocation> args = callSite.getArglist();
            for (IRLocation arg : args) {
                // Cloning keeps the alternative call from sharing argument nodes with the original
                // call.
                arglist.add(arg.clone());
            }
            fc.setArgs(arglist);

            MessageManager.logVerbose(new StringBuilder().append("Added JNI indirect call for: ").append(callSite).append(" to: ").append(jniFm).toString());
            targets.add(new AlternativeCallTarget(callSite, fc, JNI_CALL_CONFIDENCE, AlternativeCallTarget.Type.JAVA_JNI));
        }
    }

    private static final ConfidenceFactor JNI_CALL_CONFIDENCE = ConfidenceFactor.UNITY;
    private static final AtomicInteger VAR_COUNTER = new AtomicInteger();
}
