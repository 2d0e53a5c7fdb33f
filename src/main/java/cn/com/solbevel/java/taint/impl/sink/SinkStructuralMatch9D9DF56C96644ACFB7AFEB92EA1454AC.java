/*
 * Reports the target of each assignment whose left side is a non-temporary variable of non-array
 * type System.String. matchBody runs a new visitor over the body that inspects every assignment
 * statement and collects the matching targets in visit order. Each target is then paired with the
 * identity access path.
 */
package cn.com.solbevel.java.taint.impl.sink;

import cn.com.solbevel.java.taint.SinkStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 Assignments to non-temporary, non-array variables of type System.String.
 */

public class SinkStructuralMatch9D9DF56C96644ACFB7AFEB92EA1454AC extends SinkStructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList = new ArrayList<>();

        public MyNSTVisitorAdapter() {

        }

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        /**
         * The assignment is matched before defaultVisit goes into its children.
         */
        @Override
        public Object visit(IRAssignmentStmt node, Object data) {
            match(node);
            super.defaultVisit(node, data);
            return null;
        }

        /**
         * Only IRVarAccess targets are considered, and other location kinds fall through with no
         * effect. The reported expression is the assigned-to variable, not the value on the right.
         */
        private void match(IRAssignmentStmt node) {
            if (node == null) return;
            IRLocation lhs = node.getLhs();
            if (lhs == null) return;
            if (lhs instanceof IRVarAccess) {
                Type typeAsWritten = lhs.getTypeAsWritten();
                if (typeAsWritten == null) return;
                // Array-typed targets are excluded here, whatever their element type.
                if (typeAsWritten instanceof Type.Array) return;
                TypeMeta typeMeta = typeAsWritten.getTypeMeta();
                if (typeMeta == null) return;
                String canonicalName = typeMeta.getCanonicalName();
                // The canonical name is compared exactly, so only targets whose type metadata is
                // named System.String pass.
                if (!canonicalName.equals("System.String")) return;
                // Temporary variables are dropped after the type checks, so only named variables
                // are reported.
                if (((IRVarAccess) lhs).isTempVar()) return;
                expressionList.add(lhs);
            }
        }
    }

    /**
     * 获取ruleId(UUID类型)
     */
    @Override
    public String getRuleID() {
        return "9D9DF56C-9664-4ACF-B7AF-EB92EA1454AC";
    }

    /**
     * Returns identity-path pairs for the collected targets in visit order, or an empty list.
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
