/*
 * Flags assignments that put a null or null-derived value into something whose name suggests a
 * password. Judge checks the left side: a variable or field whose name contains passwd or password
 * in any case, and whose type is neither System.Boolean nor matches pattern3. Judge2 checks the
 * right side: a constant matching the "null" rule, a call whose name contains GetBytes with a null
 * first argument, or a call whose name contains ToCharArray, ToLower, ToUpper or Trim on a null
 * receiver. match combines the two, and visit runs match before descending. matchBodyIRNode
 * returns what one visitor collected for one function declaration.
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

public class NullPasswordAnalyzer_R1 extends StructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        /**
         * Case-insensitive whole-name match. For example, "userPassword" and "DBPASSWD" match, but
         * "pwd" does not.
         */
        private final Pattern pattern = Pattern.compile("(?i).*pass(wd|word).*");
        /**
         * Anchored at the start, so it excludes type names beginning with "bool" or
         * "System.Web.UI.", such as "System.Web.UI.WebControls.TextBox".
         */
        private final Pattern pattern3 = Pattern.compile("(bool|System\\.Web\\.UI\\.).*");

        private final Pattern pattern4 = Pattern.compile(".*GetBytes.*");
        /**
         * Name fragments of calls that produce a value from their receiver, so a null receiver
         * makes the result count as null.
         */
        private final Pattern pattern5 = Pattern.compile(".*(ToCharArray|ToLower|ToUpper|Trim).*");

        public List<IRNode> getBlockList() {
            return blockList;
        }

        private List<IRNode> blockList = new ArrayList<IRNode>();

        /**
         * Decides whether the assigned expression is null, or is built directly from null, through
         * one of the two call families.
         */
        private boolean Judge2(IRExpression location) {
            ConstantValue constantValue = location.getConstantValue();
            // IRNullLiteral
            if (constantValue != null && constantValue.matchesValueFromRule("null")) {
                // A plain null constant is enough on its own, without looking at the expression's
                // node type.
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
                    // With no real arguments the GetBytes test cannot match, and the method goes
                    // on to the receiver-based test.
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
                    // A call with no receiver has no constant to test and does not match.
                    ConstantValue constantValue3 = funCallInstance == null ? null : funCallInstance.getConstantValue();
                    if (constantValue3 != null && constantValue3.matchesValueFromRule("null")){
                        return true;
                    }

                }
            }

            return false;
        }

        /**
         * Decides whether the assignment target is a password-like variable or field of a type
         * other than Boolean or a UI type.
         */
        private boolean Judge(IRLocation location) {
            if (location instanceof IRVarAccess) {
                IRVarAccess varTmp = (IRVarAccess) location;
                String name = varTmp.getName();
                // Unlike the field branch below, the variable branch rejects blank names before
                // matching.
                if (StringUtils.isNotBlank(name) && pattern.matcher(name).matches()){
                    //获取类型是否是boolean
                    String namedType = getTypeName(varTmp.getTypeAsWritten());
                    // A Boolean variable such as isPasswordSet has a matching name but is excluded
                    // here.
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
                        // Fields whose written type or type name is unknown are not flagged.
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
            // Matches this assignment before descending, so outer assignments are recorded before
            // any nested ones.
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
                // Because && short-circuits, Judge2 runs only when the left side has already
                // qualified.
                blockList.add(node);
            }

        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        // A new visitor for each declaration starts with an empty blockList.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getBlockList();
    }

    @Override
    public String getRuleID() {
        return "DB4A53A5-E4D6-416F-92BD-E901C23BB363";
    }

}
