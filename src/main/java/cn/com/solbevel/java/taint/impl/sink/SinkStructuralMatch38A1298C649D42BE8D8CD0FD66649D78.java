/*
 * Finds calls whose resolved target overrides a function declared on a supertype annotated with
 * System.ServiceModel.ServiceContractAttribute, and reports those calls' variable-access arguments
 * as sink expressions. matchBody runs a fresh MyNSTVisitorAdapter over one IR body. Its visit hook
 * calls match on each IRFunCall and then continues the default traversal. match appends qualifying
 * arguments to the visitor's list, and matchBody then pairs each collected expression with
 * AccessPath.IDENTITY, keeping the order in which they were collected.
 */
package cn.com.solbevel.java.taint.impl.sink;

import cn.com.solbevel.java.taint.SinkStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class SinkStructuralMatch38A1298C649D42BE8D8CD0FD66649D78 extends SinkStructuralMatch {

    /**
     * Holds per-traversal state; matchBody creates a new instance for each body, so expressions
     * never carry over from one body to the next.
     */
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        @Override
        public Object visit(IRFunCall node, Object data) {
            // Matching runs before defaultVisit, so this call's arguments enter the list ahead of
            // those from any call reached further down the tree.
            match(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void match(IRFunCall irFunCall) {
            FunMeta funMeta = irFunCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }

            List<IRExpression> realArglist = getRealArglist(irFunCall);
            if (realArglist.isEmpty()) {
                return;
            }

            // The first argument gates the whole call: f(a, "x", b) with a and b as variable
            // accesses continues, while f("x", a) is dropped here even though a is a variable
            // access.
            IRExpression firstArgument = realArglist.get(0);
            if (!(firstArgument instanceof IRVarAccess)) {
                return;
            }


            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }
            FSet<TypeMeta> supers = enclosingType.getSupers();
            // Each supertype is judged on its own; it qualifies only when it carries the
            // annotation and at least one of its local functions is overridden by the resolved
            // callee.
            for (TypeMeta aSuper : supers) {
                if (!typeMetaAnnotationsContains(aSuper, "System.ServiceModel.ServiceContractAttribute")) {
                    continue;
                }

                FList<FunMeta> localFunctions = aSuper.getLocalFunctions();

                if (!localFunctions.stream().anyMatch(f -> funMeta.overrides(f))) {
                    continue;
                }

                // Only IRVarAccess arguments are kept, so for f(a, "x", b) the list receives a and
                // b and skips the literal.
                for (IRExpression expression : realArglist) {
                    if (expression instanceof IRVarAccess) {
                        expressionList.add(expression);
                    }
                }
            }

        }
    }


    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<>();

        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();
        // Each expression becomes a pair with AccessPath.IDENTITY; an empty body, or one with no
        // matching calls, yields an empty list.
        for (IRExpression expression : expressionList) {
            Pair<IRExpression, AccessPath> cleanseStructuralMatch = Pair.of(expression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(cleanseStructuralMatch);
        }

        return cleanseStructuralMatchList;

    }

    @Override
    public String getRuleID() {
        return "38A1298C-649D-42BE-8D8C-D0FD66649D78";
    }
}
