/*
 * Records every call in a body whose resolved function has an available definition and whose
 * return type's type meta passes superTypeMetasMatches with PATTERN. The call expression itself is
 * stored, not an argument or receiver. matchBody runs a fresh visitor over the body and pairs each
 * stored call with AccessPath.IDENTITY.
 */
package cn.com.solbevel.java.taint.impl.cleanse;

import cn.com.solbevel.java.taint.CleanseStructuralMatch;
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

public class CleanseStructuralMatch2C1FFA80EEC848CEAB65DC2740A0175B extends CleanseStructuralMatch {
    /**
     * The two optional groups cover System.DateTime, System.DateTimeOffset, System.TimeZone and
     * System.TimeZoneInfo.
     */
    private static final Pattern PATTERN = Pattern.compile("System\\.(DateTime(Offset)?|TimeZone(Info)?)");

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        private void match(IRFunCall funCall) {
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            // Unresolved calls and calls without an available definition are both skipped. The
            // null test comes first, so definitionAvailable is never called on null.
            if (funMeta == null || !funMeta.definitionAvailable()) return;

            Type returnType = funMeta.getReturnType();
            // Either link, from function to return type or from return type to type meta, may be
            // null. A null at either step means the call is not recorded.
            if (returnType == null) return;

            TypeMeta typeMeta = returnType.getTypeMeta();
            if (typeMeta == null) return;

            if (!superTypeMetasMatches(typeMeta, PATTERN)) return;

            // The function name is not checked here. Any call whose return type passes is kept.
            expressionList.add(funCall);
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
        return "2C1FFA80-EEC8-48CE-AB65-DC2740A0175B";
    }
}
