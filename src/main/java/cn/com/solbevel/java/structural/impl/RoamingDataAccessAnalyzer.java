/*
 * Collects every call named get_RoamingFolder inside a function body. The match is on the call's
 * name only, not on its resolved target. matchBodyIRNode runs a fresh visitor for each function
 * and returns its list, which stays empty when no such call appears.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;

import java.util.ArrayList;
import java.util.List;

public class RoamingDataAccessAnalyzer extends StructuralMatch {
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object,Object>{
        private List<IRFunCall> funCallList = new ArrayList<>();
        /**
         * Returns the collected calls.
         */
        public List<IRFunCall> getFunDeclList() {
            return funCallList;
        }
        @Override
        public Object visit(IRFunCall irFunCall, Object o) {
            if(irFunCall == null){
                return irFunCall;
            }
            if(irFunCall.getName().equals("get_RoamingFolder")){
                funCallList.add(irFunCall);
            }
            // The walk continues into the call's children, so a get_RoamingFolder call nested as
            // an argument is also found.
            super.defaultVisit(irFunCall,o);
            return null;
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        irFunDecl.accept(myNSTVisitorAdapter,null);
        return myNSTVisitorAdapter.getFunDeclList();
    }

    @Override
    public String getRuleID() {
        return "0DF7D9E6-C626-4313-B16B-ED1899C9E6DF";
    }
}
