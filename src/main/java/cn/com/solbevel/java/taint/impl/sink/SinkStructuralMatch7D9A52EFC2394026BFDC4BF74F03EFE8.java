/*
 * Reports the variable-access arguments of calls to functions that override a function declared on
 * a super type annotated with System.ServiceModel.ServiceContractAttribute. match requires a
 * resolved function and a first argument that is a variable access. It then walks the supers of
 * the declaring type, keeps those carrying the annotation, and checks whether the called function
 * overrides any of their local functions. matchBody runs a fresh visitor over the block and pairs
 * each recorded argument with AccessPath.IDENTITY.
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
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

public class SinkStructuralMatch7D9A52EFC2394026BFDC4BF74F03EFE8 extends SinkStructuralMatch {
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
        return "7D9A52EF-C239-4026-BFDC-4BF74F03EFE8";
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        @Override
        public Object visit(IRFunCall node, Object data) {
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
            IRExpression firstArg = realArglist.get(0);
            // Calls whose first argument is a literal or any other non-variable expression are
            // dropped outright, even if later arguments are variable accesses.
            if (!(firstArg instanceof IRVarAccess)) {
                return;
            }
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }
            FSet<TypeMeta> supers = enclosingType.getSupers();
            // Each qualifying super adds the arguments again, so a call matching two annotated
            // supers produces each argument twice.
            for (TypeMeta aSuper : supers) {
                boolean isWCF = typeMetaAnnotationsContains(aSuper, "System.ServiceModel.ServiceContractAttribute");
                if (!isWCF) {
                    continue;
                }
                FList<FunMeta> localFunctions = aSuper.getLocalFunctions();
                // overrides is tested against every local function of the annotated type, and one
                // match is enough to proceed.
                if (!localFunctions.stream().anyMatch(f -> funMeta.overrides(f))) {
                    continue;
                }
                // Only IRVarAccess arguments are kept; for a call (x, "a", y) where x and y are
                // variables, x and y are recorded and the literal is skipped.
                for (IRExpression expression : realArglist) {
                    if (expression instanceof IRVarAccess) {
                        expressionList.add(expression);
                    }
                }
            }
        }
    }
}
