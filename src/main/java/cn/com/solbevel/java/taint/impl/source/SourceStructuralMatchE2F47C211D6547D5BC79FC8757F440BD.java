/*
 * Reports variable accesses whose names look like social security numbers as taint sources, unless
 * their base is later assigned to. A fresh visitor walks the body once. Variable-access visits add
 * name matches to one list, and each assignment visit removes collected entries that share the
 * assigned location's transitive base. The entries left when the walk ends are returned with
 * AccessPath.IDENTITY, so the result depends on visit order.
 */
package cn.com.solbevel.java.taint.impl.source;

import cn.com.solbevel.java.taint.SourceStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

public class SourceStructuralMatchE2F47C211D6547D5BC79FC8757F440BD extends SourceStructuralMatch {


    /**
     * Case-insensitive and matched against the whole name: socialSecurityNumber fits the first
     * branch, ssnHash the second and userSSN the third, while socialNumber fits none.
     */
    private static final Pattern VARIABLE = Pattern.compile("(?i).*social.*security.*(num|no).*|^ssn.*|.*ssn$");


    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {


        public List<IRVarAccess> getIrVarAccessList() {
            return irVarAccessList;
        }

        /**
         * matchVarAccess adds to this list and matchAssignment removes from it during the same
         * walk.
         */
        private List<IRVarAccess> irVarAccessList = new ArrayList<>();


        @Override
        public Object visit(IRVarAccess node, Object data) {
            matchVarAccess(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void matchVarAccess(IRVarAccess irVarAccess) {
            if (irVarAccess == null) {
                return;
            }
            if (!VARIABLE.matcher(irVarAccess.getName()).matches()) {
                return;
            }
            irVarAccessList.add(irVarAccess);
        }


        @Override
        public Object visit(IRAssignmentStmt node, Object data) {
            // Runs before super.defaultVisit, so accesses collected during that call survive this
            // assignment.
            matchAssignment(node);
            super.defaultVisit(node, data);
            return null;
        }

        /**
         * An earlier entry is dropped when its transitive base is the same IRLocation object,
         * compared with ==, as the transitive base of the assignment's left side; entries with no
         * base are kept.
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

            // Matches are gathered first and removed after the loop, because removing from
            // irVarAccessList during iteration would throw ConcurrentModificationException.
            List<IRVarAccess> removeVarAccess = new ArrayList<>();

            for (IRVarAccess irVarAccess : irVarAccessList
                    ) {
                IRLocation location = irVarAccess.getTransitiveBase();
                if (location == null) {
                    continue;
                }
                if (transitiveBase == location) {
                    removeVarAccess.add(irVarAccess);
                }
            }

            if (removeVarAccess.size() > 0) {
                irVarAccessList.removeAll(removeVarAccess);
            }

        }
    }


    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> rmList = new ArrayList<>();

        // A new visitor per body keeps matches from different bodies apart.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRVarAccess> expressionList = myNSTVisitorAdapter.getIrVarAccessList();

        for (IRExpression expression : expressionList
                ) {
            Pair<IRExpression, AccessPath> rm = Pair.of(expression, AccessPath.IDENTITY);
            rmList.add(rm);
        }
        return rmList;
    }

    @Override
    public String getRuleID() {
        return "E2F47C21-1D65-47D5-BC79-FC8757F440BD";
    }
}
