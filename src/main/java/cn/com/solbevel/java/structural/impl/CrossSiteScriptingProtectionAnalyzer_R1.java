/*
 * Collects, within one function body, every call named Remove whose first real argument has a
 * constant value that matchesValueFromRule accepts for "X-XSS-Protection". matchBodyIRNode builds
 * a new visitor for each function, lets it walk the IR tree, and returns the calls it gathered.
 * The visitor's list is its only state, and it lives just for that one walk.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;

import java.util.ArrayList;
import java.util.List;

public class CrossSiteScriptingProtectionAnalyzer_R1 extends StructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<IRFunCall>();

        @Override
        public Object visit(IRFunCall node, Object data) {
            matchFunCall(node);
            // defaultVisit continues into this call's children, so a Remove call nested inside
            // another call's arguments is still found.
            super.defaultVisit(node, data);
            return null;
        }

        private void matchFunCall(IRFunCall funCall) {
            if (funCall == null) {
                return;
            }

            if (!"Remove".equals(funCall.getName())) {
                return;
            }

            // The header name is taken from the first real argument, so a call with no arguments
            // has nothing to compare and is skipped.
            List<IRExpression> args = getRealArglist(funCall);
            if (args.isEmpty()) {
                return;
            }

            IRExpression expression = args.get(0);
            ConstantValue constantValue = expression.getConstantValue();
            // A first argument without a known constant value, such as one computed at run time,
            // is never reported.
            if (constantValue == null) {
                return;
            }

            if (!constantValue.matchesValueFromRule("X-XSS-Protection")) {
                return;
            }

            funCalls.add(funCall);
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        // A new visitor per function keeps the matches from one body out of the next body's
        // result.
        CrossSiteScriptingProtectionAnalyzer_R1.MyNSTVisitorAdapter myNSTVisitorAdapter = new CrossSiteScriptingProtectionAnalyzer_R1.MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunCalls();
    }

    @Override
    public String getRuleID() {
        return "33B31AFF-33DB-444F-9663-C58FDF3A00CC";
    }
}
