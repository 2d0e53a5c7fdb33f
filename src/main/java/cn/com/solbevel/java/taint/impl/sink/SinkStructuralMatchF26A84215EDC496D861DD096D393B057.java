/*
 * Finds calls to a method named FromSql on a type whose supertypes include
 * Microsoft.EntityFrameworkCore.RelationalQueryableExtensions, and reports every real argument
 * after the first. matchBody runs a fresh MyNSTVisitorAdapter over the block, and the visitor's
 * visit hook calls match on each function call. match appends the chosen arguments to the
 * visitor's list. matchBody then wraps each one with AccessPath.IDENTITY, keeping argument order
 * within a call.
 */
package cn.com.solbevel.java.taint.impl.sink;

import cn.com.solbevel.java.taint.SinkStructuralMatch;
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

public class SinkStructuralMatchF26A84215EDC496D861DD096D393B057 extends SinkStructuralMatch {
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
        return "F26A8421-5EDC-496D-861D-D096D393B057";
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
            if (!funName.equals("FromSql")) {
                return;
            }
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }

            // A FromSql method on a type without this supertype is ignored; the check uses the
            // inherited helper and the fully qualified name.
            if (!superTypeMetasContains(enclosingType, "Microsoft.EntityFrameworkCore.RelationalQueryableExtensions")) {
                return;
            }

            List<IRExpression> realArglist = getRealArglist(funCall);
            if (realArglist == null) {
                return;
            }
            // An empty list stops here; with exactly one argument the loop below runs zero times,
            // so nothing is added.
            if (realArglist.size() < 1) {
                return;
            }

            // The first argument is kept only for the identity comparison in the loop.
            IRExpression first = realArglist.get(0);

            // Starting at index 1 leaves the first argument out: for arguments (source, sql, p1)
            // the expressions sql and p1 are recorded.
            for (int i = 1; i < realArglist.size(); i++) {

                IRExpression irExpression = realArglist.get(i);
                // A null entry is passed over with continue, so later arguments of the same call
                // are still examined.
                if (irExpression == null) {
                    continue;
                }

                // This is reference comparison, not equals: a later argument is skipped only when
                // it is the very same node object as the first.
                if (irExpression == first) {
                    continue;
                }

                expressionList.add(irExpression);
            }

        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            // Matching precedes defaultVisit, so the call node is tested before the adapter's
            // default handling of it.
            this.match(funCall);
            super.defaultVisit(funCall, data);
            return null;
        }
    }
}
