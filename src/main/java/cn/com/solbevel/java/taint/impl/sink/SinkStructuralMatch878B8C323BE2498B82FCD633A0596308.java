/*
 * Reports the second real argument of each FromSql call, provided the callee's declaring type has
 * RelationalQueryableExtensions among its supertypes and the argument's written type is not
 * System.FormattableString. matchBody runs a new visitor over the body. The visitor checks each
 * call node, collects the matching arguments in visit order and hands them back, and each one is
 * then paired with the identity access path.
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
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 Calls to FromSql declared on RelationalQueryableExtensions whose
 second argument is not a System.FormattableString.
 */

public class SinkStructuralMatch878B8C323BE2498B82FCD633A0596308 extends SinkStructuralMatch {
    private static final Pattern PATTERN = Pattern.compile("(Unsafe)?Deserialize(MethodResponse)?");

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList = new ArrayList<>();

        public MyNSTVisitorAdapter() {

        }

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        /**
         * The name, the declaring type and the argument are checked in turn, and the first failure
         * returns. With real arguments (q, s), s is reported when its type is a plain string. s is
         * skipped when its written type is System.FormattableString.
         */
        private void match(IRFunCall node) {
            FunMeta funMeta = node.getPrimaryFunResolution();
            if (funMeta == null) return;
            String funName = funMeta.getSimpleName();
            if (!funName.equals("FromSql")) return;

            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) return;
            if (!superTypeMetasContains(enclosingType, "Microsoft.EntityFrameworkCore.RelationalQueryableExtensions")) return;

            List<IRExpression> realArglist = getRealArglist(node);
            // A null list or one with fewer than two real arguments has no second argument to
            // inspect, so the call is ignored.
            if (realArglist == null || realArglist.size() < 2) return;
            IRExpression irExpression = realArglist.get(1);
            if (irExpression == null) return;
            Type type = irExpression.getTypeAsWritten();
            if (type == null) return;
            // Because the null check on the type comes first, an argument with no written type is
            // dropped rather than reported.
            if ("System.FormattableString".equals(getTypeName(type))) return;

            expressionList.add(irExpression);
        }

        /**
         * The call is matched before its children are visited, so calls nested inside its
         * arguments are still examined afterwards.
         */
        @Override
        public Object visit(IRFunCall node, Object data) {
            match(node);
            super.defaultVisit(node, data);
            return null;
        }
    }

    /**
     * 获取ruleId(UUID类型)
     */
    @Override
    public String getRuleID() {
        return "878B8C32-3BE2-498B-82FC-D633A0596308";
    }

    /**
     * Returns one identity-path pair for each collected argument, or an empty list when nothing
     * matched.
     */
    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<Pair<IRExpression, AccessPath>>();
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();
        for (IRExpression irExpression : expressionList) {
            Pair<IRExpression, AccessPath> cleanseStructuralMatch = Pair.of(irExpression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(cleanseStructuralMatch);
        }
        return cleanseStructuralMatchList;
    }

}
