/*
 * Reports every call to System.GC.Collect inside a function. matchBodyIRNode runs a fresh visitor
 * over the function; for each call node the visitor tests the name and the enclosing type of the
 * first resolved target, then walks on into the call's children. Matches are returned in the order
 * the walk reaches them.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * 规则：查找对System.GC.Collect的调用
 *
 */
public class CallToGCCollectAnalyzer extends StructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object,Object>{

        private List<IRFunCall> funCallList = new ArrayList<>();

        /**
         * Despite its name this returns the collected call nodes, the rule's result for one
         * function.
         */
        public List<IRFunCall> getFunDeclList() {
            return funCallList;
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {

            if(funCall == null) return funCall;
            // Calls with no resolutions are skipped, since the owning type cannot be determined.
            if("Collect".equals(funCall.getName()) && !funCall.getFunResolutions().isEmpty()){
                // Only the first resolution is consulted, e.g. a call resolved first to System.GC
                // with canonical name "System.GC" is kept, while a Collect method on any other
                // type is not.
                String canonicalName = funCall.getFunResolutions().get(0).getEnclosingType().getCanonicalName();
                if(canonicalName.equals("System.GC")){
                    funCallList.add(funCall);
                }
            }
            // Descending after the check means calls nested inside this call's arguments are also
            // found.
            super.defaultVisit(funCall, data);

            return null;
        }

    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl fun) {
        // A new visitor per function keeps results separate between functions.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        fun.accept(myNSTVisitorAdapter,null);
        return myNSTVisitorAdapter.getFunDeclList();
    }

    /**
     * 获取规则ID
     *
     * @return
     */
    @Override
    public String getRuleID() {
        return "6758982C-FB57-443F-A92C-DA85F6A7F6EF";
    }
}
