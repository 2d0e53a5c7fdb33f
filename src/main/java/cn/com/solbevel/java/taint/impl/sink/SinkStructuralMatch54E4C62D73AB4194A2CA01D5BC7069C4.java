/*
 * Records the first argument of each File call declared on a type passing the
 * Microsoft.AspNetCore.Mvc.ControllerBase supertype check. The argument must have a written type
 * whose name is not System.String. matchBody builds a new visitor for the body, lets the body walk
 * it over every IRFunCall, and converts the recorded arguments into pairs with
 * AccessPath.IDENTITY. Each check in match returns early on failure, so one call contributes at
 * most one expression.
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

public class SinkStructuralMatch54E4C62D73AB4194A2CA01D5BC7069C4 extends SinkStructuralMatch {
    private static final Pattern PATTERN2 = Pattern.compile("ExecuteSqlCommand(Async)?");

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        /**
         * Per-traversal state: read by matchBody after the walk and never shared between bodies.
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
            // Only the exact, case-sensitive simple name File passes; all other calls are ignored
            // before any type lookup.
            if (!funName.equals("File")) {
                return;
            }


            // This is the declaring type of the resolved function, so the supertype test below
            // concerns the callee's class, not the receiver's.
            TypeMeta enclosingType = funMeta.getEnclosingType();  //函数方法定义的类型
            if (enclosingType == null) {
                return;
            }

            //判断“定义这个函数的类型的元数据”是Microsoft.AspNetCore.Mvc.ControllerBase的子类型。
            if (!superTypeMetasContains(enclosingType, "Microsoft.AspNetCore.Mvc.ControllerBase")) {
                return;
            }


            //取第一个参数,并且做判空处理
            List<IRExpression> realArglist = getRealArglist(funCall);
            // An empty argument list ends the match, which is why index 0 can be read directly
            // below.
            if (realArglist.isEmpty()){
                return;
            }

            //第一个参数的类型不能为System.String
            IRExpression irExpression = realArglist.get(0);
            // A null first argument, or one with no written type, is dropped without being
            // recorded.
            if (irExpression == null){
                return;
            }


            Type typeAsWritten = irExpression.getTypeAsWritten();
            if (typeAsWritten == null){
                return;
            }

            String simpleName = getTypeName(typeAsWritten);
            // Only a type named exactly System.String is rejected: File(stream, "text/plain"),
            // with a non-string first argument, records stream, while File("a.txt", ...) records
            // nothing.
            if (simpleName.equals("System.String")){
                return;
            }


            expressionList.add(irExpression);
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            // Matching first means an outer call's argument enters the list before those of calls
            // nested beneath it.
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
            // Each recorded expression is paired with AccessPath.IDENTITY, in traversal order; no
            // matches gives an empty list.
            Pair<IRExpression, AccessPath> cleanseStructuralMatch = Pair.of(expression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(cleanseStructuralMatch);
        }

        return cleanseStructuralMatchList;
    }

    @Override
    public String getRuleID() {
        return "54E4C62D-73AB-4194-A2CA-01D5BC7069C4";
    }
}
