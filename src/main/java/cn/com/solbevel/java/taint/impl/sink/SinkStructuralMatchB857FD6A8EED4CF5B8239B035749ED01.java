/*
 * Reports the first argument of a BinaryFormatter deserialize call whose receiver is a field.
 * matchBody hands the block to a new MyNSTVisitorAdapter. The visitor calls match on every
 * function call it visits, and match keeps only the calls that pass a chain of early-return
 * checks. The kept arguments are returned, each paired with AccessPath.IDENTITY.
 */
package cn.com.solbevel.java.taint.impl.sink;

import cn.com.solbevel.java.taint.SinkStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

//sink: first argument of a BinaryFormatter deserialize call made on a field
public class SinkStructuralMatchB857FD6A8EED4CF5B8239B035749ED01 extends SinkStructuralMatch {
    /**
     * Full-name match: Deserialize, UnsafeDeserialize, DeserializeMethodResponse or
     * UnsafeDeserializeMethodResponse, nothing longer or shorter.
     */
    private static final Pattern DESERIALIZE_PATTERN = Pattern.compile("(Unsafe)?Deserialize(MethodResponse)?");


    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<>();
        // Each body gets its own visitor, since the visitor owns the result list.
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
     * Accumulates sink arguments during accept; its list is complete only after the walk ends.
     */
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        /**
         * Each failed check returns at once, so every visited call contributes zero or one
         * expression.
         */
        private void match(IRFunCall funCall) {
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            String funName = funMeta.getSimpleName();
            if (!DESERIALIZE_PATTERN.matcher(funName).matches()) {
                return;
            }
            // The enclosing type is needed for the BinaryFormatter check that follows; null ends
            // the match.
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }
            //(d is type BinaryFormatter)
            if (!SinkStructuralMatchB857FD6A8EED4CF5B8239B035749ED01.superTypeMetasContains(enclosingType, "System.Runtime.Serialization.Formatters.Binary.BinaryFormatter")) {
                return;
            }



            // Only calls whose receiver is an IRFieldAccess continue, so formatter.Deserialize(s)
            // on a field counts and other receivers do not.
            IRExpression funCallInstance = SinkStructuralMatchB857FD6A8EED4CF5B8239B035749ED01.getFunCallInstance(funCall);
            if (!(funCallInstance instanceof IRFieldAccess)) {
                return;
            }
            IRFieldAccess fieldAccess = (IRFieldAccess)funCallInstance;
            fieldAccess.getFieldResolution();




            List<IRExpression> realArglist = SinkStructuralMatchB857FD6A8EED4CF5B8239B035749ED01.this.getRealArglist(funCall);
            // Both a null list and an empty list end the match, since there is no first argument
            // to take.
            if (realArglist == null || realArglist.isEmpty()) {
                return;
            }
            IRExpression firstArg = realArglist.get(0);
            if (firstArg == null) {
                return;
            }
            // The stream or source argument in position 0 is what gets recorded.
            expressionList.add(firstArg);
        }

        /**
         * Checking before defaultVisit records an outer call before any call found deeper in the
         * tree.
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
        return "B857FD6A-8EED-4CF5-B823-9B035749ED01";
    }
}
