/*
 * Reports variable accesses whose written type has System.Exception among its supertypes as taint
 * sources. An access is dropped once the traversal meets an assignment whose target shares its
 * transitive base. matchBody runs a fresh visitor over the body. Its IRVarAccess visit collects
 * accesses that pass the type check, and its IRAssignmentStmt visit prunes the list; both visits
 * then call defaultVisit. The accesses that remain are returned, each paired with the identity
 * access path.
 */
package cn.com.solbevel.java.taint.impl.source;

import cn.com.solbevel.java.taint.SourceStructuralMatch;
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

/*
 * 异常捕获
 * 描述：匹配类型为System.Exception及其子类的变量，被重新赋值的变量不再作为源
 */


public class SourceStructuralMatch93661CD5D9394A34883F4FF8560013FA extends SourceStructuralMatch {

    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        private List<IRVarAccess> varAccesses = new ArrayList<>();

        public List<IRVarAccess> getVarAccesses() {
            return varAccesses;
        }

        @Override
        public Object visit(IRVarAccess node, Object data) {
            matchIRVarAccess(node);
            super.defaultVisit(node, data);
            return null;
        }

        /**
         * A missing access, written type or type metadata skips the access quietly instead of
         * failing.
         */
        private void matchIRVarAccess(IRVarAccess node) {
            if (node == null) {
                return;
            }
            Type typeAsWritten = node.getTypeAsWritten();
            if (typeAsWritten == null) {
                return;
            }
            TypeMeta typeMeta = typeAsWritten.getTypeMeta();
            if (typeMeta == null) {
                return;
            }
            // Uses the inherited supertype check, so subclasses of System.Exception are collected
            // as well as the type itself.
            if (superTypeMetasContains(typeMeta, "System.Exception")) {
                varAccesses.add(node);
            }
        }

        @Override
        public Object visit(IRAssignmentStmt node, Object data) {
            matchIRAssignmentStmt(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void matchIRAssignmentStmt(IRAssignmentStmt node) {
            if (node == null) {
                return;
            }
            IRLocation lhs = node.getLhs();
            if (lhs == null) {
                return;
            }

            // Matches are gathered into a separate list and removed afterwards, because removing
            // from an ArrayList inside its forEach throws ConcurrentModificationException.
            if (getVarAccesses().size() > 0) {
                List<IRVarAccess> irVarAccessList = new ArrayList<>();
                varAccesses.forEach(v -> {
                    // Bases are compared by reference. An access counts as reassigned only when
                    // its transitive base is the very same node as the assignment target's; an
                    // equal but distinct node does not count.
                    if (v.getTransitiveBase() == lhs.getTransitiveBase()) {
                        irVarAccessList.add(v);
                    }
                });
                varAccesses.removeAll(irVarAccessList);
            }
        }
    }


    //traverse internal node
    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> rmList = new ArrayList<>();
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRVarAccess> expressionList = myNSTVisitorAdapter.getVarAccesses();
        for (IRExpression expression : expressionList) {
            Pair<IRExpression, AccessPath> rm = Pair.of(expression, AccessPath.IDENTITY);
            rmList.add(rm);
        }
        return rmList;
    }

    @Override
    public String getRuleID() {
        return "93661CD5-D939-4A34-883F-4FF8560013FA";
    }
}
