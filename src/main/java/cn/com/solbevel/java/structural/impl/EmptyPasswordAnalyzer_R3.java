/*
 * Reports Equals or Compare calls that compare a password variable or field with an empty
 * constant. For each visited call, matchIRFunCall collects the call's instance and real arguments
 * and tries matchArg on four (location, constant) pairings. Any success adds the call to
 * irNodeList, which matchBodyIRNode returns after a walk with a fresh visitor. matchArg requires
 * the constant side to match the empty rule value. It also requires the location side to be a
 * variable or field whose entire name is a password word and whose type is not boolean.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * .net CORE C#不安全的空密码
 */
public class EmptyPasswordAnalyzer_R3 extends StructuralMatch{
    /**
     * No .* surrounds the group and matches() is used, so the whole name must be one of these
     * words in any case: "Password" and "PWD" match, "userPassword" does not.
     */
    private static final Pattern PATTERN_PWD = Pattern.compile("(?i)(pass(wd|word)|pwd)");
    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getIrNodeList();
    }


    @Override
    public String getRuleID() {
        return "BDAFBE5C-378A-4CA0-9D88-181E25977199";
    }

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        public List<IRNode> getIrNodeList() {
            return irNodeList;
        }

        private List<IRNode> irNodeList = new ArrayList<IRNode>();

        @Override
        public Object visit(IRFunCall node, Object data) {
            matchIRFunCall(node);
            // The call is matched before defaultVisit continues from it.
            super.defaultVisit(node, data);
            return null;
        }

        private void matchIRFunCall(IRFunCall irFunCall) {
            if(irFunCall == null)return;
            //确认方法名是否为Equals或Compare
            if(!"Equals".equals(irFunCall.getName()) && !"Compare".equals(irFunCall.getName()))return;

            //获取方法实例
            IRExpression thisExpression = getFunCallInstance(irFunCall);
            //获取参数列表
            List<IRExpression> args = getRealArglist(irFunCall);
            // Calls with no arguments are ignored; the first argument is compared with the instance and the second argument.
            if(args.isEmpty())return;

            //获取第一个参数
            IRExpression firstExpression = args.get(0);
            // With a single argument the second slot is null, and matchArg returns false for both
            // pairings that use it.
            IRExpression secondExpression = args.size() > 1 ? args.get(1) : null;

            //判断两个表达式是否符合
            if (!matchArg(thisExpression, firstExpression) && !matchArg(firstExpression, thisExpression)
                    && !matchArg(firstExpression, secondExpression) && !matchArg(secondExpression, firstExpression)) {
                return;
            }
            irNodeList.add(irFunCall);
        }

        /**
         * 判断firstExpression为空字符串常量且thisExpression为非布尔类型的密码变量或字段
         */
        private boolean matchArg(IRExpression thisExpression, IRExpression firstExpression) {
            // A missing side on either end means no match.
            if(thisExpression == null || firstExpression == null)return false;
            //检查第一个参数是否为空字符串常量
            ConstantValue constantValue = firstExpression.getConstantValue();
            if(constantValue == null)return false;

            if(constantValue.matchesValueFromRule("")){
                //检查方法实例是否为变量或者字段类型
                if (thisExpression instanceof IRVarAccess || thisExpression instanceof IRFieldAccess){
                    // Safe to cast because both accepted node types are IRLocation subclasses
                    // here, giving access to getName and getTypeAsWritten.
                    IRLocation varTmp = (IRLocation)thisExpression;
                    //获取变量名
                    String name = varTmp.getName();
                    //判断变量名是否匹配
                    if(StringUtils.isNotBlank(name) && PATTERN_PWD.matcher(name).matches()){
                        //获取变量类型
                        String namedType = getTypeName(varTmp.getTypeAsWritten());
                        //确认类型不为boolean
                        if(StringUtils.isNotBlank(namedType) && !"System.Boolean".equals(namedType) && !namedType.startsWith("bool"))return true;
                    }
                }
                return false;
            }
            return false;
        }

    }

}
