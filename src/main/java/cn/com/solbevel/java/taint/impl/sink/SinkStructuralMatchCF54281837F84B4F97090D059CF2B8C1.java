/*
 * Finds calls to a method named File on a type whose supertypes include
 * Microsoft.AspNetCore.Mvc.ControllerBase, and reports the second real argument when its written
 * type is not System.String. matchBody runs a fresh MyNSTVisitorAdapter over the block. The
 * visitor's visit hook calls match on each function call it meets, and match appends qualifying
 * arguments to the visitor's list. matchBody then pairs each collected expression with
 * AccessPath.IDENTITY, in the order the visitor collected them.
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

public class SinkStructuralMatchCF54281837F84B4F97090D059CF2B8C1 extends SinkStructuralMatch {
    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<>();
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        // A new visitor per matchBody call keeps expressions from earlier bodies out of this
        // result; a block with no qualifying call yields an empty list.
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
        return "CF542818-37F8-4B4F-9709-0D059CF2B8C1";
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList;

        public MyNSTVisitorAdapter() {
            this.expressionList = new ArrayList<>();
        }

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        /**
         * Every guard returns quietly, so a call that fails any test adds nothing and the walk
         * carries on.
         */
        private void match(IRFunCall funCall) {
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

            // The supertype test is delegated to the inherited helper with the fully qualified
            // ControllerBase name, so a File method on an unrelated type is ignored.
            if(!superTypeMetasContains(enclosingType,"Microsoft.AspNetCore.Mvc.ControllerBase")){
                return;
            }

            List<IRExpression> realArglist = getRealArglist(funCall);
            if (realArglist == null) {
                return;
            }
            // Index 1 is the second argument, so a call with zero or one real argument is skipped;
            // for arguments (a, b, c) only b is examined.
            if (realArglist.size() >=2){
                IRExpression irExpression = realArglist.get(1);
                if (irExpression == null) {
                    return;
                }

                Type typeAsWritten = irExpression.getTypeAsWritten();
                if (typeAsWritten == null) {
                    return;
                }

                String typeName = getTypeName(typeAsWritten);

                // The comparison is exact text equality, so only a name spelled System.String
                // excludes the argument and every other name keeps it.
                if("System.String".equals(typeName)){
                    return;
                }

                expressionList.add(irExpression);
            }

        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            // match runs before defaultVisit, so the call itself is tested before the adapter's
            // default handling of the node; matchBody ignores the value accept returns, so null is
            // enough.
            this.match(funCall);
            super.defaultVisit(funCall, data);
            return null;
        }
    }
}
