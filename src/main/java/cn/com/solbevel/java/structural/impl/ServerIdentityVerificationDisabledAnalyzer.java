/*
 * Reports constructions of a type that has RemoteCertificateValidationCallback among its
 * supertypes when a function passed as an argument returns the constant true and never returns the
 * constant false. The outer visitor finds these constructor calls in the analysed body. For each
 * argument that is a call resolving to a declaration, a second visitor walks that declaration and
 * sorts its constant returns into a true list and a false list. A callback that only returns
 * computed values, such as a comparison, fills neither list and is not reported.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

public class ServerIdentityVerificationDisabledAnalyzer extends StructuralMatch {
    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object,Object>{
        public List<IRFunCall> getIrFunCallList() {
            return irFunCallList;
        }

        private List<IRFunCall> irFunCallList = new ArrayList<>();

        @Override
        public Object visit(IRFunCall irFunCall, Object o) {
            matchIRFunCall(irFunCall);
            super.defaultVisit(irFunCall,o);
            return null;
        }
        private void matchIRFunCall(IRFunCall irFunCall){
            if(irFunCall == null){
                return;
            }
            FunMeta funMeta = irFunCall.getPrimaryFunResolution();
            if(funMeta == null){
                return;
            }
            // A call counts as a construction when its target is a constructor or is named init^.
            if(!(funMeta.isConstructor() || "init^".equals(funMeta.getSimpleName()))){
                return;
            }
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if(typeMeta == null){
                return;
            }
            if(!superTypeMetasContains(typeMeta,"System.Net.Security.RemoteCertificateValidationCallback")){
                return;
            }
            List<IRExpression> args = getRealArglist(irFunCall);
            if(args.isEmpty()){
                return;
            }
            // Each argument is checked separately, so a call with several qualifying arguments is
            // added once for each of them.
            for (IRExpression arg : args){
                if(!(arg instanceof IRFunCall)){
                    continue;
                }
                IRFunCall argFunCall = (IRFunCall) arg;
                FunMeta argFunMeta = argFunCall.getPrimaryFunResolution();
                if(argFunMeta == null){
                    continue;
                }
                // Arguments whose resolved function has no declaration cannot be walked and are
                // skipped.
                IRFunDecl argFunDecl = argFunMeta.getDecl();
                if(argFunDecl == null){
                    continue;
                }
                // A fresh visitor for each argument keeps the true and false counts of different
                // callbacks apart.
                MyNSTVisitorAdapter2 myNSTVisitorAdapter2 = new MyNSTVisitorAdapter2();
                argFunDecl.accept(myNSTVisitorAdapter2,null);
                // For example, a body of only "return true;" gives one true and no false, so it is
                // reported. Adding "return false;" on an error path puts one entry in the false
                // list, so it is not reported.
                if(myNSTVisitorAdapter2.getReturnFalseStmt().isEmpty() && !myNSTVisitorAdapter2.getReturnStmts().isEmpty()){
                    irFunCallList.add(irFunCall);
                }
            }
        }
    }

    /**
     * Walks one callback declaration and buckets its constant return values, for use in
     * matchIRFunCall.
     */
    private class MyNSTVisitorAdapter2 extends IRVisitorAdapter<Object,Object>{

        public List<IRReturnStmt> getReturnStmts() {
            return returnStmts;
        }
        private List<IRReturnStmt> returnStmts = new ArrayList<>();
        public List<IRReturnStmt> getReturnFalseStmt() {
            return returnFalseStmt;
        }
        private List<IRReturnStmt> returnFalseStmt = new ArrayList<>();

        @Override
        public Object visit(IRReturnStmt irReturnStmt, Object o) {
            matchIRReturnStmt(irReturnStmt);
            super.defaultVisit(irReturnStmt,o);
            return null;
        }
        private void matchIRReturnStmt(IRReturnStmt irReturnStmt){
            if(irReturnStmt == null){
                return;
            }
            IRExpression irExpression = irReturnStmt.getExpression();
            if(irExpression == null){
                return;
            }
            // Returns without a constant value leave both lists unchanged.
            ConstantValue constantValue = irExpression.getConstantValue();
            if(constantValue == null){
                return;
            }
            // Both tests run independently, so a constant that matches neither value is ignored.
            if(constantValue.matchesValueFromRule("true")){
                returnStmts.add(irReturnStmt);
            }
            if(constantValue.matchesValueFromRule("false")){
                returnFalseStmt.add(irReturnStmt);
            }
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter= new MyNSTVisitorAdapter();
        irFunDecl.accept(myNSTVisitorAdapter,null);
        return myNSTVisitorAdapter.getIrFunCallList();
    }

    @Override
    public String getRuleID() {
        return "EAE7B017-4A51-46D6-9C8B-A3F82359250B";
    }
}
