package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/*
User password information or other similar personal privacy information may be exposed if it is kept in variables of the program.
m: Variable name containing password (case insensitive)
And the variable type is System.String or char
*/
public class PrivacyViolationAnalyzer extends StructuralMatch {

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        /**
         * F
         *      * 方法中的变量声明       visit(IRVarDecl node)
         *      * 变量名 node.getSimpleName     包含password（不区分大小写）
         *      * 变量的类型 node.getTypeAsWritten   System.String 或 char
         */
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getVarDeclList();
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        /**
         * (?i) makes the match case-insensitive, and the leading and trailing ".*" make it a
         * substring test, so "userPassword" and "PASSWORD_HASH" both match.
         */
        private final Pattern pattern = Pattern.compile("(?i).*password.*");

        public List<IRVarDecl> getVarDeclList() {
            return varDeclList;
        }

        private List<IRVarDecl> varDeclList = new ArrayList<IRVarDecl>();

        /**
         * True only for declarations whose type simple name is "String" or "char" and whose
         * variable name contains "password".
         */
        public boolean isMath(IRVarDecl node){
            if(node == null) return false;
            String nodeName = node.getSimpleName();
            Type nodeType = node.getTypeAsWritten();
            // Declarations whose type cannot be resolved are never reported.
            if(nodeType == null) return false;
            TypeMeta typeMeta = nodeType.getTypeMeta();
            if(typeMeta == null) return false;
            String name = typeMeta.getSimpleName();
            if(name == null) return false;
            if(!name.equals("String") && !name.equals("char")) return false;
            if(!pattern.matcher(nodeName).matches()) return false;
            return true;
        }

        @Override
        public Object visit(IRVarDecl node, Object data) {
            // super.visit still runs after a match, so every matching declaration in the function
            // is collected, including nested ones.
            if(isMath(node)) {
                varDeclList.add(node);
            }
            super.visit(node,data);
            return null;
        }
    }

    @Override
    public String getRuleID() {
        return null;
    }
}
