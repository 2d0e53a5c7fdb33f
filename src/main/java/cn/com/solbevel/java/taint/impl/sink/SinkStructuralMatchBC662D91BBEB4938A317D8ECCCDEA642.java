/*
 * Reports the first argument of ControllerBase.File calls when that argument is not written as
 * System.String. matchBody visits the block with a new MyNSTVisitorAdapter. For every function
 * call, the visitor's visit runs match, which filters by name, by enclosing type and by the
 * written type of argument 0. The kept arguments are paired with AccessPath.IDENTITY.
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

//sink: non-string first argument of ControllerBase.File(...)
public class SinkStructuralMatchBC662D91BBEB4938A317D8ECCCDEA642 extends SinkStructuralMatch {

    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<>();
        // A new visitor per body; the result list belongs to it.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();
        for (IRExpression expression : expressionList) {
            Pair<IRExpression, AccessPath> cleanseStructuralMatch = Pair.of(expression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(cleanseStructuralMatch);
        }

        return cleanseStructuralMatchList;
    }

    /**
     * Gathers qualifying first arguments while accept walks the body.
     */
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        /**
         * Early returns mean each call yields at most one expression.
         */
        private void match(IRFunCall funCall) {
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            String funName = funMeta.getSimpleName();
            // Exact, case-sensitive comparison; methods such as PhysicalFile don't match.
            if (!funName.equals("File")) {
                return;
            }
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }
            // Limits matching to File methods of ControllerBase and its subtypes.
            if (!SinkStructuralMatchBC662D91BBEB4938A317D8ECCCDEA642.superTypeMetasContains(enclosingType, "Microsoft.AspNetCore.Mvc.ControllerBase")) {
                return;
            }


            // File() with no arguments has nothing to report.
            List<IRExpression> realArglist = SinkStructuralMatchBC662D91BBEB4938A317D8ECCCDEA642.this.getRealArglist(funCall);
            if (realArglist.isEmpty()) {
                return;
            }
            IRExpression irExpression = realArglist.get(0);
            if (irExpression == null) {
                return;
            }
            // With no written type the string test can't be made, so the argument is skipped
            // rather than reported.
            Type typeAsWritten = irExpression.getTypeAsWritten();
            if (typeAsWritten == null) {
                return;
            }
            // File(path) with a System.String argument is skipped, while File(bytes,
            // "application/pdf") records bytes.
            if ("System.String".equals(SinkStructuralMatchBC662D91BBEB4938A317D8ECCCDEA642.getTypeName(typeAsWritten))) {
                //filename
                return;
            }
            expressionList.add(irExpression);
        }

        /**
         * match runs first; defaultVisit then carries the walk onward.
         */
        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);

            super.defaultVisit(funCall, data);
            return null;
        }
    }





    /**
     * Constant identifier of this rule.
     */
    @Override
    public String getRuleID() {
        return "BC662D91-BBEB-4938-A317-D8ECCCDEA642";
    }
}
