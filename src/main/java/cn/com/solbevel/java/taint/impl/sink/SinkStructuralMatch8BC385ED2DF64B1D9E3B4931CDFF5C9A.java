/*
 * Reports the expression of each return statement whose enclosing function's metadata carries
 * WebMethodAttribute, unless the declared return type name matches the boolean pattern. matchBody
 * runs a new visitor that acts only on return statements. The visitor collects their expressions
 * in visit order, and each is then paired with the identity access path.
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

public class SinkStructuralMatch8BC385ED2DF64B1D9E3B4931CDFF5C9A extends SinkStructuralMatch {
    /**
     * matches() requires the whole name to fit. "bool", or any name starting with "bool", matches
     * the first alternative, and "System.Boolean" matches the second. "System.String" matches
     * neither, so returns from such a method are reported.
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
         * The return is matched before defaultVisit goes into its expression.
         */
        @Override
        public Object visit(IRReturnStmt node, Object data) {
            match(node);
            super.defaultVisit(node, data);
            return null;
        }

        /**
         * The checks start at the enclosing declaration and end at the returned expression. A
         * return with no enclosing declaration, no function metadata or no return type is ignored.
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
            // An empty or missing type name skips the boolean filter, so such returns are still
            // reported.
            if (!StringUtil.isEmpty(returnTypeName)) {
                if (PATTERN.matcher(returnTypeName).matches()) return;
            }
            IRExpression expression = node.getExpression();
            // A bare return has no expression to report.
            if (expression == null) return;
            expressionList.add(expression);
        }
    }

    /**
     * 获取ruleId(UUID类型)
     */
    @Override
    public String getRuleID() {
        return "8BC385ED-2DF6-4B1D-9E3B-4931CDFF5C9A";
    }

    /**
     * The result follows the order in which return statements were visited, and is empty when none
     * qualify.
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
