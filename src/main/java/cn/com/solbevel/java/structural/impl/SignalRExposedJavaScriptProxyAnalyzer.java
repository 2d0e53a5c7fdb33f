/*
 * Finds each call to MapSignalR or RunSignalR, resolved on Owin.OwinExtensions, whose enclosing
 * function never calls set_EnableJavaScriptProxies on a ConnectionConfiguration or
 * HubConfiguration type. matchBodyIRNode runs a fresh visitor over one function body. The visitor
 * checks every call node and then descends with defaultVisit, so calls nested in arguments are
 * checked too. Matches collect in the visitor's own list, which becomes the result.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SignalRExposedJavaScriptProxyAnalyzer extends StructuralMatch {


    /**
     * Used with matches(), so the whole canonical name of the setter's owning type must equal one
     * of the two names; any other type name fails.
     */
    public static final Pattern PATTERN_CLASS = Pattern.compile("Microsoft\\.AspNet\\.SignalR\\.ConnectionConfiguration|Microsoft\\.AspNet\\.SignalR\\.HubConfiguration");
    /**
     * Matched against the whole simple name, so only MapSignalR and RunSignalR pass.
     */
    public static final Pattern PATTERN_NAME = Pattern.compile("(Map|Run)SignalR");

    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<>();

        @Override
        public Object visit(IRFunCall node, Object data) {
            match(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void match(IRFunCall funCall) {
            if (funCall == null) {
                return;
            }
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            if (!PATTERN_NAME.matcher(funMeta.getSimpleName()).matches()) {
                return;
            }
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (typeMeta == null) {
                return;
            }
            if (!"Owin.OwinExtensions".equals(typeMeta.getCanonicalName())) {
                return;
            }
            // The enclosing function's metadata supplies the callee list scanned below; a call
            // with no enclosing declaration or metadata is never reported.
            IRFunDecl funDecl = funCall.getEnclosingFunDecl();
            if (funDecl == null) {
                return;
            }
            FunMeta enclosingFunction = funDecl.getMetaData();
            if (enclosingFunction == null) {
                return;
            }
            // 所在函数中是否设置了配置对象的EnableJavaScriptProxies
            boolean contains = false;
            // Only the presence of a qualifying setter among the enclosing function's callees
            // counts, not which object it is called on or the value it sets; once contains is true
            // it stays true for the rest of the loop.
            for (FunMeta call : enclosingFunction.getCallees()) {
                if (!"set_EnableJavaScriptProxies".equals(call.getSimpleName())) {
                    continue;
                }
                TypeMeta callTypeMeta = call.getEnclosingType();
                if (callTypeMeta == null) {
                    continue;
                }
                if (!PATTERN_CLASS.matcher(callTypeMeta.getCanonicalName()).matches()) {
                    continue;
                }
                // A setter whose real parameter list is null or empty does not count as setting
                // the flag.
                List<IRVarDecl> varDecls = getRealParams(call);
                if (varDecls == null) {
                    continue;
                }
                if (varDecls.size() < 1) {
                    continue;
                }
                contains = true;
            }
            if (!contains) {
                funCalls.add(funCall);
            }
        }

    }


    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunCalls();
    }

    @Override
    public String getRuleID() {
        return "95D643F7-3AA5-4BA1-9764-9F90EE1B550B";
    }

}
