/*
 * Records the first argument of each File call that is declared on a type passing the
 * Microsoft.AspNetCore.Mvc.ControllerBase supertype check. The argument is recorded only when it
 * has a written type whose name is not System.String. matchBody runs a fresh visitor over one IR
 * body; its visit hook calls match on each IRFunCall and then descends. Every recorded argument is
 * returned paired with AccessPath.IDENTITY.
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

public class SinkStructuralMatch516660E9DDC640E4AD1ED7B33031AEE8 extends SinkStructuralMatch {
    private static final Pattern PATTERN2 = Pattern.compile("ExecuteSqlCommand(Async)?");

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        /**
         * Filled by match during one traversal, then read once by matchBody; each body gets a new
         * visitor and a new list.
         */
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }


        private void match(IRFunCall funCall) {
            /*
            //检查函数名为File，函数定义的类型: Microsoft.AspNetCore.Mvc.ControllerBase
            不符合直接返回
             */
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            String funName = funMeta.getSimpleName();
            // Only the exact, case-sensitive simple name File lets the call continue.
            if (!funName.equals("File")) {
                return;
            }

            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }
            //判断类型是Microsoft.AspNetCore.Mvc.ControllerBase
            if (!superTypeMetasContains(enclosingType, "Microsoft.AspNetCore.Mvc.ControllerBase")) {
                return;
            }


            //取第一个参数,并且做判空处理
            List<IRExpression> realArglist = getRealArglist(funCall);
            // Both an absent list and an empty one end the match, so index 0 below always exists.
            if (realArglist == null){
                return;
            }
            if (realArglist.size() < 1){
                return;
            }


            //第一个参数的类型不能为System.String
            IRExpression irExpression = realArglist.get(0);  //取第一个
            if (irExpression == null){
                return;
            }

            // Without a written type the argument is dropped rather than recorded.
            Type typeAsWritten = irExpression.getTypeAsWritten();
            if (typeAsWritten == null){
                return;
            }

            // The literal is the receiver of equals, so a null type name counts as not
            // System.String and the argument is kept. File(bytes, "application/pdf"), where bytes
            // has a non-string type name, records bytes; File("report.pdf", ...) records nothing.
            if ("System.String".equals(getTypeName(typeAsWritten))){
                return;
            }

            expressionList.add(irExpression);
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            // match runs before the recursive visit, so calls found deeper in the tree are
            // recorded after their enclosing call.
            super.defaultVisit(funCall, data); //将函数中的ir做递归查找。
            return null;
        }
    }


    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<>();

        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);  //body实现遍历ir树。
        List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();  //将匹配到到表达式做切面存储进去

        //将表达式作为规则的sink
        for (IRExpression expression : expressionList) {
            // Pairs each expression with AccessPath.IDENTITY; a body with no qualifying File call
            // returns an empty list.
            Pair<IRExpression, AccessPath> cleanseStructuralMatch = Pair.of(expression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(cleanseStructuralMatch);
        }

        return cleanseStructuralMatchList;
    }

    @Override
    public String getRuleID() {
        return "516660E9-DDC6-40E4-AD1E-D7B33031AEE8";
    }
}
