/*
 * Reports the arguments of Encoding.GetString calls as sinks, except when the result is stored
 * straight into a declared string variable. matchBody runs a new MyNSTVisitorAdapter over the
 * block. The visitor's visit passes each function call to match. match checks the name and the
 * enclosing type, inspects the parent assignment, and then appends every real argument.
 */
package cn.com.solbevel.java.taint.impl.sink;

import cn.com.solbevel.java.taint.SinkStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

//sink: arguments of Encoding.GetString(...) calls
public class SinkStructuralMatchC9A1A2751E474C43BF13C439E843970B extends SinkStructuralMatch {

    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<>();
        // Fresh visitor per body, as the list it fills is per instance.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();
        for (IRExpression expression : expressionList) {
            Pair<IRExpression, AccessPath> cleanseStructuralMatch = Pair.of(expression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(cleanseStructuralMatch);
        }

        return cleanseStructuralMatchList;
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        /**
         * Unlike the other checks, a passing call can add several expressions, one per argument.
         */
        private void match(IRFunCall funCall) {
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            String funName = funMeta.getSimpleName();
            // Exact name test; GetChars or GetBytes don't match.
            if (!funName.equals("GetString")) {
                return;
            }
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }
            // Covers Encoding and every subtype, such as UTF8Encoding.
            if (!SinkStructuralMatchC9A1A2751E474C43BF13C439E843970B.superTypeMetasContains(enclosingType, "System.Text.Encoding")) {
                return;
            }

            // The parent node decides whether the result is used directly in an assignment.
            IRNode parent = funCall.getParent();


            if (parent instanceof IRAssignmentStmt) {
                IRLocation irLocation = ((IRAssignmentStmt) parent).getLhs();
                // Temporaries are excluded from the skip, so a result held only in a temporary
                // still reports its arguments.
                if (irLocation instanceof IRVarAccess && !((IRVarAccess) irLocation).isTempVar()) {
                    //结果直接赋给已声明的字符串变量时忽略
                    Type typeAsWritten = irLocation.getTypeAsWritten();

                    // Only a left side written as System.String triggers the skip; an object-typed
                    // variable still reports.
                    if ("System.String".equals(SinkStructuralMatchC9A1A2751E474C43BF13C439E843970B.getTypeName(typeAsWritten))) {
                        return;
                    }
                }
            }

            // GetString() with no arguments yields nothing.
            List<IRExpression> realArglist = SinkStructuralMatchC9A1A2751E474C43BF13C439E843970B.this.getRealArglist(funCall);
            if (realArglist.isEmpty()) {
                return;
            }
            // For enc.GetString(buf, 0, n), all three of buf, 0 and n are recorded.
            expressionList.addAll(realArglist);
        }

        /**
         * Checks the call, then lets defaultVisit walk on.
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
        return "C9A1A275-1E47-4C43-BF13-C439E843970B";
    }
}
