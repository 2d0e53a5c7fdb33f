/*
 * Collects, from an IR block, the second argument of each constructor call on a type that passes
 * the super-type check for PasswordDeriveBytes or Rfc2898DeriveBytes. matchBody sends a new
 * MyNSTVisitorAdapter over the block, and match filters each visited call and stores the argument.
 * matchBody then pairs every stored expression with AccessPath.IDENTITY, so the caller gets one
 * pair per matching constructor call.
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

public class SinkStructuralMatch5B99BCE949594A64AE378A33629A4F9B extends SinkStructuralMatch{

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
        return "5B99BCE9-4959-4A64-AE37-8A33629A4F9B";
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);

            super.defaultVisit(funCall, data);
            return null;
        }

        private void match(IRFunCall funCall) {
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            String funName = funMeta.getSimpleName();
            // 只处理构造函数
            boolean isConstructor = funMeta.isConstructor();
            // A call counts as a constructor when the metadata flags it as one or when its simple
            // name is the literal init^; either alone is enough.
            if (!isConstructor && !"init^".equals(funName)) {
                return;
            }
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }
            // Passing either of the two type checks is enough; the call is dropped only when both
            // fail.
            if (!superTypeMetasContains(enclosingType,"System.Security.Cryptography.PasswordDeriveBytes") && !superTypeMetasContains(enclosingType,"System.Security.Cryptography.Rfc2898DeriveBytes")) {
                return;
            }
            List<IRExpression> realArglist = getRealArglist(funCall);
            // Index 1 is read, so at least two real arguments are needed; for a call with
            // arguments (a, b, c), the recorded expression is b.
            if (realArglist == null || realArglist.size() < 2) {
                return;
            }
            IRExpression expression = realArglist.get(1);
            if (expression == null) {
                return;
            }
            // No check is made on the argument's type, so any non-null second argument is
            // recorded.
            expressionList.add(expression);

        }
    }
}
