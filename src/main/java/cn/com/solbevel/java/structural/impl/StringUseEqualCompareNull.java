/*
 * Collects equality comparisons whose left operand is written as System.String and whose right
 * operand is a null literal or a literal whose text StringUtil.isEmpty accepts. Only the left
 * side's type and the right side's literal are examined, so operand order matters. The visitor
 * checks each binary expression, then descends into its operands.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBinaryOpExp;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class StringUseEqualCompareNull extends StructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {


        public List<IRBinaryOpExp> getBinaryOpExpList() {
            return binaryOpExpList;
        }

        private List<IRBinaryOpExp> binaryOpExpList = new ArrayList<>();

        private void match(IRBinaryOpExp binaryOpExp) {
            if (binaryOpExp == null) {
                return;
            }
            IRExpression lhs = binaryOpExp.getLhs();
            Type lhsType = lhs.getTypeAsWritten();
            String lhsTypeName = getTypeName(lhsType);

            // Array types are rejected before the name test, whatever name getTypeName gives them.
            if (!(lhsType instanceof Type.Array)) {
                if (!"System.String".equals(lhsTypeName)) {
                    return;
                }
            } else {
                return;
            }
            IROperators operator = binaryOpExp.getOperator();
            // Only EQUAL is reported; other operators on strings are ignored.
            if (operator != IROperators.EQUAL) {
                return;
            }
            IRExpression rhs = binaryOpExp.getRhs();
            // The null literal has its own node type, so it is tested separately from the text
            // check applied to other literals.
            if (rhs instanceof IRLiteralExp.Null || (rhs instanceof IRLiteralExp && StringUtil.isEmpty(((IRLiteralExp) rhs).literalString()))) {
                binaryOpExpList.add(binaryOpExp);
            }
        }

        @Override
        public Object visit(IRBinaryOpExp node, Object data) {
            match(node);
            super.defaultVisit(node, data);
            return null;
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getBinaryOpExpList();
    }

    @Override
    public String getRuleID() {
        return "5F269EFF-3049-46B2-899E-23DBF23D21FE";
    }

}
