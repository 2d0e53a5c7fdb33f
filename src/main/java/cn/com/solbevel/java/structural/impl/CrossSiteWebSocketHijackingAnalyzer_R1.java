/*
 * Finds calls named AcceptWebSocketRequest that take exactly one argument and resolve to a member
 * declared on Microsoft.Web.WebSockets.WebSocketExtensions or System.Web.HttpContext.
 * matchBodyIRNode walks one function body with a new visitor and returns the matching calls in the
 * order they were visited.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

public class CrossSiteWebSocketHijackingAnalyzer_R1 extends StructuralMatch {

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<IRFunCall>();

        @Override
        public Object visit(IRFunCall node, Object data) {
            matchFunCall(node);
            // The walk continues into the call's children, so calls nested in its arguments are
            // checked as well.
            super.defaultVisit(node, data);
            return null;
        }

        private void matchFunCall(IRFunCall funCall) {
            if (funCall == null) {
                return;
            }

            if (!"AcceptWebSocketRequest".equals(funCall.getName())) {
                return;
            }

            List<IRExpression> args = getRealArglist(funCall);
            // Exactly one argument is required; a call with zero or two arguments is not reported
            // even when the name fits.
            if (args.isEmpty() || args.size() != 1) {
                return;
            }

            // The name alone is not enough, because the call must resolve to metadata before its
            // declaring type can be checked; unresolved calls are dropped.
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }

            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (typeMeta == null) {
                return;
            }

            // The declaring type's name is compared with two full type names, so a user type that
            // declares its own AcceptWebSocketRequest does not match.
            if (!"Microsoft.Web.WebSockets.WebSocketExtensions".equals(getTypeMetaName(typeMeta))
                    && !"System.Web.HttpContext".equals(getTypeMetaName(typeMeta))) {
                return;
            }


            funCalls.add(funCall);
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        CrossSiteWebSocketHijackingAnalyzer_R1.MyNSTVisitorAdapter myNSTVisitorAdapter = new CrossSiteWebSocketHijackingAnalyzer_R1.MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunCalls();
    }

    @Override
    public String getRuleID() {
        return "4FBC33C4-9C6F-447D-B0DE-3D79000F3B9A";
    }
}
