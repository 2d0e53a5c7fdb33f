/*
 * Flags assignments that store a likely hardcoded password. matchBodyIRNode walks one function
 * with a fresh visitor. For each assignment statement, Judge tests the left side and Judge2 tests
 * the right side, and statements passing both are collected in blockList. Judge wants a variable
 * or field named like a password whose type is not boolean. Judge2 wants a non-null-like constant,
 * either directly or reached through a GetBytes argument or through the instance of a
 * string-shaping call.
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
import java.util.regex.Pattern;

public class HardcodedPasswordAnalyzer_R4 extends StructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        /**
         * Whole-name, case-insensitive match: "userPassword" and "OLD_PASSWD" match, but "pwd"
         * does not.
         */
        private final Pattern pattern = Pattern.compile("(?i).*pass(wd|word).*");
        /**
         * Case-sensitive prefix test, so "bool" is caught here while "System.Boolean" needs the
         * separate equality check.
         */
        private final Pattern pattern3 = Pattern.compile("bool.*");
        private final Pattern pattern4 = Pattern.compile(".*GetBytes.*");
        private final Pattern pattern5 = Pattern.compile(".*(ToCharArray|ToLower|ToUpper|Trim).*");
        /**
         * matchBodyIRNode builds a new visitor per call, so each list covers one function.
         */
        private List<IRNode> blockList = new ArrayList<>();

        public List<IRNode> getBlockList() {
            return blockList;
        }

        /**
         * A constant matching either rule value below counts as null-like and is never taken as a
         * hardcoded secret; a missing constant also returns false.
         */
        private boolean IsNullConstant(ConstantValue constantValue){ //判断是不是null常值
            if (constantValue != null &&
                    (constantValue.matchesValueFromRule("null")
                            || constantValue.matchesValueFromRule(""))) {
                return true;
            }
            return false;
        }

        /**
         * Tries, in order, the right side's own constant; then, for a call whose name contains
         * GetBytes, its first real argument; then, for a name containing ToCharArray, ToLower,
         * ToUpper or Trim, its instance. For example, Encoding.UTF8.GetBytes("abc") passes through
         * its argument.
         */
        private boolean Judge2(IRExpression irExpression){
            ConstantValue constantValue = irExpression.getConstantValue();
            //等号右边 1.不是函数调用，2.是函数调用，函数名不匹配，那必须判断是不是常值
            if(constantValue != null && !IsNullConstant(constantValue)){
                return true;
            }
            if(irExpression instanceof IRFunCall){
                IRFunCall irFunCall = (IRFunCall) irExpression;
                String name = irFunCall.getName();
                if(pattern4.matcher(name).matches()){ //如果有GetBytes，就看GetBytes的实参去了
                    List<IRExpression> irExpressionList = getRealArglist(irFunCall);
                    // With no arguments the GetBytes branch just falls through to the next name
                    // test.
                    if(irExpressionList.size() != 0) {
                        IRExpression irExpression1 = irExpressionList.get(0);
                        ConstantValue constantValue1 = irExpression1.getConstantValue();
                        if(constantValue1 != null && !IsNullConstant(constantValue1)){
                            return true;
                        }
                    }
                }
                if (pattern5.matcher(name).matches()){
                    IRExpression irExpression2 = getFunCallInstance(irFunCall);
                    // A call whose instance cannot be resolved yields no constant and so no match.
                    ConstantValue constantValue2 = irExpression2 == null ? null : irExpression2.getConstantValue();
                    if(constantValue2 != null && !IsNullConstant(constantValue2)){
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean Judge(IRLocation irLocation){
            if(irLocation instanceof IRVarAccess){ //1.IRVarAccess
                IRVarAccess irVarAccess =(IRVarAccess) irLocation;
                String name = irVarAccess.getName();
                if(pattern.matcher(name).matches()){
                    Type type = irVarAccess.getTypeAsWritten();
                    String tname = getTypeName(type);
                    if(tname.equals("System.Boolean") || pattern3.matcher(tname).matches()) return false;
                    return true;
                }
            }
            if(irLocation instanceof IRFieldAccess){//2.IRFieldAccess
                IRFieldAccess irFieldAccess = (IRFieldAccess) irLocation;
                String name = irFieldAccess.getName();
                if(pattern.matcher(name).matches()){
                    Type type = irFieldAccess.getTypeAsWritten();
                    // Unlike the variable branch, a field with no written type is rejected before
                    // its type name is read.
                    if(type == null) return false;
                    String tname = getTypeName(type);
                    if(tname.equals("System.Boolean") || pattern3.matcher(tname).matches()) return false;
                    return true;
                }
            }
            return false;
        }

        @Override
        public Object visit(IRAssignmentStmt irAssignmentStmt, Object data) {
            visitAssignStmt(irAssignmentStmt);
            super.defaultVisit(irAssignmentStmt, data);
            return null;
        }

        private void visitAssignStmt(IRAssignmentStmt irAssignmentStmt){
            if(irAssignmentStmt == null) return;
            IRLocation l = irAssignmentStmt.getLhs();
            IRExpression irExpression = irAssignmentStmt.getRhs();
            // Judge runs first, so Judge2 only inspects the right side when the target looks like
            // a password holder.
            if(Judge(l) && Judge2(irExpression)) //左右两边都匹配，就加入结果队列
                blockList.add(irAssignmentStmt);
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
        MyNSTVisitorAdapter visitor = new MyNSTVisitorAdapter();
        irFunDecl.accept(visitor, null);
        return visitor.getBlockList();
    }

    @Override
    public String getRuleID() {
        return "7800679D-1F20-4F7D-90E4-A8613F6DAE8E";
    }
}
