/*
 * Reports the argument of single-argument HashAlgorithm.Create calls as a sink. matchBody walks
 * the block with a fresh MyNSTVisitorAdapter. The visitor's visit calls match for every function
 * call. match keeps a call only if it is named Create, belongs to HashAlgorithm or a subtype, and
 * has exactly one real argument. Each kept argument is paired with AccessPath.IDENTITY.
 */
package cn.com.solbevel.java.taint.impl.sink;

import cn.com.solbevel.java.taint.SinkStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

//sink: the single argument of HashAlgorithm.Create(name) calls, e.g. HMACMD5.Create(hashStr)
public class SinkStructuralMatchCA37F4BBA9D54BFBB2DA1F74A4685556 extends SinkStructuralMatch {

    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<>();
        // Each body gets its own visitor and therefore its own result list.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();
        for (IRExpression expression : expressionList) {
            Pair<IRExpression, AccessPath> cleanseStructuralMatch = Pair.of(expression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(cleanseStructuralMatch);
        }

        return cleanseStructuralMatchList;
    }

    /**
     * Collects the name argument of each matching Create call during the walk.
     */
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        /**
         * At most one expression per call; the first failed check returns.
         */
        private void match(IRFunCall funCall) {
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            String funName = funMeta.getSimpleName();
            // Constant-first equals also handles a null name without throwing.
            if (!"Create".equals(funName)) {
                return;
            }
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }
            // HMACMD5.Create resolves to a HashAlgorithm subtype and so passes.
            if (!SinkStructuralMatchCA37F4BBA9D54BFBB2DA1F74A4685556.superTypeMetasContains(enclosingType, "System.Security.Cryptography.HashAlgorithm")) {
                return;
            }


            List<IRExpression> realArglist = SinkStructuralMatchCA37F4BBA9D54BFBB2DA1F74A4685556.this.getRealArglist(funCall);
            // Parameterless Create() is skipped; only the Create(name) form is reported.
            if (realArglist.size() != 1) {
                return;
            }
            IRExpression firstArg = realArglist.get(0);
            if (firstArg == null) {
                return;
            }
            // For HMACMD5.Create(hashStr), hashStr is recorded.
            expressionList.add(firstArg);
        }

        /**
         * match precedes defaultVisit, so outer calls are checked first.
         */
        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);

            super.defaultVisit(funCall, data);
            return null;
        }
    }



    /**
     * Constant identifier of this rule.
     */
    @Override
    public String getRuleID() {
        return "CA37F4BB-A9D5-4BFB-B2DA-1F74A4685556";
    }
}
