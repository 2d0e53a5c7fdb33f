/*
 * Reports the third real argument of ExecuteSqlCommand and ExecuteSqlCommandAsync calls whose
 * declaring type has RelationalDatabaseFacadeExtensions among its supertypes. matchBody runs a new
 * visitor that checks every call node and collects matching arguments in visit order. Each
 * argument is then paired with the identity access path.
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
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 Calls to ExecuteSqlCommand or ExecuteSqlCommandAsync declared on
 RelationalDatabaseFacadeExtensions; the third argument is reported.
 */

public class SinkStructuralMatch9EF25CA9A7104510ABA7F36260121C96 extends SinkStructuralMatch {
    /**
     * matches() needs the whole name to fit. "ExecuteSqlCommand" and "ExecuteSqlCommandAsync"
     * pass, while "ExecuteSqlCommandRaw" fails because of the extra suffix.
     */
    private static final Pattern PATTERN = Pattern.compile("ExecuteSqlCommand(Async)?");

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList = new ArrayList<>();

        public MyNSTVisitorAdapter() {

        }

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        /**
         * The reported argument's type is never checked. Any call that passes the name and
         * declaring-type tests and has at least three real arguments reports the one at index 2.
         */
        private void match(IRFunCall node) {
            FunMeta funMeta = node.getPrimaryFunResolution();
            if (funMeta == null) return;
            String funName = funMeta.getSimpleName();
            if (!PATTERN.matcher(funName).matches()) return;

            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) return;
            if (!superTypeMetasContains(enclosingType, "Microsoft.EntityFrameworkCore.RelationalDatabaseFacadeExtensions")) return;

            List<IRExpression> realArglist = getRealArglist(node);
            // With real arguments (a, b, c), c is reported. With only (a, b), or a null list, the
            // call is ignored.
            if (realArglist == null || realArglist.size() < 3) return;
            IRExpression irExpression = realArglist.get(2);
            if (irExpression == null) return;
            expressionList.add(irExpression);
        }

        /**
         * The call is matched before defaultVisit goes into its children, so nested calls are
         * matched afterwards in the same pass.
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
        return "9EF25CA9-A710-4510-ABA7-F36260121C96";
    }

    /**
     * Returns one identity-path pair per collected argument, in visit order, or an empty list when
     * nothing matched.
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
