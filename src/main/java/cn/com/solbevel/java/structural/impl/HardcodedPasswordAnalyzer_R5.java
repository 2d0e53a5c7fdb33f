/*
 * Flags Equals or Compare calls that test a password-like variable or field against another value
 * inside a function body. The visitor checks every call, pairing the call's instance with its
 * first real argument. It tries matchArg both ways round, so the password-like side may be either
 * one. Matching calls are collected in irNodeList and returned by matchBodyIRNode.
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
import cn.com.solbevel.scan.metadata.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class HardcodedPasswordAnalyzer_R5 extends StructuralMatch {
    /**
     * Case-insensitive whole-name match that also accepts pwd, so "dbPwd" matches here although
     * the R4 pattern would not.
     */
    private static final Pattern PATTERN_PWD = Pattern.compile("(?i).*(pass(wd|word)|pwd).*");

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRNode> getIrNodeList() {
            return irNodeList;
        }

        private List<IRNode> irNodeList = new ArrayList<>();



        @Override
        public Object visit(IRFunCall irFunCall, Object data) {
            matchIRFunCall(irFunCall);
            super.defaultVisit(irFunCall, data);
            return null;
        }

        private void matchIRFunCall(IRFunCall irFunCall){
            if(irFunCall == null) return;
            // Only the exact, case-sensitive names Equals and Compare pass.
            if (!"Equals".equals(irFunCall.getName()) && !"Compare".equals(irFunCall.getName())) return;
            IRExpression thisExpression = getFunCallInstance(irFunCall);
            List<IRExpression> args = getRealArglist(irFunCall);
            if(args.isEmpty()) return;
            IRExpression firstExpression = args.get(0);
            // When the instance is null, both orders fail and the call is dropped.
            if(!matchArg(thisExpression, firstExpression) && !matchArg(firstExpression, thisExpression))
                return;
            irNodeList.add(irFunCall);
        }

        /**
         * The second parameter need not be a constant; it is rejected only when it is a constant
         * matching either rule value below. The first parameter must be a variable or field with a
         * password-like name and a non-blank type name that is neither System.Boolean nor starts
         * with bool.
         */
        private boolean matchArg(IRExpression thisExpression, IRExpression firstExpression){
            if(thisExpression == null || firstExpression == null) return false;
            ConstantValue constantValue = firstExpression.getConstantValue();
            if(constantValue != null &&
                    (constantValue.matchesValueFromRule("null")
                            || constantValue.matchesValueFromRule(""))) {
                return false;
            }
            if(!(thisExpression instanceof IRVarAccess) && !(thisExpression instanceof IRFieldAccess))  return false;
            IRLocation varLocation = (IRLocation) thisExpression;
            String name = varLocation.getName();
            if(StringUtils.isNotBlank(name)  && PATTERN_PWD.matcher(name).matches()){
                Type type = varLocation.getTypeAsWritten();
                String typeName = getTypeName(type);
                if(StringUtils.isNotBlank(typeName) && !"System.Boolean".equals(typeName) && !typeName.startsWith("bool"))
                    return true;
            }
            return false;
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
        MyNSTVisitorAdapter visitor = new MyNSTVisitorAdapter();
        irFunDecl.accept(visitor, null);
        return visitor.getIrNodeList();
    }

    @Override
    public String getRuleID() {
        return "6AC85128-6A6E-4520-9332-385985E37A1B";
    }
}
