/*
 * Reports the value of each return statement inside a method marked
 * System.Web.Services.WebMethodAttribute, unless the method's declared return type name looks
 * boolean. matchBody runs a fresh MyNSTVisitorAdapter over the block, and its visit hook hands
 * each return statement to match. match reads the enclosing declaration's metadata and appends the
 * returned expression. matchBody pairs each result with AccessPath.IDENTITY.
 */
package cn.com.solbevel.java.taint.impl.sink;

import cn.com.solbevel.java.taint.SinkStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

public class SinkStructuralMatchDEF7BC2128A74D0ABF0673D2613E1C27 extends SinkStructuralMatch {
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
        return "DEF7BC21-28A7-4D0A-BF06-73D2613E1C27";
    }

    /**
     * matches() must cover the whole name, so bool, boolean and bool? pass through the first
     * branch and System.Boolean through the second, while Boolean or System.Boolean? do not.
     */
    private static final Pattern PATTERN2 = Pattern.compile("bool.*|System\\.Boolean");
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList;

        public MyNSTVisitorAdapter() {
            this.expressionList = new ArrayList<>();
        }

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        @Override
        public Object visit(IRReturnStmt node, Object data) {
            // Only return statements get this hook, so other node kinds fall to the adapter's
            // default behaviour.
            this.match(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void match(IRReturnStmt returnStmt) {
            // The attribute and return type come from the enclosing declaration, so every return
            // statement in one method gets the same verdict.
            IRFunDecl funDecl = returnStmt.getEnclosingFunDecl();
            if (funDecl == null) {
                return;
            }
            FunMeta funMeta = funDecl.getMetaData();
            if (funMeta == null) {
                return;
            }

            if(!funMetaAnnotationsContains(funMeta,"System.Web.Services.WebMethodAttribute")){
                return;
            }
            Type returnType = funMeta.getReturnType();
            String typeName = getTypeName(returnType);
            // A method declared to return a boolean-like type contributes nothing, whatever its
            // return statements hold.
            if (PATTERN2.matcher(typeName).matches()) {
                return;
            }
            IRExpression expression = returnStmt.getExpression();
            // A bare return carries no expression and has nothing to report.
            if (expression == null) {
                return;
            }
            expressionList.add(expression);
        }
    }
}
