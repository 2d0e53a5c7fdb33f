/*
 * Reports calls of any name that pass a constant matching "X-XSS-Protection" as the first argument
 * and, as the second argument, a string constant that fits neither accepted value pattern. Each
 * matchBodyIRNode call walks one function body with a new visitor and returns the calls it kept.
 * Only string constants are compared, so a non-constant or non-string second argument never yields
 * a report.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.StringConstant;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CrossSiteScriptingProtectionAnalyzer_R2 extends StructuralMatch {

    // Accepted X-XSS-Protection values: "1; mode=block" and "1"
    private static final Pattern PATTERN_VALUE1 = Pattern.compile("(?i)( )*1( )*;( )*mode( )*=( )*block( )*(;)?( )*");
    /**
     * Both patterns are used with matches(), so the whole value must fit; surrounding and inner
     * spaces are allowed, and only the first pattern ignores case.
     */
    private static final Pattern PATTERN_VALUE2 = Pattern.compile("( )*1( )*(;)?( )*");

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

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
            List<IRExpression> args = getRealArglist(funCall);
            // At least two arguments are required, the header name and its value; shorter calls
            // are skipped.
            if (args.isEmpty() || args.size() < 2) {
                return;
            }

            IRExpression irExpression = args.get(0);
            ConstantValue constantValue = irExpression.getConstantValue();
            if (constantValue == null) {
                return;
            }

            if (!constantValue.matchesValueFromRule("X-XSS-Protection")) {
                return;
            }

            irExpression = args.get(1);
            constantValue = irExpression.getConstantValue();
            // Only a string constant has text to test against the patterns; other constant kinds
            // and unknown values are skipped rather than reported.
            if (constantValue == null || !(constantValue instanceof StringConstant)) {
                return;
            }

            String str = ((StringConstant)constantValue).getValue();
            // Worked cases: "1;mode=block;" fits the first pattern and " 1 " fits the second, so
            // neither is reported, while "0" or "1; report" fails both and the call is kept.
            if (PATTERN_VALUE1.matcher(str).matches() || PATTERN_VALUE2.matcher(str).matches()) {
                return;
            }

            funCalls.add(funCall);
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        CrossSiteScriptingProtectionAnalyzer_R2.MyNSTVisitorAdapter myNSTVisitorAdapter = new CrossSiteScriptingProtectionAnalyzer_R2.MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunCalls();
    }

    @Override
    public String getRuleID() {
        return "D34F9D29-A29B-450F-BBDB-00AF24E50509";
    }
}
