/*
 * Walks a block and checks each call that resolves to a constructor, or whose simple name is
 * init^, on a type with System.Text.RegularExpressions.Regex among its supertypes. Only calls with
 * exactly three real arguments are considered. When the third argument is a field access named
 * InfiniteMatchTimeout, the visitor records the first argument. matchBody wraps each recorded
 * expression with AccessPath.IDENTITY.
 */
package cn.com.solbevel.java.taint.impl.sink;

import cn.com.solbevel.java.taint.SinkStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Flags the first argument of Regex constructors called with InfiniteMatchTimeout.
 */
public class SinkStructuralMatch1BF70E7632B547C592DB2AB30A18F207 extends SinkStructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }
        private void match(IRFunCall funCall){
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            String funName=funMeta.getSimpleName();
            // The call passes when either test holds: a call named init^ passes even if it is not
            // marked as a constructor, and a constructor passes whatever its simple name is.
            if(!"init^".equals(funName)&&!funMeta.isConstructor()){
                return;
            }
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }
            if (!superTypeMetasContains(enclosingType,"System.Text.RegularExpressions.Regex")) {
                return;
            }
            List<IRExpression> realArglist=getRealArglist(funCall);
            // Exactly three arguments are required, so a two-argument construction such as new
            // Regex(p, o) is not examined, and neither is any overload with more than three.
            if(realArglist.size()!=3)
            {
                return;
            }
            IRExpression irExpression=realArglist.get(2);
            if(irExpression==null)
            {
                return;
            }
            // Only the name of the field access is compared, not its owner, so any field named
            // InfiniteMatchTimeout in third position qualifies; any other kind of expression
            // there, such as a local variable, is not matched.
            if(irExpression instanceof IRFieldAccess)
            {
                String name = ((IRFieldAccess) irExpression).getName();
                if("InfiniteMatchTimeout".equals(name))
                {
                    IRExpression irExpression0 = realArglist.get(0);
                    if(irExpression0==null)
                    {
                        return;
                    }
                    this.expressionList.add(irExpression0);
                }
            }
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
        return "1BF70E76-32B5-47C5-92DB-2AB30A18F207";
    }

}
