/*
 * Marks as cleansed what getFunCallInstance yields for each StartsWith call whose enclosing type's
 * simple name is exactly String, wherever the visitor reaches in a body. Matches collect in the
 * visitor's list, and matchBody returns each one paired with AccessPath.IDENTITY.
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

public class CleanseStructuralMatch3A71749954794C68BA5AFDAED692DC84 extends CleanseStructuralMatch {
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        /**
         * Filled only through match, and read once by matchBody after body.accept returns.
         */
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        private void match(IRFunCall funCall) {
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) return;

            String funName = funMeta.getSimpleName();
            if (!"StartsWith".equals(funName)) return;

            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) return;

            // Only the simple name is compared, so any type named String passes whatever its
            // namespace. equals is called on the result of getSimpleName.
            if (!enclosingType.getSimpleName().equals("String")) return;

            // The arguments of StartsWith are not examined. Only the instance expression is
            // stored, and a null from getFunCallInstance drops the match.
            IRExpression irExpression = getFunCallInstance(funCall);
            if (irExpression == null) return;

            expressionList.add(irExpression);
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            // Calling match first means every visited call is tested before defaultVisit processes
            // it.
            super.defaultVisit(funCall, data);
            return null;
        }
    }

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
        return "3A717499-5479-4C68-BA5A-FDAED692DC84";
    }
}
