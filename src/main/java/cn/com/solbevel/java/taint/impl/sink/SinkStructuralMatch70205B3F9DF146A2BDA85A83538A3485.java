/*
 * Reports the third argument of calls to a function named File whose declaring type passes the
 * ControllerBase super-type check. The argument is reported only when its type name is
 * System.String. matchBody hands a new MyNSTVisitorAdapter to the block, the visitor collects
 * arguments through match, and matchBody wraps each one with AccessPath.IDENTITY.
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
import cn.com.solbevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class SinkStructuralMatch70205B3F9DF146A2BDA85A83538A3485 extends SinkStructuralMatch{

    @Override
    public String getRuleID() {
        return "70205B3F-9DF1-46A2-BDA8-5A83538A3485";
    }

    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<>();
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();


        for (IRExpression expression : expressionList) {

            // Every collected argument gets the identity access path, so the whole expression is
            // what is reported.
            Pair<IRExpression, AccessPath> sinkStructuralMatch = Pair.of(expression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(sinkStructuralMatch);
        }
        return cleanseStructuralMatchList;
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
            // A null call is ignored here, so match also tolerates being reached with no node.
            if (funCall == null)
                return;
            // 判断实例类型是否为定义的Controller
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            String funName = funMeta.getSimpleName();
            // All further checks sit inside this branch; any other function name falls through and
            // nothing is recorded.
            if (!StringUtil.isEmpty(funName)&&"File".equals(funName)){
                TypeMeta enclosingType = funMeta.getEnclosingType();
                if (enclosingType == null) {
                    return;
                }
                if (!superTypeMetasContains(enclosingType,"Microsoft.AspNetCore.Mvc.ControllerBase")) {
                    return;
                }
                List<IRExpression> realArglist = getRealArglist(funCall);

                // Index 2 is read, so a File call with fewer than three real arguments is skipped;
                // for File(a, b, c), the candidate is c.
                if(realArglist.size() < 3)
                    return;

                IRExpression irExpression = realArglist.get(2);
                if (irExpression == null) {
                    return;
                }

                Type type = irExpression.getTypeAsWritten();
                if (type == null) {
                    return;
                }

                // Only a System.String type name passes; any other type ends the match without
                // recording.
                if (!"System.String".equals(getTypeName(type))) {
                    return;
                }

                expressionList.add(irExpression);
            }
        }
    }
}
