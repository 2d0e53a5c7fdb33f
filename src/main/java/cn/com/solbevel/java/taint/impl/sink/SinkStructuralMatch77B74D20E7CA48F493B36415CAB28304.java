/*
 * Reports the value returned from methods carrying System.Web.Services.WebMethodAttribute whose
 * return type is not boolean. The visitor hooks return statements rather than calls. From each
 * return it walks to the enclosing function declaration to read the metadata, then records the
 * returned expression. matchBody then wraps each record with AccessPath.IDENTITY.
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

public class SinkStructuralMatch77B74D20E7CA48F493B36415CAB28304 extends SinkStructuralMatch {
    /**
     * Return-type names that exempt a method are anything starting with bool, such as bool or
     * boolean, or exactly System.Boolean. matches() needs the whole name to fit, so Boolean alone
     * does not match.
     */
    private static final Pattern PATTERN2 = Pattern.compile("bool.*|System\\.Boolean");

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
        return "77B74D20-E7CA-48F4-93B3-6415CAB28304";
    }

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
         * Every return in a qualifying method is recorded separately, so a method with three
         * return statements contributes three expressions.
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
            if (!funMetaAnnotationsContains(funMeta,"System.Web.Services.WebMethodAttribute")){
                return;
            }
            Type returnType = funMeta.getReturnType();
            if (returnType == null) {
                return;
            }
            // The type name from getTypeName is tested against PATTERN2; a matching name ends the
            // match before the expression is read.
            String simpleName = getTypeName(returnType);
            if (PATTERN2.matcher(simpleName).matches()) {
                return;
            }
            IRExpression expression = returnStmt.getExpression();
            // A bare return with no value gives a null expression and records nothing.
            if(expression == null){
                return;
            }
            expressionList.add(expression);
        }
    }
}
