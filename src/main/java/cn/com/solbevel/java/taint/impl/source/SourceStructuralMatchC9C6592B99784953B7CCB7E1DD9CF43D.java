/*
 * Reports variable accesses whose names look like credit card numbers as taint sources. matchBody
 * runs one fresh visitor over the body. Each IRVarAccess visit adds a name match to the list. Each
 * IRAssignmentStmt visit removes listed accesses whose transitive base is the same node as the
 * target's. The remaining accesses are returned with the identity access path.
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

/*
 * 信用卡号明文存储
 * 描述：程序需要保存信用卡号，按变量名匹配信用卡号相关的变量（不区分大小写），例如：
 *      CREDIT_CARD_NUMBER：信用卡片卡号
 *      CREDIT_CARD_NO：信用卡片卡号
 *      CCNO：信用卡号
 *      CCN：信用卡号
 *      CCNUM：信用卡号
 *      CCNUMBER：信用卡号
 */

public class SourceStructuralMatchC9C6592B99784953B7CCB7E1DD9CF43D extends SourceStructuralMatch {

    /**
     * (?i) applies to all three alternatives, and matches() must cover the whole name.
     * "creditCardNumber" fits the first branch, "CCNUM" the second (it starts with ccn) and
     * "userCcn" the third (it ends with ccn). "cardNo" fits none, because "credit" is missing.
     */
    private static final Pattern VARIABLE = Pattern.compile("(?i).*credit.*card.*(num|no).*|^ccn.*|.*ccn$");

    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        public List<IRVarAccess> getIrVarAccessList() {
            return irVarAccessList;
        }

        private List<IRVarAccess> irVarAccessList = new ArrayList<>();

        @Override
        public Object visit(IRVarAccess node, Object data) {
            matchVarAccess(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void matchVarAccess(IRVarAccess irVarAccess) {
            if(irVarAccess == null) {
                return;
            }
            if(!VARIABLE.matcher(irVarAccess.getName()).matches()) {
                return;
            }
            irVarAccessList.add(irVarAccess);
        }


        @Override
        public Object visit(IRAssignmentStmt node, Object data) {
            matchAssignment(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void matchAssignment(IRAssignmentStmt irAssignmentStmt) {
            if(irAssignmentStmt == null) {
                return;
            }
            IRLocation leftLocation = irAssignmentStmt.getLhs();
            if(leftLocation == null) {
                return;
            }
            // A target without a transitive base removes nothing.
            IRLocation transitiveBase = leftLocation.getTransitiveBase();
            if(transitiveBase == null) {
                return;
            }
            // Entries are collected here and removed after the loop, because removing inside the
            // for-each would throw ConcurrentModificationException.
            List<IRVarAccess> removeVarAccess = new ArrayList<>();
            for (IRVarAccess irVarAccess : irVarAccessList) {
                IRLocation location = irVarAccess.getTransitiveBase();
                // An access with no base can never match a target, so it stays in the list.
                if(location == null) {
                    continue;
                }

                // Compared by reference: only accesses resolved to the identical base node are
                // removed.
                if(transitiveBase == location) {
                    removeVarAccess.add(irVarAccess);
                }
            }
            if(removeVarAccess.size() > 0) {
                irVarAccessList.removeAll(removeVarAccess);
            }
        }
    }


    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> rmList = new ArrayList<>();
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRVarAccess> expressionList = myNSTVisitorAdapter.getIrVarAccessList();
        for (IRExpression expression : expressionList) {
            Pair<IRExpression, AccessPath> rm = Pair.of(expression, AccessPath.IDENTITY);
            rmList.add(rm);
        }
        return rmList;
    }

    @Override
    public String getRuleID() {
        return "C9C6592B-9978-4953-B7CC-B7E1DD9CF43D";
    }

}
