/*
 * Collects, from a function body, the first real argument of each call that resolves to a function
 * named IsPathRooted whose enclosing type passes superTypeMetasContains for System.IO.Path, and
 * reports each argument as a cleanse match. matchBody builds a fresh visitor and walks the body
 * with it, then pairs every collected expression with AccessPath.IDENTITY. The visitor checks a
 * call before descending into it, so nested calls are examined too and results come out in visit
 * order.
 */
package cn.com.solbevel.java.taint.impl.cleanse;

import cn.com.solbevel.java.taint.CleanseStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class CleanseStructuralMatchF9FD002561914DF4B55DE2944515B499 extends CleanseStructuralMatch {

    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<>();
        // A new visitor per call keeps its expression list from carrying matches over between
        // bodies.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();
        for (IRExpression expression : expressionList) {
            // Example: a body holding one matching call IsPathRooted(p) yields the single pair (p,
            // AccessPath.IDENTITY); calls that fail any check add nothing, so a body with none
            // returns an empty list.
            Pair<IRExpression, AccessPath> cleanseStructuralMatch = Pair.of(expression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(cleanseStructuralMatch);
        }
        return cleanseStructuralMatchList;
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object>{

        /**
         * Filled only by match and handed out as the live list, so it reflects every call visited
         * so far.
         */
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        private void match(IRFunCall funCall){
            // Calls with no primary resolution cannot be tied to a declaring type, so they are
            // skipped.
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if(funMeta == null){
                return;
            }
            String funName = funMeta.getSimpleName();
            if(!"IsPathRooted".equals(funName)){
                return;
            }
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if(enclosingType == null){
                return;
            }
            if(!superTypeMetasContains(enclosingType, "System.IO.Path")){
                return;
            }
            List<IRExpression> realArglist = getRealArglist(funCall);
            // A null or empty argument list leaves nothing to mark, so the call is dropped.
            if(realArglist == null || realArglist.size() < 1){
                return;
            }
            IRExpression irExpression = realArglist.get(0);
            if(irExpression == null){
                return;
            }
            expressionList.add(irExpression);
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            // Continuing into the children after matching lets calls nested in this call's
            // arguments be checked as well.
            super.defaultVisit(funCall, data);
            return null;
        }
    }

    @Override
    public String getRuleID() {
        return "F9FD0025-6191-4DF4-B55D-E2944515B499";
    }
}
