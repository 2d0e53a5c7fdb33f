/*
 * Finds deserialize calls declared on BinaryFormatter or a subtype and made on a field, and
 * reports each call's first argument as a sink. matchBody walks the block with a fresh
 * MyNSTVisitorAdapter. The visitor runs match on every function call it reaches, and match appends
 * each surviving argument to the visitor's list. matchBody then pairs every collected expression
 * with AccessPath.IDENTITY.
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
public class SinkStructuralMatchA454432176934775819A2D956C7CA24F extends SinkStructuralMatch {
    /**
     * Must match the whole simple name, so only Deserialize, UnsafeDeserialize,
     * DeserializeMethodResponse and UnsafeDeserializeMethodResponse pass; DeserializeObject fails.
     */
    private static final Pattern DESERIALIZE_PATTERN = Pattern.compile("(Unsafe)?Deserialize(MethodResponse)?");

    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<>();
        // The match list lives in the visitor, so a new visitor per body keeps results from
        // separate calls apart.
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
     * Collects sink arguments while the IR walk runs; read the list only after accept has
     * returned.
     */
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        /**
         * Stops at the first failed check, so one call adds at most one expression; unresolved
         * calls are skipped.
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
            // Without an enclosing type the BinaryFormatter check cannot run, so the call is
            // dropped.
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }
            //(d is type BinaryFormatter)
            if (!SinkStructuralMatchA454432176934775819A2D956C7CA24F.superTypeMetasContains(enclosingType, "System.Runtime.Serialization.Formatters.Binary.BinaryFormatter")) {
                return;
            }



            // Any receiver that is not an IRFieldAccess, such as a plain variable, ends the match
            // here.
            IRExpression funCallInstance = SinkStructuralMatchA454432176934775819A2D956C7CA24F.getFunCallInstance(funCall);
            if (!(funCallInstance instanceof IRFieldAccess)) {
                return;
            }
            IRFieldAccess fieldAccess = (IRFieldAccess)funCallInstance;
            fieldAccess.getFieldResolution();




            List<IRExpression> realArglist = SinkStructuralMatchA454432176934775819A2D956C7CA24F.this.getRealArglist(funCall);
            if (realArglist.isEmpty()) {
                return;
            }
            // For this.formatter.Deserialize(stream), stream is recorded.
            IRExpression firstArg = realArglist.get(0);
            if (firstArg == null) {
                return;
            }
            expressionList.add(firstArg);
        }

        /**
         * match runs before defaultVisit, so an outer call is recorded ahead of any call nested
         * inside it.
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
        return "A4544321-7693-4775-819A-2D956C7CA24F";
    }
}
