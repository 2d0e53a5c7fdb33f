/*
 * Walks one function body and collects every call named exactly "Equals" or "Compare" that
 * compares a password-like variable or field against a constant matching the rule value "null".
 * The null constant may be on either side: the call's receiver or its first real argument.
 * matchBodyIRNode makes a new visitor for each function, so matches never carry over between
 * functions. The visitor tests each call before descending into it, and the list it fills is the
 * rule's result.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class NullPasswordAnalyzer_R4 extends StructuralMatch {

    /**
     * Case-insensitive and used with matches(), so the whole name must be "password", "passwd" or
     * "pwd" in any case; "userPassword" or "pwdHash" do not match.
     */
    private static final Pattern PATTERN_PWD = Pattern.compile("(?i)pass(wd|word)|pwd");

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        // 会有多个，就采用list
        public List<IRNode> getIrNodeList() {
            return irNodeList;
        }

        private List<IRNode> irNodeList = new ArrayList<>();

        @Override
        public Object visit(IRFunCall node, Object data) {
            // The call is tested before its children are visited, so an outer match is added ahead
            // of any matching call nested in its arguments.
            matchIRFunCall(node);
            super.defaultVisit(node, data);
            return null;
        }

        /**
         * The name test is an exact, case-sensitive comparison, and only the first real argument
         * is compared against the receiver; further arguments are ignored.
         */
        private void matchIRFunCall(IRFunCall irFunCall) {
            if (irFunCall == null) {
                return;
            }
            if (!("Equals".equals(irFunCall.getName())
                    || "Compare".equals(irFunCall.getName()))) {
                return;
            }
            IRExpression thisExpression = getFunCallInstance(irFunCall);
            List<IRExpression> args = getRealArglist(irFunCall);
            if (args.isEmpty()) {
                return;
            }
            IRExpression firstExpression = args.get(0);
            // Both orders are tried so that a password receiver with a null argument matches, and
            // so does a null receiver with a password argument; a missing receiver makes both
            // orders fail.
            if (!(matchArg(thisExpression, firstExpression)
                    || matchArg(firstExpression, thisExpression))) {
                return;
            }
            irNodeList.add(irFunCall);
        }

        /**
         * Returns true only when the second expression holds a constant matching "null" and the
         * first is a variable or field access whose full name matches PATTERN_PWD and whose
         * written type is not boolean.
         */
        private boolean matchArg(IRExpression thisExpression,
                                 IRExpression firstExpression) {
            if (thisExpression == null || firstExpression == null) {
                return false;
            }
            ConstantValue constantValue = firstExpression.getConstantValue();
            if (constantValue == null) {
                return false;
            }
            if (!constantValue.matchesValueFromRule("null")) {
                return false;
            }
            if (!(thisExpression instanceof IRVarAccess
                    || thisExpression instanceof IRFieldAccess)) {
                return false;
            }
            // The cast relies on both accepted node kinds being IRLocation subtypes.
            IRLocation varTmp = (IRLocation) thisExpression;
            String name = varTmp.getName();
            if (StringUtils.isBlank(name)) {
                return false;
            }
            if (!PATTERN_PWD.matcher(name).matches()) {
                return false;
            }
            String namedType = getTypeName(varTmp.getTypeAsWritten());
            if (StringUtils.isBlank(namedType)) {
                return false;
            }
            // 排除两个类型的
            if ("System.Boolean".equals(namedType)) {
                return false;
            }
            // Any type name starting with "bool", such as "bool" or "boolean", is skipped as well,
            // so a boolean flag named "pwd" compared with null is not reported.
            if (namedType.startsWith("bool")) {
                return false;
            }
            return true;
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        // A new visitor per function keeps irNodeList limited to this function body.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getIrNodeList();
    }

    @Override
    public String getRuleID() {
        return "80C0AC65-2019-42B9-8896-E85D5FA449E8";
    }

}
