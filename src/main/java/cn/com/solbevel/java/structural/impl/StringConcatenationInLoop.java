/*
 * Reports the target of each string-typed assignment inside a loop statement whose right side is
 * an ADD or CONCATENATE expression that refers to the target itself, such as s = s + x. The
 * visitor checks every assignment node and then descends. Locations are gathered in its list,
 * which matchBodyIRNode returns for one function body. hasThisArg does the self-reference test by
 * walking the operator tree.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRArrayAccess;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.nodes.IRWhileStmt;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.Type;

import java.util.ArrayList;
import java.util.List;

public class StringConcatenationInLoop extends StructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {


        public List<IRLocation> getLocationList() {
            return locationList;
        }

        private List<IRLocation> locationList = new ArrayList<>();

        private void match(IRAssignmentStmt assignmentStmt) {
            // Assignments for which getNSTWhileStmt yields null are skipped; the same lookup is
            // repeated on the variable's declaration further down.
            IRWhileStmt currentWhileStmt = getNSTWhileStmt(assignmentStmt);
            if (currentWhileStmt == null) {
                return;
            }
            IRLocation lhs = assignmentStmt.getLhs();

            // An array element target stays a candidate only when all its indices are constant,
            // e.g. a[0] = a[0] + x is kept while a[i] = a[i] + x is dropped.
            if (lhs instanceof IRArrayAccess) {
                IRArrayAccess arrayAccess = (IRArrayAccess) lhs;
                if (!isAllConstantIndexInArray(arrayAccess)) {
                    return;
                }
            }

            //只检查String类型的赋值
            Type lhsType = lhs.getTypeAsWritten();
            String lhsTypeName = getTypeName(lhsType);
            if (!"System.String".equals(lhsTypeName)) {
                return;
            }
            IRExpression rhs = assignmentStmt.getRhs();
            if (!(rhs instanceof IROpExp)) {
                return;
            }
            IROpExp opExp = (IROpExp) rhs;

            boolean hasThisArg = hasThisArg(opExp, lhs);
            if (!hasThisArg) {
                return;
            }

            //变量在当前循环内定义的不算
            if (lhs instanceof IRVarAccess) {
                IRVarAccess varAccess = (IRVarAccess) lhs;
                IRVarDecl resolvedDecl = varAccess.getResolvedDecl();
                IRWhileStmt whileStmt = getNSTWhileStmt(resolvedDecl);
                // Identity comparison: a variable declared outside any loop gives null here, which
                // differs from the non-null current loop, so it is still reported; one declared in
                // this very loop is skipped.
                if (whileStmt == currentWhileStmt) {
                    return;
                }
            }
            locationList.add(lhs);

        }

        @Override
        public Object visit(IRAssignmentStmt node, Object data) {
            match(node);
            super.defaultVisit(node, data);
            return null;
        }
    }

    /**
     * Returns true when the concatenation tree contains an operand whose declaration symbol is the
     * same object as the target's. Any subtree whose operator is neither ADD nor CONCATENATE
     * contributes false, so for s = x + (y * s) the inner s is not found. For s = x + y + s the
     * left subtree gives false and the right operand gives true.
     */
    public boolean hasThisArg(IROpExp opExp, IRLocation irLocation) {
        boolean isThisArg = false;
        IROperators operator = opExp.getOperator();
        if (operator != IROperators.ADD && operator != IROperators.CONCATENATE) {
            return false;
        }
        IRExpression lhs = opExp.getLhs();
        IRExpression rhs = opExp.getRhs();
        if (lhs instanceof IROpExp) {
            isThisArg = hasThisArg((IROpExp) lhs, irLocation);
        }
        if (rhs instanceof IROpExp) {
            isThisArg = isThisArg || hasThisArg((IROpExp) rhs, irLocation);
        }
        if (lhs instanceof IRLocation) {
            IRLocation lLocation = (IRLocation) lhs;
            Symbol symbol = irLocation.getDecl();
            if (symbol == lLocation.getDecl()) {
                isThisArg = true;
            }
        }
        if (rhs instanceof IRLocation) {
            IRLocation rLocation = (IRLocation) rhs;
            Symbol symbol = irLocation.getDecl();
            if (symbol == rLocation.getDecl()) {
                isThisArg = true;
            }
        }
        return isThisArg;
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getLocationList();
    }

    @Override
    public String getRuleID() {
        return "F27EA28E-B841-4A12-A272-AB39EA5F89AE";
    }

}
