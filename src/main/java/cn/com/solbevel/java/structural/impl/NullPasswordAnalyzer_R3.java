/*
 * Flags assignments that put a null or null-derived value into a variable or field whose name
 * contains pwd in any case. The target's type must be neither System.Boolean nor match pattern3.
 * Judge tests the left side. Judge2 accepts a constant that matches the "null" rule, a call whose
 * name contains GetBytes with a null first argument, or a call whose name contains ToCharArray,
 * ToLower, ToUpper or Trim on a null receiver. match requires both, and visit runs match before
 * descending into children. matchBodyIRNode returns one visitor's findings for one function
 * declaration.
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
import cn.com.solbevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class NullPasswordAnalyzer_R3 extends StructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        /**
         * Case-insensitive whole-name match on "pwd". For example, "userPwd" and "PWD_HASH" match,
         * but "password" does not, because its letters never form "pwd" in a row.
         */
        private final Pattern pattern = Pattern.compile("(?i).*pwd.*");
        /**
         * Anchored at the start, so type names beginning with "bool" or "System.Web.UI." are
         * excluded.
         */
        private final Pattern pattern3 = Pattern.compile("(bool|System\\.Web\\.UI\\.).*");

        private final Pattern pattern4 = Pattern.compile(".*GetBytes.*");
        /**
         * Calls that derive a value from their receiver, so a null receiver makes the result count
         * as null.
         */
        private final Pattern pattern5 = Pattern.compile(".*(ToCharArray|ToLower|ToUpper|Trim).*");

        public List<IRNode> getBlockList() {
            return blockList;
        }

        private List<IRNode> blockList = new ArrayList<IRNode>();

        /**
         * Reports whether the assigned expression is null, or is produced from null by one of the
         * two call families.
         */
        private boolean Judge2(IRExpression location) {
            ConstantValue constantValue = location.getConstantValue();
            // IRNullLiteral
            if (constantValue != null && constantValue.matchesValueFromRule("null")) {
                // A null constant matches regardless of which node type carries it.
                return true;
            }
            if (location instanceof IRFunCall) {
                IRFunCall tmpLoca = (IRFunCall) location;
                String name = tmpLoca.getName();
                if (StringUtil.isEmpty(name)){
                    return false;
                }
                //如果是这个函数的话 节点参数应是空
                if (pattern4.matcher(name).matches()) {
                    List<IRExpression> realArglist = getRealArglist(tmpLoca);
                    // A GetBytes-style call with no real arguments fails this test and moves on to
                    // the receiver test.
                    if (realArglist != null && !realArglist.isEmpty()) {
                        IRExpression irExpression = realArglist.get(0);
                        ConstantValue constantValue1 = irExpression.getConstantValue();
                        if (constantValue1 != null && constantValue1.matchesValueFromRule("null")){
                            return true;
                        }
                    }
                }
                if (pattern5.matcher(name).matches()){
                    IRExpression funCallInstance = getFunCallInstance(tmpLoca);
                    // A call without a receiver yields no constant and is not a match.
                    ConstantValue constantValue3 = funCallInstance == null ? null : funCallInstance.getConstantValue();
                    if (constantValue3 != null && constantValue3.matchesValueFromRule("null")){
                        return true;
                    }

                }
            }

            return false;
        }

        /**
         * Reports whether the target is a pwd-named variable or field whose type is neither
         * Boolean nor a UI type.
         */
        private boolean Judge(IRLocation location) {
            if (location instanceof IRVarAccess) {
                IRVarAccess varTmp = (IRVarAccess) location;
                String name = varTmp.getName();
                // Blank variable names are rejected up front, which the field branch does not do.
                if (StringUtils.isNotBlank(name) && pattern.matcher(name).matches()){
                    //获取类型是否是boolean
                    String namedType = getTypeName(varTmp.getTypeAsWritten());
                    // For example, a Boolean variable named hasPwd is excluded even though its
                    // name matches.
                    if ("System.Boolean".equals(namedType)){
                        return false;
                    }
                    if (pattern3.matcher(namedType).matches()){
                        return false;
                    }
                    return true;
                }
            }
            if (location instanceof IRFieldAccess) {
                IRFieldAccess tmp = (IRFieldAccess) location;
                String name = tmp.getName();
                if (pattern.matcher(name).matches()) {
                    Type typeAsWritten = tmp.getTypeAsWritten();
                    if (typeAsWritten == null) {
                        // A field with no written type or an empty type name is not flagged.
                        return false;
                    }
                    String namedType = getTypeName(typeAsWritten);
                    if (StringUtil.isEmpty(namedType)) {
                        return false;
                    }
                    if ("System.Boolean".equals(namedType)){
                        return false;
                    }
                    if (pattern3.matcher(namedType).matches()) {
                        return false;
                    }
                    return true;
                }
            }
            return false;
        }

        @Override
        public Object visit(IRAssignmentStmt node, Object data) {
            // The current assignment is matched before its children are visited.
            match(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void match(IRAssignmentStmt node) {
            if (node == null) {
                return;
            }
            IRLocation lhs = node.getLhs();
            IRExpression rhs = node.getRhs();
            //左节点如果为true 右节点如果为null/空
            if (Judge(lhs) && Judge2(rhs)) {
                // Judge2 is evaluated only after Judge accepts the left side, because &&
                // short-circuits.
                blockList.add(node);
            }

        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        // A new visitor per declaration means each result list covers only that declaration.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getBlockList();
    }

    @Override
    public String getRuleID() {
        return "3EB4D9F7-3557-42F6-9F60-30A8963F9942";
    }
}
