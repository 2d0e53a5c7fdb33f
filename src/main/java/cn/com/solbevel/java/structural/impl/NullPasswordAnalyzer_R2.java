/*
 * Flags assignments of a constant that matches the "null" rule to a field whose name contains
 * passwd, password or pwd in any case. The field's written type must be known and must not pass
 * superTypeMetasContains for System.Enum. Only function declarations named "init^" are walked. For
 * any other declaration, matchBodyIRNode returns the visitor's empty list.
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

public class NullPasswordAnalyzer_R2 extends StructuralMatch {
    /**
     * Case-insensitive whole-name match. For example, "Password" and "adminPasswd" match.
     */
    private static final Pattern PATTERN_PWD = Pattern.compile("(?i).*pass(wd|word).*");
    /**
     * Catches names that the first pattern misses, such as "dbPwd" or "PWD".
     */
    private static final Pattern PATTERN_PWD2 = Pattern.compile("(?i).*pwd.*");

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRNode> getNodeList() {
            return nodeList;
        }

        private List<IRNode> nodeList = new ArrayList<IRNode>();

        @Override
        public Object visit(IRAssignmentStmt node, Object data) {
                // Checks the assignment before descending, so nested assignments are matched
                // afterwards.
                matchFieldAccess(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void matchFieldAccess(IRAssignmentStmt assignmentStmt){
            if (assignmentStmt == null){
                return;
            }
            IRLocation lhs = assignmentStmt.getLhs();
            IRExpression rhs = assignmentStmt.getRhs();
            //右节点判断是空节点
            if (rhs.getConstantValue() != null && rhs.getConstantValue().matchesValueFromRule("null")) {
                //左节点判断是否是一个包涵密码的
                if (lhs instanceof IRFieldAccess) {
                    // Only field targets are considered, so local variables assigned null are not
                    // flagged by this rule.
                    IRFieldAccess tmp = (IRFieldAccess) lhs;
                    String fieldName = tmp.getName();
                    if (PATTERN_PWD.matcher(fieldName).matches() || PATTERN_PWD2.matcher(fieldName).matches()) {
                        Type typeAsWritten = tmp.getTypeAsWritten();
                        if (typeAsWritten == null) {
                            // A field with no written type, or a type without metadata, is skipped
                            // rather than flagged.
                            return;
                        }
                        TypeMeta typeMeta = typeAsWritten.getTypeMeta();
                        if (typeMeta == null){
                            return;
                        }
                        // An enum-typed field with a password-like name is not treated as a
                        // password.
                        if (superTypeMetasContains(typeMeta,"System.Enum")){
                            return;
                        }
                        nodeList.add(assignmentStmt);
                    }
                }
            }
        }

    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        // Declarations with any other name are never visited, so their result is the empty list.
        if (funDecl.getName().equals("init^")){
            funDecl.accept(myNSTVisitorAdapter, null);
        }
        return myNSTVisitorAdapter.getNodeList();
    }

    @Override
    public String getRuleID() {
        return "58E701E2-E1CB-4CEA-A922-AB2E87425AE9";
    }
}
