/*
 * Reports the expression of each return statement inside a function that carries
 * System.Web.Services.WebMethodAttribute and whose declared return type is not boolean-like. The
 * visitor handles return statements only. For each one it climbs to the enclosing function
 * declaration to read that function's metadata, then adds the returned expression to its list.
 * matchBody pairs each collected expression with AccessPath.IDENTITY.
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

/**
 * Flags values returned from WebMethod functions whose return type is not boolean.
 */
public class SinkStructuralMatch272CFFC4FABF4568914A49D9819B3049 extends SinkStructuralMatch {
    /**
     * Whole-name match on the return type name: bool, boolean, System.Boolean and any other name
     * starting with bool are excluded, while names such as string or System.Int32 are reported.
     */
    private static final Pattern PATTERN2 = Pattern.compile("bool.*|System\\.Boolean");

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        @Override
        public Object visit(IRReturnStmt node, Object data) {
            match(node);
            super.defaultVisit(node, data);
            return null;
        }

        /**
         * The function's attribute and return type are read again for every return statement, so a
         * qualifying function with three returns is checked three times and can add three
         * expressions.
         */
        private void match(IRReturnStmt returnStmt) {

            IRFunDecl funDecl = returnStmt.getEnclosingFunDecl();
            if (funDecl == null) {
                return;
            }
            FunMeta funMeta = funDecl.getMetaData();
            if (funMeta == null) {
                return;
            }
            //当前函数是否有目标Attribute
            if (!funMetaAnnotationsContains(funMeta, "System.Web.Services.WebMethodAttribute")) {
                return;
            }
            Type returnType = funMeta.getReturnType();
            // A function with no resolved return type is never reported.
            if (returnType == null) {
                return;
            }
            if (PATTERN2.matcher(getTypeName(returnType)).matches()) {
                return;
            }
            IRExpression expression = returnStmt.getExpression();
            // A return whose expression is null adds nothing, so only returns that carry a value
            // are reported.
            if (expression == null) {
                return;
            }
            this.expressionList.add(expression);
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
        return "272CFFC4-FABF-4568-914A-49D9819B3049";
    }

}
