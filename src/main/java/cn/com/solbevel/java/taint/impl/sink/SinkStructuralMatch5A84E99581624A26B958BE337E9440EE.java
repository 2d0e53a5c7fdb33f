/*
 * Walks an IR block for calls whose resolved function is named File and whose declaring type
 * passes the super-type check for Microsoft.AspNetCore.Mvc.ControllerBase. It reports the first
 * argument of each such call unless that argument's type name is System.String. matchBody runs a
 * new MyNSTVisitorAdapter over the block, and the visitor's match method appends each qualifying
 * argument to the visitor's list. matchBody then wraps every collected expression with
 * AccessPath.IDENTITY. Because a fresh visitor is built on each call, results from one body never
 * carry into the next.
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

public class SinkStructuralMatch5A84E99581624A26B958BE337E9440EE extends SinkStructuralMatch {

    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        // One pair is added per recorded argument, in the order the visitor reached the calls; an
        // empty list means no call qualified.
        List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<>();
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();
        for (IRExpression expression : expressionList) {
            Pair<IRExpression, AccessPath> cleanseStructuralMatch = Pair.of(expression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(cleanseStructuralMatch);
        }
        return cleanseStructuralMatchList;
    }

    @Override
    public String getRuleID() {
        return "5A84E995-8162-4A26-B958-BE337E9440EE";
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            // The call is matched before it is handed to defaultVisit, and null is returned
            // whatever the outcome.
            match(funCall);

            super.defaultVisit(funCall, data);
            return null;
        }

        /**
         * Each failed check returns silently; a call that clears all of them adds exactly one
         * expression, the argument at index 0.
         */
        private void match(IRFunCall funCall) {
            // 判断实例类型是否为定义的Controller
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            String funName = funMeta.getSimpleName();
            if (!funName.equals("File")) {
                return;
            }
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }
            if (!superTypeMetasContains(enclosingType,"Microsoft.AspNetCore.Mvc.ControllerBase")) {
                return;
            }
            List<IRExpression> realArglist = getRealArglist(funCall);
            if (realArglist.isEmpty()) {
                return;
            }
            IRExpression irExpression = realArglist.get(0);
            if (irExpression == null) {
                return;
            }
            Type typeAsWritten = irExpression.getTypeAsWritten();
            if (typeAsWritten == null) {
                return;
            }
            // Example: a File call whose first argument's type name from getTypeName is
            // System.String is skipped, while a first argument with any other type name is
            // recorded.
            String typeName = getTypeName(typeAsWritten);
            if ("System.String".equals(typeName)) {
                return;
            }
            expressionList.add(irExpression);
        }
    }

}
