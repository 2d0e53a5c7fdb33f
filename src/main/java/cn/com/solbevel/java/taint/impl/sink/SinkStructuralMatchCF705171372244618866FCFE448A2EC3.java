/*
 * Reports variable-access arguments of calls whose resolved target overrides a function declared
 * on a supertype annotated with System.ServiceModel.ServiceContractAttribute. matchBody walks the
 * block with a fresh MyNSTVisitorAdapter, whose visit hook runs match on each function call before
 * default handling. match fills the visitor's list, and matchBody wraps each collected expression
 * with AccessPath.IDENTITY. The first argument acts as a gate: only calls whose first argument is
 * a plain variable access are examined further.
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

public class SinkStructuralMatchCF705171372244618866FCFE448A2EC3 extends SinkStructuralMatch {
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
        return "CF705171-3722-4461-8866-FCFE448A2EC3";
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList;

        public MyNSTVisitorAdapter() {
            this.expressionList = new ArrayList<>();
        }

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        @Override
        public Object visit(IRFunCall node, Object data) {
            // Matching before defaultVisit tests the call node itself ahead of the adapter's
            // default handling of it.
            this.match(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void match(IRFunCall irFunCall) {

            FunMeta funMeta = irFunCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }


            List<IRExpression> realArglist = getRealArglist(irFunCall);

            // A call with no real arguments stops here, before get(0) would throw on an empty
            // list.
            if (realArglist.isEmpty()) {
                return;
            }
            IRExpression expression1 = realArglist.get(0);
            // The first argument must be an IRVarAccess: for f(x, 1, y) the call goes on, while
            // for f(1, x) it is dropped even though x is a variable.
            if(!(expression1 instanceof IRVarAccess)) {
                return;
            }

            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }

            // Collect variable arguments of calls to methods that override a service contract operation
            FSet<TypeMeta> supers = enclosingType.getSupers();
            // Each supertype is checked on its own, so if two supertypes qualify, the same
            // arguments are added once for each of them.
            for(TypeMeta aSuper : supers) {
                if(typeMetaAnnotationsContains(aSuper, "System.ServiceModel.ServiceContractAttribute")) {
                    FList<FunMeta> localFunctions = aSuper.getLocalFunctions();

                    // overrides is asked against each function declared locally on the annotated
                    // supertype, and a single hit is enough.
                    if(localFunctions.stream()
                            .anyMatch(f -> funMeta.overrides(f))) {
                        for (IRExpression expression : realArglist) {
                            // Only variable accesses are kept: for f(x, 1, y) both x and y are
                            // recorded and the literal is not.
                            if (expression instanceof IRVarAccess) {
                                expressionList.add(expression);
                            }
                        }
                    }
                }
            }
        }
    }
}
