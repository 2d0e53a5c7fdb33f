/*
 * Flags a function declaration when a weighted count of its branch, loop and try statements is
 * above a fixed limit. matchBodyIRNode walks the declaration with a new inner visitor. The visitor
 * adds 1 for each if without else, each try and each while, and 2 for each if with else. The
 * declaration is then returned alone in a list if the total passes the limit, and an empty list is
 * returned otherwise.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRIfThenElse;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRTryCatchFinally;
import cn.com.solbevel.scan.ir.nodes.IRWhileStmt;

import java.util.ArrayList;
import java.util.List;

public class CognitiveComplexityAnalyzer extends StructuralMatch {

    @Override
    public  List<? extends  IRNode>  matchBodyIRNode(IRFunDecl funDecl){
        // A new visitor per call starts its counter at zero, so totals never carry over from one
        // function to the next.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter,null);
        ArrayList<IRFunDecl> irFunDecls = new ArrayList<>();
        // The comparison is strict. With the limit of 15, five if-else statements (10) plus five
        // plain ifs (5) give 15 and are not reported. One more while makes 16, which is reported.
        if(myNSTVisitorAdapter.getControlFlow() > threshold){
            irFunDecls.add(funDecl);
        }
        return irFunDecls;
    }

    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private int controlFlow =0;
        @Override
        public Object visit(IRIfThen node, Object data) {
            controlFlow += 1;
            super.defaultVisit(node, data);
            return null;
        }

        @Override
        public Object visit(IRIfThenElse node, Object data) {
            controlFlow += 2;
            super.defaultVisit(node, data);
            return null;
        }

        @Override
        public Object visit(IRTryCatchFinally node, Object data) {
            controlFlow += 1;
            super.defaultVisit(node, data);
            return null;
        }
        @Override
        public Object visit(IRWhileStmt node, Object data) {
            controlFlow += 1;
            super.defaultVisit(node, data);
            return null;
        }

        public int getControlFlow() {
            return controlFlow;
        }
    }

    @Override
    public String getRuleID(){
        return "C938E520-4244-408A-86B5-241F1F96C5EA";
    }
    private final int threshold = 15;
}
