/*
 * Looks for calls named File declared on types with Microsoft.AspNetCore.Mvc.ControllerBase among
 * their supertypes. It reports the first argument whenever that argument's written type name is
 * anything other than System.String. The visitor checks each call during the block walk and
 * collects the qualifying arguments. matchBody wraps each one with AccessPath.IDENTITY and returns
 * them in walk order.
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

/**
 * Flags the first argument of ControllerBase.File calls when it is not a string.
 */
public class SinkStructuralMatch2A40F8EABE1B408B936577C7CC4A7FC4 extends SinkStructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        /**
         * Each check returns early on failure, so one call contributes at most one expression.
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
            if (!superTypeMetasContains(enclosingType, "Microsoft.AspNetCore.Mvc.ControllerBase")) {
                return;
            }
            List<IRExpression> realArglist = getRealArglist(funCall);
            // Only the first argument is read, so any call with at least one real argument
            // proceeds.
            if (realArglist.isEmpty()) {
                return;
            }
            IRExpression irExpression = realArglist.get(0);
            if (irExpression == null) {
                return;
            }
            Type typeAsWritten = irExpression.getTypeAsWritten();
            if (typeAsWritten == null) {
                // An argument with no written type is skipped rather than treated as a non-string.
                return;
            }
            String typeName=getTypeName(typeAsWritten);
            // Any other type name is reported, for example System.Byte[] or System.IO.Stream,
            // provided the written type is known.
            if("System.String".equals(typeName)){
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
        return "2A40F8EA-BE1B-408B-9365-77C7CC4A7FC4";
    }

}
