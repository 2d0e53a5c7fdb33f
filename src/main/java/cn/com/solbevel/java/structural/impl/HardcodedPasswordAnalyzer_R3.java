/*
 * Reports assignments whose left side is a variable or field named with pwd in any case and not
 * typed as a boolean, and whose right side is a hard-coded value. Judge checks the left side and
 * Judge2 the right; visitAssignStmt needs both and records the statement. Judge2 accepts a
 * constant other than null or empty. It also accepts a call named with GetBytes whose first
 * argument is such a constant. Finally, it accepts a call named with ToCharArray, ToLower, ToUpper
 * or Trim whose receiver is such a constant. matchBodyIRNode uses a new visitor per function.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.metadata.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HardcodedPasswordAnalyzer_R3 extends StructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        /**
         * Whole-string, case-insensitive: any name containing pwd matches, for example userPwd or
         * PWD_HASH.
         */
        private final Pattern pattern = Pattern.compile("(?i).*pwd.*");
        private final Pattern pattern2 = Pattern.compile("(?i)pwd");
        /**
         * Case-sensitive prefix test on a type name. It matches names starting with bool, such as
         * bool or boolean, but not System.Boolean, which is compared separately.
         */
        private final Pattern pattern3 = Pattern.compile("bool.*");
        /**
         * Matches any call name containing GetBytes, such as GetBytes or GetBytesFromText.
         */
        private final Pattern pattern4 = Pattern.compile(".*GetBytes.*");
        /**
         * Matches call names containing any of the four helpers, for example ToLowerInvariant or
         * TrimEnd.
         */
        private final Pattern pattern5 = Pattern.compile(".*(ToCharArray|ToLower|ToUpper|Trim).*");

        private List<IRNode> blockList = new ArrayList<>();

        public List<IRNode> getBlockList() {
            return blockList;
        }

        /**
         * True only for a non-null constant matching null or empty. A null argument gives false,
         * so callers test for null separately before treating a constant as hard-coded.
         */
        private boolean IsNullConstant(ConstantValue c) {
            boolean ret = true;
            if (null == c || !(c.matchesValueFromRule("null") || c.matchesValueFromRule(""))) {
                ret = false;
            }
            return ret;
        }

        /**
         * 判断赋值右侧
         */
        private boolean Judge2(IRExpression location) {
            boolean ret = false;
            ConstantValue c = location.getConstantValue();
            // A direct constant other than null or empty is enough; no further checks run.
            if (c != null && !IsNullConstant(c)) {
                ret = true;
            } else if (location instanceof IRFunCall) {
                IRFunCall tmpIR = (IRFunCall) location;
                String name = tmpIR.getName();
                Matcher matcher2 = pattern4.matcher(name);
                if (matcher2.matches()) {
                    // Only the first real argument matters. For example, a GetBytes call on a
                    // non-empty string constant sets ret, while one on a variable does not.
                    List<IRExpression> exprList = getRealArglist(tmpIR);
                    if (exprList.size() != 0) {
                        IRExpression tmpIRExp = exprList.get(0);
                        ConstantValue tmpIRCons = tmpIRExp.getConstantValue();
                        if (tmpIRCons != null && !IsNullConstant(tmpIRCons)) {
                            ret = true;
                        }
                    }
                }
                matcher2 = pattern5.matcher(name);
                // Tried only when the GetBytes test did not already succeed. A name matching both
                // patterns still gets this second chance if its argument was not a constant.
                if (!ret && matcher2.matches()) {
                    // The receiver of the call is tested; a missing receiver counts as no
                    // constant.
                    IRExpression tmpIRExp = getFunCallInstance(tmpIR);
                    ConstantValue tmpIRCons = tmpIRExp == null ? null : tmpIRExp.getConstantValue();
                    if (tmpIRCons != null && !IsNullConstant(tmpIRCons)) {
                        ret = true;
                    }
                }
            }
            return ret;
        }

        /**
         * 判断赋值左侧
         */
        private boolean Judge(IRLocation location) {
            // The result starts false, so a left side that is neither a variable nor a field
            // access is not accepted.
            boolean ret = false;
            // 左侧是变量，例如p1234 = "xxx" ;
            if (location instanceof IRVarAccess) {
                IRVarAccess tmp = (IRVarAccess) location;
                String name = tmp.getName();
                Matcher tmp2 = pattern.matcher(name);
                // 变量名称需包含pwd
                if (!tmp2.matches())
                    ret = false;
                else {
                    // The variable's written type name is then tested. For example, a string pwd
                    // passes, while a bool isPwdSet or a System.Boolean pwdFlag does not.
                    name = getTypeName(tmp.getTypeAsWritten());
                    tmp2 = pattern3.matcher(name);
                    // 变量的Type不能是bool
                    if (!name.equals("System.Boolean") && !tmp2.matches()) {
                        ret = true;
                    }
                }
            }
            // Field accesses get the same name and type tests. A field with no written type
            // returns early with the result so far.
            if (location instanceof IRFieldAccess) {
                IRFieldAccess tmp = (IRFieldAccess) location;
                String name = tmp.getName();
                Matcher tmp2 = pattern.matcher(name);
                if (!tmp2.matches()) {
                    ret = false;
                } else {
                    Type type = tmp.getTypeAsWritten();
                    if (type == null) {
                        return ret;
                    }
                    name = getTypeName(type);
                    tmp2 = pattern3.matcher(name);
                    if (!name.equals("System.Boolean") && !tmp2.matches()) {
                        ret = true;
                    }
                }
            }
            return ret;
        }

        @Override
        public Object visit(IRAssignmentStmt irAssignmentStmt, Object data) {
            visitAssignStmt(irAssignmentStmt);
            super.defaultVisit(irAssignmentStmt, data);
            return null;
        }

        private void visitAssignStmt(IRAssignmentStmt irAssignmentStmt) {
            if (irAssignmentStmt == null)
                return;
            IRLocation left = irAssignmentStmt.getLhs();
            IRExpression right = irAssignmentStmt.getRhs();
            // Judge runs first; Judge2 is consulted only when the left side qualifies.
            if (Judge(left) && Judge2(right)) {
                blockList.add(irAssignmentStmt);
            }
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
        // A new visitor per function keeps the block list to that function's statements.
        MyNSTVisitorAdapter visitorAdapter = new MyNSTVisitorAdapter();
        irFunDecl.accept(visitorAdapter, null);
        return visitorAdapter.getBlockList();
    }

    @Override
    public String getRuleID() {
        return "3D12552D-F27D-486C-99BA-19D0677066E7";
    }

}
