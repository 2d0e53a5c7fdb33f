/*
 * Reports reads of a variable named PathInfo inside methods whose enclosing type has
 * System.Web.UI.UserControl among its supertypes. A fresh visitor walks the body once. Each
 * matching IRVarAccess is recorded, and each assignment removes recorded entries that are the very
 * node used as its left side. The entries left at the end are returned, each paired with
 * AccessPath.IDENTITY.
 */
package cn.com.solbevel.java.taint.impl.source;

import cn.com.solbevel.java.taint.SourceStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class SourceStructuralMatchD9630DFC059741C4A0014191BFAB7D8B extends SourceStructuralMatch {


    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {


        public List<IRVarAccess> getIrVarAccessList() {
            return irVarAccessList;
        }

        /**
         * Both visit overrides share this list: matches are added in visit order and removed by
         * later assignments.
         */
        private List<IRVarAccess> irVarAccessList = new ArrayList<>();


        @Override
        public Object visit(IRVarAccess node, Object data) {
            matchVarAccess(node);
            super.defaultVisit(node, data);
            return null;
        }

        /**
         * The exact, case-sensitive name test runs first, so metadata lookups happen only for
         * accesses named PathInfo.
         */
        private void matchVarAccess(IRVarAccess irVarAccess) {
            if (irVarAccess == null) {
                return;
            }
            if (!"PathInfo".equals(irVarAccess.getName())) {
                return;
            }
            IRFunDecl irFunDecl = irVarAccess.getEnclosingFunDecl();
            if (irFunDecl == null) {
                return;
            }

            FunMeta funMeta = irFunDecl.getMetaData();
            if (funMeta == null) {
                return;
            }

            TypeMeta typeMeta = funMeta.getEnclosingType();
            // The supertype test applies to the type enclosing the current method, not to whatever
            // owns PathInfo.
            if (!superTypeMetasContains(typeMeta, "System.Web.UI.UserControl")) {
                return;
            }
            irVarAccessList.add(irVarAccess);
        }


        @Override
        public Object visit(IRAssignmentStmt node, Object data) {
            // Runs before super.defaultVisit, so entries collected during that call are not
            // removed by this assignment.
            matchAssignment(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void matchAssignment(IRAssignmentStmt irAssignmentStmt) {
            if (irAssignmentStmt == null) {
                return;
            }

            IRLocation leftLocation = irAssignmentStmt.getLhs();
            if (leftLocation == null) {
                return;
            }

            // Matches are collected first and removed after the loop, since changing
            // irVarAccessList while iterating it would throw ConcurrentModificationException.
            List<IRVarAccess> removeVarAccess = new ArrayList<>();

            for (IRVarAccess irVarAccess : irVarAccessList
                    ) {

                // Reference comparison: an entry is removed only when it is the identical node
                // object on the left side, not just another access with the same name.
                if (irVarAccess == leftLocation) {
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

        // Each call builds a new visitor, so recorded entries never carry over between bodies.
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
        return "D9630DFC-0597-41C4-A001-4191BFAB7D8B";
    }
}
