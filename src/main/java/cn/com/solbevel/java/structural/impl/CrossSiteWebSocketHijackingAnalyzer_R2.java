/*
 * Reports MapSignalR or RunSignalR calls resolved to Owin.OwinExtensions, but only when the
 * function enclosing the call also contains a UseCors call on Owin.CorsExtensions whose second
 * argument is a call named get_AllowAll. The outer visitor walks the body given to
 * matchBodyIRNode. For each candidate it starts the second visitor over the enclosing function
 * declaration, and any hit there lets the candidate through. The inner visitor is rebuilt for each
 * candidate, so its list never carries over from one candidate to the next.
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
import cn.com.solbevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CrossSiteWebSocketHijackingAnalyzer_R2 extends StructuralMatch {

    /**
     * matches() requires the whole name to fit: "MapSignalR" and "RunSignalR" pass, while
     * "MapSignalRHub" does not.
     */
    private static final Pattern PATTERN_FUNCNAME = Pattern.compile("(Map|Run)SignalR");

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<IRFunCall>();

        @Override
        public Object visit(IRFunCall node, Object data) {
            matchFunCall(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void matchFunCall(IRFunCall funCall) {
            if (funCall == null) {
                return;
            }

            if (StringUtil.isEmpty(funCall.getName())
                    || !PATTERN_FUNCNAME.matcher(funCall.getName()).matches()) {
                return;
            }

            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }

            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (typeMeta == null) {
                return;
            }

            // Only the extension type's own name qualifies; a SignalR mapping resolved to any
            // other declaring type is ignored.
            if (!"Owin.OwinExtensions".equals(getTypeMetaName(typeMeta))) {
                return;
            }

            // The CORS search covers the declaration returned by getEnclosingFunDecl, so the
            // UseCors call may sit before or after the SignalR call in that function; a call with
            // no enclosing declaration is dropped.
            IRFunDecl irFunDecl = funCall.getEnclosingFunDecl();
            if (irFunDecl == null) {
                return;
            }

            // Only report SignalR mappings whose enclosing method also enables CORS for all origins
            MyNSTVisitorAdapter2 myNSTVisitorAdapter2 = new MyNSTVisitorAdapter2();
            irFunDecl.accept(myNSTVisitorAdapter2, null);
            // One qualifying UseCors call is enough, and it is the SignalR call, not the UseCors
            // call, that is reported.
            if (myNSTVisitorAdapter2.getFunCalls().isEmpty()) {
                return;
            }

            funCalls.add(funCall);
        }
    }

    /**
     * The inner visitor gathers qualifying UseCors calls, and the outer visitor uses only whether
     * that list is empty.
     */
    private class MyNSTVisitorAdapter2 extends IRVisitorAdapter<Object, Object> {

        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<IRFunCall>();

        @Override
        public Object visit(IRFunCall node, Object data) {
            matchIRFunCall(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void matchIRFunCall(IRFunCall irFunCall) {
            if (irFunCall == null) {
                return;
            }

            FunMeta funMeta = irFunCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }

            // Unlike the outer visitor, this check matches the resolved member's simple name
            // rather than the call's own name, and it compares the declaring type by its canonical
            // name.
            if (!"UseCors".equals(funMeta.getSimpleName())) {
                return;
            }

            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }

            if (!"Owin.CorsExtensions".equals(enclosingType.getCanonicalName())) {
                return;
            }

            List<IRExpression> expressions = getRealArglist(irFunCall);
            // The second argument is the one examined, so a call with fewer than two arguments is
            // skipped.
            if (expressions.size() < 2) {
                return;
            }

            IRExpression expression = expressions.get(1);
            // The second argument must itself be a call named get_AllowAll; any other expression
            // form, such as a local variable, is not matched.
            if (!(expression instanceof IRFunCall)) {
                return;
            }

            if (!"get_AllowAll".equals(((IRFunCall)expression).getName())) {
                return;
            }

            funCalls.add(irFunCall);
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        CrossSiteWebSocketHijackingAnalyzer_R2.MyNSTVisitorAdapter myNSTVisitorAdapter = new CrossSiteWebSocketHijackingAnalyzer_R2.MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunCalls();
    }

    @Override
    public String getRuleID() {
        return "C14543FF-280E-4E9B-B423-1461EB29C7F2";
    }
}
