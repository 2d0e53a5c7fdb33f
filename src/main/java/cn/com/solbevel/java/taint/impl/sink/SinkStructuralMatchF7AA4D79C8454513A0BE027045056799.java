/*
 * Finds calls to a method named File on a type whose supertypes include
 * Microsoft.AspNetCore.Mvc.ControllerBase, and reports the third real argument only when its
 * written type is exactly System.String. matchBody runs a fresh MyNSTVisitorAdapter over the
 * block, and the visitor's visit hook sends each function call to match. match appends the
 * qualifying argument to the visitor's list. matchBody pairs each collected expression with
 * AccessPath.IDENTITY in collection order.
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

public class SinkStructuralMatchF7AA4D79C8454513A0BE027045056799 extends SinkStructuralMatch {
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
        // Returns the hyphenated form of the identifier embedded in the class name.
        return "F7AA4D79-C845-4513-A0BE-027045056799";
    }

    /**
     * The group is optional, so with matches() exactly two names are accepted: ExecuteSqlCommand
     * and ExecuteSqlCommandAsync.
     */
    private static final Pattern PATTERN2 = Pattern.compile("ExecuteSqlCommand(Async)?");

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList;

        public MyNSTVisitorAdapter() {
            this.expressionList = new ArrayList<>();
        }

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        private void match(IRFunCall funCall) {
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }

            String funName = funMeta.getSimpleName();
            // The name test is exact and case-sensitive, so a method called file or Files does not
            // pass.
            if (!funName.equals("File")) {
                return;
            }
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }

            // The inherited helper compares the enclosing type's supertypes with the fully
            // qualified ControllerBase name.
            if(!superTypeMetasContains(enclosingType,"Microsoft.AspNetCore.Mvc.ControllerBase")){
                return;
            }

            List<IRExpression> realArglist = getRealArglist(funCall);
            if (realArglist == null) {
                return;
            }
            // Index 2 is the third argument, so calls with fewer than three real arguments are
            // skipped; for arguments (a, b, c, d) only c is tested.
            if (realArglist.size() >=3){
                IRExpression irExpression = realArglist.get(2);
                if (irExpression == null) {
                    return;
                }

                Type typeAsWritten = irExpression.getTypeAsWritten();
                // An argument with no written type cannot be compared by name, so the call adds
                // nothing.
                if (typeAsWritten == null) {
                    return;
                }

                String typeName = getTypeName(typeAsWritten);

                // Only an argument whose type name is exactly System.String is kept; any other
                // type name drops the call.
                if(!"System.String".equals(typeName)){
                    return;
                }

                expressionList.add(irExpression);
            }

        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            // The call is matched before defaultVisit, and matchBody does not read the null that
            // visit returns.
            this.match(funCall);
            super.defaultVisit(funCall, data);
            return null;
        }
    }
}
