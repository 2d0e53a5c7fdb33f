/*
 * Reports assignments, inside functions named init^, that store into a field whose name contains
 * passwd or password in any letter case. The field's written type must not have System.Enum among
 * its supertypes, and the right side must not be a null or empty constant. matchBodyIRNode only
 * traverses functions with that name. The visitor's assignment hook calls matchFieldAccess, which
 * collects matching statements in visit order before the inherited visit runs.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class HardcodedPasswordAnalyzer_R2 extends StructuralMatch {

    /**
     * Case-insensitive whole-string match for pass followed by wd or word with any text around it.
     * For example, userPassword and PASSWD_HASH match, while pwd and passphrase do not.
     */
    private static final Pattern PATTERN_PWD = Pattern.compile("(?i).*pass(wd|word).*");

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        private List<IRNode> nodeList = new ArrayList<>();

        public List<IRNode> getNodeList() {
            return nodeList;
        }

        @Override
        public Object visit(IRAssignmentStmt irAssignmentStmt, Object data) {
            matchFieldAccess(irAssignmentStmt);
            super.visit(irAssignmentStmt, data);
            return null;
        }

        /**
         * Match an assignment to a field whose name contains passwd or password,
         * e.g. obj.password = "xxx"; null or empty constant values and enum-typed
         * fields are skipped.
         */
        private void matchFieldAccess(IRAssignmentStmt irAssignmentStmt) {
            // 左侧必须是字段访问inst.fieldname，例如a.passwd = "xxx" ;
            if (irAssignmentStmt == null) {
                return;
            }
            IRLocation irLocation = irAssignmentStmt.getLhs();
            IRExpression irExpression = irAssignmentStmt.getRhs();
            // The right side is checked first. A null or empty constant ends the check, while a
            // right side with no constant value at all goes on to the field tests.
            if (null != irExpression.getConstantValue()) {
                if (irExpression.getConstantValue().matchesValueFromRule("null")
                        || irExpression.getConstantValue().matchesValueFromRule("")) {
                    return;
                }
            }
            // Only field targets count; any other left side is skipped.
            if (!(irLocation instanceof IRFieldAccess)) {
                return;
            }
            IRFieldAccess irFieldAccess = (IRFieldAccess) irLocation;
            String fieldName = irFieldAccess.getName();
            // For example, a field named dbPassword passes on to the type checks, while one named
            // token returns here.
            if (!PATTERN_PWD.matcher(fieldName).matches()) {
                return;
            }
            Type irFieldAccessTypeAsWritten = irFieldAccess.getTypeAsWritten();
            // A field without a written type or type metadata is not reported.
            if (irFieldAccessTypeAsWritten == null) {
                return;
            }
            TypeMeta irFieldAccessTypeMeta = irFieldAccessTypeAsWritten.getTypeMeta();
            if (irFieldAccessTypeMeta == null) {
                return;
            }
            // filter out System.Enum
            if (HardcodedPasswordAnalyzer_R2.superTypeMetasContains(irFieldAccessTypeMeta, "System.Enum")) {
                return;
            }
            nodeList.add(irAssignmentStmt);
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
        MyNSTVisitorAdapter visitorAdapter = new MyNSTVisitorAdapter();
        // Functions with any other name are not walked and yield the new visitor's empty list.
        if (irFunDecl.getName().equals("init^"))
            irFunDecl.accept(visitorAdapter, null);
        return visitorAdapter.getNodeList();
    }

    @Override
    public String getRuleID() {
        return "276037B7-AB1B-4678-BFBD-0FE28D9A8BED";
    }

}
