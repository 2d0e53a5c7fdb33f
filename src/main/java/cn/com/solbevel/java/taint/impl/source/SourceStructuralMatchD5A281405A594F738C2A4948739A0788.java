/*
 * Reports field accesses whose names look like credit card numbers as taint sources, unless the
 * base of the access is later assigned to. A fresh visitor walks the body once. Field-access
 * visits add name matches to one list, and each assignment visit removes collected entries that
 * share the assigned location's transitive base. The entries left when the walk ends are returned,
 * each paired with AccessPath.IDENTITY, so the result depends on visit order.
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

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

public class SourceStructuralMatchD5A281405A594F738C2A4948739A0788 extends SourceStructuralMatch {


    /**
     * Case-insensitive and matched against the whole name: creditCardNumber fits the first branch,
     * ccnValue the second and userCcn the third, while accountNo fits none.
     */
    private static final Pattern VARIABLE = Pattern.compile("(?i).*credit.*card.*(num|no).*|^ccn.*|.*ccn$");


    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {


        public List<IRFieldAccess> getIrFieldAccessList() {
            return irFieldAccessList;
        }

        /**
         * Changed during the walk: matchVarAccess adds to it and matchAssignment removes from it.
         */
        private List<IRFieldAccess> irFieldAccessList = new ArrayList<>();


        @Override
        public Object visit(IRFieldAccess node, Object data) {
            matchVarAccess(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void matchVarAccess(IRFieldAccess irFieldAccess) {
            if (irFieldAccess == null) {
                return;
            }
            if (!VARIABLE.matcher(irFieldAccess.getName()).matches()) {
                return;
            }
            irFieldAccessList.add(irFieldAccess);
        }



        @Override
        public Object visit(IRAssignmentStmt node, Object data) {
            // Runs before super.defaultVisit, so accesses collected during that call are not
            // removed by this assignment.
            matchAssignment(node);
            super.defaultVisit(node, data);
            return null;
        }

        /**
         * An earlier entry is dropped when its transitive base is the same IRLocation object,
         * compared with ==, as the transitive base of the assignment's left side.
         */
        private void matchAssignment(IRAssignmentStmt irAssignmentStmt) {
            if (irAssignmentStmt == null) {
                return;
            }

            IRLocation leftLocation = irAssignmentStmt.getLhs();
            if (leftLocation == null) {
                return;
            }

            IRLocation transitiveBase = leftLocation.getTransitiveBase();
            if (transitiveBase == null) {
                return;
            }

            // Removals are gathered here and applied after the loop, because removing from
            // irFieldAccessList while iterating over it would throw
            // ConcurrentModificationException.
            List<IRFieldAccess> removeVarAccess = new ArrayList<>();

            for (IRFieldAccess irFieldAccess : irFieldAccessList
                    ) {
                IRLocation location = irFieldAccess.getTransitiveBase();
                if (location == null) {
                    continue;
                }
                if (transitiveBase == location) {
                    removeVarAccess.add(irFieldAccess);
                }
            }

            if (removeVarAccess.size() > 0) {
                irFieldAccessList.removeAll(removeVarAccess);
            }

        }
    }


    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> rmList = new ArrayList<>();

        // A new visitor for each body, so collected and removed entries never leak into another
        // call.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRFieldAccess> expressionList = myNSTVisitorAdapter.getIrFieldAccessList();

        for (IRExpression expression : expressionList
                ) {
            Pair<IRExpression, AccessPath> rm = Pair.of(expression, AccessPath.IDENTITY);
            rmList.add(rm);
        }
        return rmList;
    }

    @Override
    public String getRuleID() {
        return "D5A28145-5A59-4F73-8C2A-4948739A0788";
    }
}
