/*
 * Reports the second real argument of ExecuteSqlCommand and ExecuteSqlCommandAsync calls declared
 * on a type with Microsoft.EntityFrameworkCore.RelationalDatabaseFacadeExtensions among its
 * supertypes. The argument is skipped when its written type is System.FormattableString. The
 * visitor tests each call during the block walk and gathers the qualifying arguments. matchBody
 * pairs each one with AccessPath.IDENTITY.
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
 *     ExecuteSqlCommand Method
 *     不要直接将字符串或者用户的输入直接拼接到调用此接口中
 */
public class SinkStructuralMatch318931F79A6C421185F2EBD4D6FC16DD extends SinkStructuralMatch {
    /**
     * Used with matches(), so the whole simple name must fit: ExecuteSqlCommand and
     * ExecuteSqlCommandAsync pass, while ExecuteSqlRaw does not.
     */
    private static final Pattern PATTERN2 = Pattern.compile("ExecuteSqlCommand(Async)?");
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        /**
         * Checks run in order, name first, then declaring type, then arguments, then type, and
         * stop at the first failure, so one call adds at most one expression.
         */
        private void match(IRFunCall funCall) {
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            String funName = funMeta.getSimpleName();
            if (!PATTERN2.matcher(funName).matches()) {
                return;
            }
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }
            if (!superTypeMetasContains(enclosingType, "Microsoft.EntityFrameworkCore.RelationalDatabaseFacadeExtensions")) {
                return;
            }
            List<IRExpression> realArglist = getRealArglist(funCall);
            // Index 1 is read, so at least two real arguments are needed; a call with only one is
            // skipped.
            if (realArglist.size() < 2) {
                return;
            }
            IRExpression irExpression = realArglist.get(1);
            if (irExpression == null) {
                return;
            }
            Type typeAsWritten = irExpression.getTypeAsWritten();
            // Only System.FormattableString is exempt; any other name getTypeName returns,
            // including System.String, leads to the argument being reported.
            if ("System.FormattableString".equals(getTypeName(typeAsWritten))) {
                return;
            }
            this.expressionList.add(irExpression);
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            super.defaultVisit(funCall, data);
            return null;
        }
    }


    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> sinkStructuralMatchList = new ArrayList<>();
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();
        for (IRExpression expression : expressionList) {
            Pair<IRExpression, AccessPath> sinkStructuralMatch = Pair.of(expression, AccessPath.IDENTITY);
            sinkStructuralMatchList.add(sinkStructuralMatch);
        }
        return sinkStructuralMatchList;
    }

    @Override
    public String getRuleID() {
        return "318931F7-9A6C-4211-85F2-EBD4D6FC16DD";
    }

}
