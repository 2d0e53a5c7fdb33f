/*
 * Reports field accesses whose names look like a social security number, but withdraws them when a
 * later assignment writes through the same base location. The visitor adds matching field accesses
 * as the walk reaches them. At each assignment it removes earlier recorded accesses whose
 * transitive base is the target's transitive base, so the outcome depends on walk order. Whatever
 * remains is paired with AccessPath.IDENTITY.
 */
package cn.com.solbevel.java.taint.impl.source;

import cn.com.solbevel.java.taint.SourceStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.model.AccessPath;
import lombok.Getter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 匹配名称疑似社会安全号（SSN）的字段访问
 */
public class SourceStructuralMatch0AB7493074E54E2AB25DB16EBA8CA9D1 extends SourceStructuralMatch {

    /**
     * Case-insensitive, and matches() requires the whole name to fit one alternative.
     * "socialSecurityNumber" fits the first, "ssnValue" fits ^ssn.*, and "customerSSN" fits
     * .*ssn$. "mySsnValue" fits none, since ssn sits only in the middle.
     */
    private static final Pattern VARIABLE = Pattern.compile("(?i).*social.*security.*(num|no).*|^ssn.*|.*ssn$");

    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> rmList = new ArrayList<>();

        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRFieldAccess> expressionList = myNSTVisitorAdapter.getIrFieldAccessList();
        for (IRExpression expression : expressionList) {
            Pair<IRExpression, AccessPath> rm = Pair.of(expression, AccessPath.IDENTITY);
            rmList.add(rm);
        }
        return rmList;
    }

    @Override
    public String getRuleID() {
        return "0AB74930-74E5-4E2A-B25D-B16EBA8CA9D1";
    }

    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        /**
         * Shared between the two visit methods: field visits add to it and assignment visits
         * remove from it.
         */
        @Getter
        private List<IRFieldAccess> irFieldAccessList;

        public MyNSTVisitorAdapter() {
            irFieldAccessList = new ArrayList<>();
        }

        @Override
        public Object visit(IRFieldAccess node, Object data) {
            matchIRFieldAccess(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void matchIRFieldAccess(IRFieldAccess irFieldAccess) {
            if (irFieldAccess == null) {
                return;
            }

            // Whole-name match under the pattern above, so partial hits inside a longer name do
            // not count unless an alternative allows them.
            if (!VARIABLE.matcher(irFieldAccess.getName()).matches())
                return;

            irFieldAccessList.add(irFieldAccess);
        }

        @Override
        public Object visit(IRAssignmentStmt node, Object data) {
            // Removal happens before descending into the statement, so only accesses recorded
            // earlier in the walk can be dropped here.
            matchAssignment(node);
            super.defaultVisit(node, data);
            return null;
        }

        // 被赋值对象上已记录的字段访问不再作为源
        private void matchAssignment(IRAssignmentStmt irAssignmentStmt) {
            if (irAssignmentStmt == null) {
                return;
            }

            IRLocation leftLocation = irAssignmentStmt.getLhs();
            if (leftLocation == null) {
                return;
            }

            // Without a transitive base on the target, there is nothing to compare and the list
            // stays as it is.
            IRLocation transitiveBase = leftLocation.getTransitiveBase();
            if (transitiveBase == null) {
                return;
            }

            // Matches are gathered first and removed afterwards, because removing from
            // irFieldAccessList during the for-each loop would throw
            // ConcurrentModificationException.
            List<IRFieldAccess> removeVarAccess = new ArrayList<>();
            for (IRFieldAccess irFieldAccess : irFieldAccessList) {
                IRLocation location = irFieldAccess.getTransitiveBase();
                if (location == null) {
                    continue;
                }

                // Compared by reference, so an access is dropped only when its transitive base is
                // the very same IRLocation object, not merely an equal one.
                if (transitiveBase != location) {
                    continue;
                }

                removeVarAccess.add(irFieldAccess);
            }

            if (removeVarAccess.size() > 0) {
                irFieldAccessList.removeAll(removeVarAccess);
            }
        }
    }
}
