/*
 * Reports the first argument of each resolved CreateFromName call whose declaring type passes the
 * System.Security.Cryptography.CryptoConfig supertype check, for use as a taint sink. matchBody
 * runs a new visitor over one IR body. The visitor's visit hook calls match on every IRFunCall
 * before continuing the default traversal. matchBody then pairs each recorded argument with
 * AccessPath.IDENTITY.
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

public class SinkStructuralMatch4DAB603D026C45FB80856DC90B895F34 extends SinkStructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        /**
         * Per-traversal list: a new visitor is built for each matchBody call, so results from
         * earlier bodies never leak in.
         */
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        private void match(IRFunCall funCall) {
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }

            //追查方法名是不是"CreateFromName"
            String funName = funMeta.getSimpleName();
            // Exact, case-sensitive comparison; because the literal is the receiver, a null name
            // fails rather than throwing.
            if (!"CreateFromName".equals(funName)) {
                return;
            }

            //追查函数定义的类型
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }

            //判断类型是System.Security.Cryptography.CryptoConfig
            if (!superTypeMetasContains(enclosingType, "System.Security.Cryptography.CryptoConfig")) {
                return;
            }

            //取第一个参数,并且做判空处理
            List<IRExpression> realArglist = getRealArglist(funCall);
            if (realArglist.isEmpty()) {
                return;
            }

            // Only the first argument is recorded, whatever the call's arity; for
            // CreateFromName(name) that is name, and a null entry is skipped.
            IRExpression irExpression = realArglist.get(0);
            if (irExpression == null) {
                return;
            }
            expressionList.add(irExpression);
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            // match precedes the recursive visit, so outer calls enter the list before nested
            // ones.
            super.defaultVisit(funCall, data); //将函数中的ir做递归查找。
            return null;
        }
    }


    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<>();

        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);  //body实现遍历ir树。
        List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();  //将匹配到到ir做切面存储进去

        //将ir切面作为规则的sink
        for (IRExpression expression : expressionList) {
            // Each recorded argument is paired with AccessPath.IDENTITY; a body without matching
            // calls returns an empty list.
            Pair<IRExpression, AccessPath> cleanseStructuralMatch = Pair.of(expression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(cleanseStructuralMatch);
        }

        return cleanseStructuralMatchList;
    }

    @Override
    public String getRuleID() {
        return "4DAB603D-026C-45FB-8085-6DC90B895F34";
    }
}
