/*
 * Reports assignment statements that put an empty value into a variable or field whose name looks
 * like a password. For each assignment the visitor sees, Judge decides whether the left side
 * qualifies, and only then does Judge2 decide whether the right side is empty. Matches go into
 * blockList, which matchBodyIRNode returns after walking the function with a fresh visitor. Judge2
 * accepts three shapes: a direct empty constant, a GetBytes call on an empty first argument, or a
 * ToCharArray/ToLower/ToUpper/Trim call on an empty receiver.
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

/**
 * 检测给密码变量或字段赋空值
 */
public class EmptyPasswordAnalyzer_R1 extends StructuralMatch {
    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter,null);
        return myNSTVisitorAdapter.getBlockList();
    }

    public String getRuleID() {
        return "43AFE45A-DC0E-4157-BDA7-B8B2EE788DF7";
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        //正则表达式用来确认变量名是否含有passwd，password，pwd
        private final Pattern pattern = Pattern.compile("(?i).*(pass(wd|word)|pwd).*");
        //排除布尔类型及System.Web.UI类型
        private final Pattern pattern3 = Pattern.compile("(bool|System\\.Web\\.UI\\.).*");
        //确认右边是否含有GetBytes
        private final Pattern pattern4 = Pattern.compile(".*GetBytes.*");
        //确认右边是否含有ToCharArray,ToLower,ToUpper,Trim
        private final Pattern pattern5 = Pattern.compile(".*(ToCharArray|ToLower|ToUpper|Trim).*");

        private List<IRNode> blockList = new ArrayList<IRNode>();
        public List<IRNode> getBlockList() {
            return blockList;
        }

        //判断赋值语句右边是否为空值
        private boolean Judge2 (IRExpression location){
            ConstantValue constantValue = location.getConstantValue();
            if(constantValue!=null && constantValue.matchesValueFromRule("")){
                return true;
            }
            if(location instanceof IRFunCall) {

                IRFunCall tmpLoca = (IRFunCall) location;
                String name = tmpLoca.getName();
                // Example: a call named GetBytes whose first real argument is an empty constant
                // counts as an empty value even though the call itself has no constant.
                if (pattern4.matcher(name).matches()) {
                    List<IRExpression> realArglist = getRealArglist(tmpLoca);
                    if (realArglist.size() != 0) {
                        IRExpression irExpression = realArglist.get(0);
                        ConstantValue constantValue1 = irExpression.getConstantValue();
                        if (constantValue1 != null && constantValue1.matchesValueFromRule("")) {
                            return true;
                        }
                    }
                }

                // Here the receiver, not an argument, is tested, e.g. Trim called on an empty
                // constant; a null instance leaves constantValue3 null and falls through.
                if (pattern5.matcher(name).matches()) {
                    IRExpression funCallInstance = getFunCallInstance(tmpLoca);
                    ConstantValue constantValue3 = funCallInstance == null ? null : funCallInstance.getConstantValue();
                    if (constantValue3 != null && constantValue3.matchesValueFromRule("")) {
                        return true;
                    }
                }
            }
            return false;
        }

        //判断赋值语句左边是否为密码变量或字段
        private boolean Judge (IRLocation location) {
            // Only IRVarAccess and IRFieldAccess targets are considered; any other location
            // returns false.
            if (location instanceof IRVarAccess) {
                //左边是IRVarAccess类型的,查看变量名是否匹配
                IRVarAccess varTmp = (IRVarAccess) location;
                //获取变量名
                String name = varTmp.getName();
                //如果变量名符合
                if (pattern.matcher(name).matches()) {
                    //获取变量类型，排除布尔及System.Web.UI类型
                    String namedType = getTypeName(varTmp.getTypeAsWritten());
                    // The type name is compared to "System.Boolean" and to the bool/System.Web.UI
                    // prefixes, so a boolean named like hasPassword is not reported.
                    if (namedType.equals("System.Boolean") || pattern3.matcher(namedType).matches())
                        return false;
                    return true;
                }
            }
            if (location instanceof IRFieldAccess) {
                //左边是IRFieldAccess类型的，查看字段名是否匹配
                IRFieldAccess tmp = (IRFieldAccess) location;
                //获取左变量名
                String name = tmp.getName();
                if (pattern.matcher(name).matches()) {
                    //获取TypeName
                    Type typeAsWritten = tmp.getTypeAsWritten();
                    // Fields with no written type are rejected before getTypeName is reached.
                    if (typeAsWritten == null)
                        return false;

                    String namedType = getTypeName(typeAsWritten);
                    if (namedType.equals("System.Boolean")||pattern3.matcher(namedType).matches())
                        return false;
                    return true;
                }
            }
            return false;
        }

        @Override
        public Object visit(IRAssignmentStmt node, Object data){
            if(node==null)
                return null;
            //定义一个左边语句
            IRLocation lhs = node.getLhs();
            //定义一个右边的语句
            IRExpression rhs = node.getRhs();
            //左边是密码变量或字段并且右边是空值
            if(Judge(lhs) && Judge2(rhs)) {
                blockList.add(node);
            }
            // Matching happens first; super.visit is used here, not defaultVisit as in the other
            // visitors.
            super.visit(node,data);
            return null;
        }
    }
}
