/*
 * Walks a method body's IR and records the first real argument of each call resolved to Protect on
 * the type whose unique name is System.Security.Cryptography.ProtectedMemory. The inner visitor
 * collects these arguments into its own list during body.accept. matchBody then pairs each one
 * with AccessPath.IDENTITY. A new visitor is built for each matchBody call, so results from
 * separate bodies never mix.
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

public class CleanseStructuralMatch06C15FB2068541F581D1813E7D134701 extends CleanseStructuralMatch {
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        /**
         * Only match fills this list, in the order calls are visited. It is not deduplicated.
         */
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        private void match(IRFunCall funCall) {
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            // A call with no primary resolution is skipped, as is one whose enclosing type is null
            // (checked below).
            if (funMeta == null) return;

            String funName = funMeta.getSimpleName();
            if (!"Protect".equals(funName)) return;

            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) return;

            // The whole unique name is compared, not just the simple name, so a Protect method on
            // any other type is ignored.
            if (!enclosingType.getUniqueName().equals("System.Security.Cryptography.ProtectedMemory")) return;

            List<IRExpression> realArglist = getRealArglist(funCall);
            // A null or empty argument list adds nothing. Only index 0 is kept, and any further
            // arguments are ignored.
            if (realArglist == null || realArglist.size() < 1) return;

            IRExpression irExpression = realArglist.get(0);
            if (irExpression == null) return;

            expressionList.add(irExpression);
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            // match runs before the node goes to defaultVisit, so each visited call is tested.
            // matchBody does not use the returned null.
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
        return "06C15FB2-0685-41F5-81D1-813E7D134701";
    }
}
