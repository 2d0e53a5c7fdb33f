/*
 * Reports the first argument of each resolved call to
 * set_ServerCertificateCustomValidationCallback whose declaring type passes the
 * System.Net.Http.HttpClientHandler supertype check, for use as a taint sink. matchBody creates a
 * fresh visitor and has the body drive it through every IRFunCall. It then wraps each collected
 * argument with AccessPath.IDENTITY. The checks in match run in order: resolution, simple name,
 * declaring type, then arguments. Any failed step returns without recording.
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

public class SinkStructuralMatch47B7A5C528D8423AA9ECC24F5F8AF84D extends SinkStructuralMatch {


    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        /**
         * Filled only by match during one traversal and read once by matchBody afterwards.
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

            //追查方法名是不是"set_ServerCertificateCustomValidationCallback"
            String funName = funMeta.getSimpleName();
            // Exact, case-sensitive comparison; the literal is the receiver, so a null simple name
            // simply fails the test.
            if (!"set_ServerCertificateCustomValidationCallback".equals(funName)) {
                return;
            }

            //追查函数定义的类型
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }

            //判断类型是System.Net.Http.HttpClientHandler
            if (!superTypeMetasContains(enclosingType, "System.Net.Http.HttpClientHandler")) {
                return;
            }

            //取第一个参数,并且做判空处理
            List<IRExpression> realArglist = getRealArglist(funCall);
            if (realArglist.isEmpty()) {
                return;
            }

            // Only index 0 is recorded and later arguments are ignored; a null entry is skipped,
            // so the list never holds nulls.
            IRExpression irExpression = realArglist.get(0);
            if (irExpression == null) {
                return;
            }
            expressionList.add(irExpression);
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            // Because match runs first, an outer call is recorded before any call found beneath
            // it.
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
            // Every pair uses AccessPath.IDENTITY, in the order match recorded the arguments; no
            // matching calls gives an empty list.
            Pair<IRExpression, AccessPath> cleanseStructuralMatch = Pair.of(expression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(cleanseStructuralMatch);
        }

        return cleanseStructuralMatchList;
    }

    @Override
    public String getRuleID() {
        return "47B7A5C5-28D8-423A-A9EC-C24F5F8AF84D";
    }
}
