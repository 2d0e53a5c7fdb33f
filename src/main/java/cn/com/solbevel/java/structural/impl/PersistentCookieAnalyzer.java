/*
 * Reports calls to set_Expires on System.Web.HttpCookie whose first argument has type
 * System.DateTime, unless that argument is a field access named MinValue. matchBodyIRNode walks
 * one function with a new visitor and returns the matching calls in visit order. The visitor
 * continues into each call's children whether or not the call matched.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

public class PersistentCookieAnalyzer extends StructuralMatch {
    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunDeclList();
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRFunCall> getFunDeclList() { return funDeclList; }
        private List<IRFunCall> funDeclList = new ArrayList<IRFunCall>();

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            if(funCall == null) {
                super.visit(funCall, data);
                return null;
            }
            // A missing primary resolution or a missing enclosing type is guarded.
            FunMeta funResolution = funCall.getPrimaryFunResolution();
            TypeMeta enclosingType = funResolution == null ? null : funResolution.getEnclosingType();
            if(enclosingType == null) {
                super.visit(funCall, data);
                return null;
            }
            // The callee's simple name and the full unique name of its declaring type must both
            // match exactly.
            if(funResolution.getSimpleName().equals("set_Expires") && enclosingType.getUniqueName().equals("System.Web.HttpCookie")){
                List<IRExpression> realArglist = getRealArglist(funCall);
                // The first real argument is taken as the assigned value.
                IRExpression realArg = realArglist.get(0);
                if(realArg.getTypeAsWritten().getTypeMeta().getUniqueName().equals("System.DateTime")){
                    // Example: cookie.Expires = DateTime.Now.AddDays(1) passes a call, not a field
                    // access, so it is reported. cookie.Expires = DateTime.MinValue is a field
                    // access named MinValue and is skipped. Only the name is checked, so any field
                    // named MinValue is skipped.
                    boolean isFieldAccess = realArg instanceof IRFieldAccess;
                    if(!isFieldAccess) funDeclList.add(funCall);
                    else if(!((IRFieldAccess) realArg).getName().equals("MinValue")) funDeclList.add(funCall);
                }
            }
            // Children are visited after the check, so calls nested inside arguments are examined
            // too.
            super.visit(funCall, data);
            return null;
        }
    }

    @Override
    public String getRuleID() {
        return "6CEB73E8-293A-4711-A248-80B6B4B63156";
    }
}
