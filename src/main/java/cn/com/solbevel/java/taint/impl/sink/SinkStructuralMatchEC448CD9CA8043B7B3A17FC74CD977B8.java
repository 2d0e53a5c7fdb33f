/*
 * Finds calls to a method named File on a type whose supertypes include
 * Microsoft.AspNetCore.Mvc.ControllerBase, and reports the first real argument unless its written
 * type is System.String. matchBody walks the block with a fresh MyNSTVisitorAdapter, whose visit
 * hook sends each function call to match. match appends the qualifying argument to the visitor's
 * list, and matchBody pairs each one with AccessPath.IDENTITY in collection order.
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

public class SinkStructuralMatchEC448CD9CA8043B7B3A17FC74CD977B8 extends SinkStructuralMatch {
    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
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
        // Returns the hyphenated form of the identifier embedded in the class name.
        return "EC448CD9-CA80-43B7-B3A1-7FC74CD977B8";
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList;

        public MyNSTVisitorAdapter() {
            this.expressionList = new ArrayList<>();
        }

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        private void match(IRFunCall funCall) {
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }

            String funName = funMeta.getSimpleName();
            // Only the simple name is compared, so any overload called File passes this step and
            // is narrowed by the supertype test below.
            if (!funName.equals("File")) {
                return;
            }

            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }

            // The inherited helper checks the enclosing type's supertypes against the fully
            // qualified ControllerBase name.
            if(!superTypeMetasContains(enclosingType,"Microsoft.AspNetCore.Mvc.ControllerBase")){
                return;
            }

            List<IRExpression> realArglist = getRealArglist(funCall);


            // A call with no arguments stops here, since get(0) on an empty list would throw.
            if (realArglist.isEmpty()) {
                return;
            }

            // Only the first argument is tested: for arguments (a, b) a is the candidate and b is
            // never looked at.
            IRExpression irExpression = realArglist.get(0);
            if (irExpression == null) {
                return;
            }

            Type typeAsWritten = irExpression.getTypeAsWritten();

            String typeName = getTypeName(typeAsWritten);

            // Exact text equality, so only a first argument written as System.String is dropped
            // and every other type name is recorded.
            if ("System.String".equals(typeName)) {
                return;
            }
            expressionList.add(irExpression);
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            // The call is matched before defaultVisit handles the node, and the returned null is
            // not used by matchBody.
            this.match(funCall);
            super.defaultVisit(funCall, data);
            return null;
        }
    }
}
