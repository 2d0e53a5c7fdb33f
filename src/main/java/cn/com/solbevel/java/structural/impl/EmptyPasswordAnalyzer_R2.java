/*
 * Reports assignments of an empty constant to password-named fields inside functions named
 * "init^". matchBodyIRNode walks a function only when its name is "init^"; for any other function
 * it returns the new visitor's still-empty list. Each visited assignment goes through
 * matchFieldAccess. That method requires an empty-constant right side, a field-access left side, a
 * password-like field name, resolvable type metadata, and a type whose supertypes do not include
 * System.Enum.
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

/**
 * 不安全的空密码配置
 */
public class EmptyPasswordAnalyzer_R2 extends StructuralMatch {

    //初始化正则表达式
    private static final Pattern PATTERN_PWD = Pattern.compile("(?i).*pass(wd|word).*");
    private static final Pattern PATTERN_PWD2 = Pattern.compile("(?i).*pwd.*");
    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        // 只检测构造函数body
        if(funDecl.getName().equals("init^"))
            funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getNodeList();
    }

    @Override
    public String getRuleID() {
        return "7D375F71-E447-4B00-BAE7-9749326ADBC8";
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object,Object>{

        private List<IRNode> nodeList = new ArrayList<IRNode>();
        public List<IRNode> getNodeList() {
            return nodeList;
        }

        @Override
        public Object visit(IRAssignmentStmt node, Object data){
            matchFieldAccess(node);
            // The assignment is checked before defaultVisit continues from it.
            super.defaultVisit(node,data);
            return null;
        }

        private void matchFieldAccess(IRAssignmentStmt assignmentStmt) {
            if(assignmentStmt == null)return;
            //获取左值
            IRLocation lhs = assignmentStmt.getLhs();
            //获取右值
            IRExpression rhs = assignmentStmt.getRhs();
            //判断右值是否为常量字符串且为空字符串
            if(rhs.getConstantValue() != null && rhs.getConstantValue().matchesValueFromRule("")){
                //检查左值是否是irFieldAccess实例
                if(!(lhs instanceof IRFieldAccess)){
                    // Only field targets count; an assignment to a local variable stops here even
                    // with a password-like name.
                    return;
                }
                IRFieldAccess tmp = (IRFieldAccess) lhs;
                //获取字段名
                String fieldName = tmp.getName();
                //判断字段名是否符合PATTERN_PWD要求
                if(!PATTERN_PWD.matcher(fieldName).matches() && !PATTERN_PWD2.matcher(fieldName).matches())return;
                //获取typeAsWritten
                Type typeAsWritten = tmp.getTypeAsWritten();
                // A missing written type or missing type metadata ends the check without a report.
                if(typeAsWritten == null)return;
                //获取typemeta
                TypeMeta typeMeta = typeAsWritten.getTypeMeta();
                if(typeMeta == null)return;

                //检查左值是否是枚举类
                if(superTypeMetasContains(typeMeta,"System.Enum"))return;
                nodeList.add(assignmentStmt);
            }
        }
    }


}
