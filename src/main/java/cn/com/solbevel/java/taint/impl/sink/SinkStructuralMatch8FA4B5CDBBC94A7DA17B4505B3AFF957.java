/*
 * Reports the value of each return statement inside a function whose metadata carries
 * WebMethodAttribute, unless the declared return type name is boolean-like. matchBody builds a new
 * visitor, which looks only at return statements and collects their expressions in visit order. It
 * then wraps each expression with the identity access path.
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
import cn.com.solbevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 Returned values of methods carrying the [WebMethod] attribute
 whose return type is not a boolean.
 */

public class SinkStructuralMatch8FA4B5CDBBC94A7DA17B4505B3AFF957 extends SinkStructuralMatch {
    /**
     * The whole name must match. "bool", or any name starting with "bool", matches, and so does
     * exactly "System.Boolean". A method returning "System.Int32" passes the filter, so its
     * returns are reported.
     */
    private static final Pattern PATTERN = Pattern.compile("bool.*|System\\.Boolean");

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList = new ArrayList<>();

        public MyNSTVisitorAdapter() {

        }

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        /**
         * Matching happens before defaultVisit, so the returned expression's own subtree is still
         * walked afterwards.
         */
        @Override
        public Object visit(IRReturnStmt node, Object data) {
            match(node);
            super.defaultVisit(node, data);
            return null;
        }

        /**
         * The checks run in this order: enclosing declaration, its metadata, the attribute, the
         * return type, then the expression. Any missing piece ends the match without adding
         * anything.
         */
        private void match(IRReturnStmt node) {
            IRFunDecl enclosingFunDecl = node.getEnclosingFunDecl();
            if (enclosingFunDecl == null) return;
            FunMeta funMeta = enclosingFunDecl.getMetaData();
            if (funMeta == null) return;
            if (!funMetaAnnotationsContains(funMeta, "System.Web.Services.WebMethodAttribute")) return;
            Type returnType = funMeta.getReturnType();
            if (returnType == null) return;
            String returnTypeName = getTypeName(returnType);
            // When the type name is empty or null, the boolean test is not applied and the return
            // is still reported.
            if (!StringUtil.isEmpty(returnTypeName)) {
                if (PATTERN.matcher(returnTypeName).matches()) return;
            }
            IRExpression expression = node.getExpression();
            // A return with no expression (void style) has nothing to report.
            if (expression == null) return;
            expressionList.add(expression);
        }
    }

    /**
     * 获取ruleId(UUID类型)
     */
    @Override
    public String getRuleID() {
        return "8FA4B5CD-BBC9-4A7D-A17B-4505B3AFF957";
    }

    /**
     * Builds one identity-path pair per collected expression and returns an empty list if none
     * were found.
     */
    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<Pair<IRExpression, AccessPath>>();
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();
        for (IRExpression irExpression : expressionList) {
            Pair<IRExpression, AccessPath> cleanseStructuralMatch = Pair.of(irExpression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(cleanseStructuralMatch);
        }
        return cleanseStructuralMatchList;
    }

}
