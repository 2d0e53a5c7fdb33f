/*
 * Finds calls named File whose declaring type has Microsoft.AspNetCore.Mvc.ControllerBase among
 * its supertypes, and reports the call's second argument as a sink when that argument's written
 * type is System.String. matchBody runs a new MyNSTVisitorAdapter over the block. The visitor's
 * match method collects each qualifying argument in a list. matchBody then pairs each collected
 * argument with AccessPath.IDENTITY, keeping the order in which the walk found them.
 */
package cn.com.solbevel.java.taint.impl.sink;

import cn.com.solbevel.java.taint.SinkStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class SinkStructuralMatch134D2857ADBF4BECA383F93E33CB7A11 extends SinkStructuralMatch {

    /**
     * Collects matching argument expressions while the IR tree is walked; matchBody creates a new
     * instance for every body, so the list starts empty each time.
     */
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }
        /**
         * Runs the checks in turn and returns at the first one that fails, so one call adds at
         * most one expression; the cheap name test runs before the supertype lookup.
         */
        private void match(IRFunCall funCall){
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            String funName=funMeta.getSimpleName();
            if(!funName.equals("File")){
                return;
            }
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }
            if (!superTypeMetasContains(enclosingType,"Microsoft.AspNetCore.Mvc.ControllerBase")) {
                return;
            }
            List<IRExpression> realArglist=getRealArglist(funCall);
            // Index 1 is read below, so a call with fewer than two real arguments, such as
            // File(x), cannot match.
            if(realArglist.size()<2)
            {
                return;
            }
            IRExpression irExpression=realArglist.get(1);
            if(irExpression==null)
            {
                return;
            }
            Type typeAsWritten = irExpression.getTypeAsWritten();
            if(typeAsWritten==null)
            {
                return;
            }
            String typeName = getTypeName(typeAsWritten);
            // The exact type name is compared; an argument with no written type was already
            // skipped, so only arguments declared as strings are reported.
            if(!"System.String".equals(typeName))
            {
                return;
            }
            this.expressionList.add(irExpression);
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            super.defaultVisit(funCall, data);
            return null;
        }
    }


    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList=new ArrayList<>();
        MyNSTVisitorAdapter myNSTVisitorAdapter=new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter,null);
        List<IRExpression> expressionList=myNSTVisitorAdapter.getExpressionList();
        for (IRExpression expression:expressionList) {
            Pair<IRExpression, AccessPath> cleanseStructuralMatch= Pair.of(expression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(cleanseStructuralMatch);
        }
        return cleanseStructuralMatchList;
    }

    @Override
    public String getRuleID() {
        return "134D2857-ADBF-4BEC-A383-F93E33CB7A11";
    }

}
