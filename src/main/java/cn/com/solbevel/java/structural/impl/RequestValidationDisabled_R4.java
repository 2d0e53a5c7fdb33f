/*
 * Flags a return statement in an IsValid method when the returned expression is a field named
 * Success. The method's type must have ValidationAttribute among the supertypes that
 * superTypeMetasContains checks, and the field's type must have ValidationResult among them.
 * matchBodyIRNode runs one visitor over the function, which records every return it meets and,
 * separately, the ones that pass the match. The matches are only handed back when the function has
 * at most one return statement.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class RequestValidationDisabled_R4 extends StructuralMatch {
    /**
     * One instance is filled during a single traversal, and both lists are read afterwards by
     * matchBodyIRNode.
     */
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object,Object>{
        public List<IRNode> getIrNodes() {
            return irNodes;
        }
        /**
         * Return statements that passed every check in matchReturnStmt.
         */
        private List<IRNode> irNodes = new ArrayList<>();
        public List<IRReturnStmt> getIrReturnStmts() {
            return irReturnStmts;
        }
        /**
         * Every return statement visited, matched or not, so the caller can count them.
         */
        private List<IRReturnStmt> irReturnStmts = new ArrayList<>();
        @Override
        public Object visit(IRReturnStmt irReturnStmt, Object o) {
            irReturnStmts.add(irReturnStmt);

            matchReturnStmt(irReturnStmt);
            // defaultVisit carries the walk on below this node, so traversal is not cut off at the
            // return.
            super.defaultVisit(irReturnStmt,o);
            return null;
        }

        private void matchReturnStmt(IRReturnStmt irReturnStmt){
            if(irReturnStmt == null){
                return ;
            }
            // The enclosing declaration supplies the method name and declaring type tested below.
            IRFunDecl irFunDecl = irReturnStmt.getEnclosingFunDecl();
            if(irFunDecl == null){
                return;
            }
            FunMeta funMeta = irFunDecl.getMetaData();
            if(funMeta != null && "IsValid".equals(funMeta.getSimpleName())){
                TypeMeta typeMeta = funMeta.getEnclosingType();
                if(typeMeta == null){
                    return;
                }
                if(!superTypeMetasContains(typeMeta,"System.ComponentModel.DataAnnotations.ValidationAttribute")){
                    return;
                }
                IRExpression returnExp = irReturnStmt.getExpression();
                if(returnExp == null){
                    return;
                }
                if(!(returnExp instanceof IRFieldAccess)){
                    return;
                }
                FieldMeta fieldMeta = ((IRFieldAccess)returnExp).getFieldResolution();
                if(!"Success".equals(fieldMeta.getSimpleName())){
                    return;
                }
                TypeMeta fieldEncloseType = fieldMeta.getEnclosingType();
                if(fieldEncloseType == null){
                    return;
                }
                if(!superTypeMetasContains(fieldEncloseType,"System.ComponentModel.DataAnnotations.ValidationResult")){
                    return;
                }
                irNodes.add(irReturnStmt);
            }

        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
        RequestValidationDisabled_R4.MyNSTVisitorAdapter myNSTVisitorAdapter = new RequestValidationDisabled_R4.MyNSTVisitorAdapter();
        irFunDecl.accept(myNSTVisitorAdapter,null);
        // Two or more returns give an empty list even if one matched, for example one returning
        // Success and another returning an error result; only a single-return body can be
        // reported.
        if(myNSTVisitorAdapter.getIrReturnStmts().size() > 1){

            return Lists.newArrayList();
        }else{
            return myNSTVisitorAdapter.getIrNodes();
        }
    }

    @Override
    public String getRuleID() {
        return "72916AB5-DDB6-4AED-9F6B-2FAF674A7EEE";
    }
}
