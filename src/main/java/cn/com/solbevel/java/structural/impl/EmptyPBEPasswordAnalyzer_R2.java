/*
 * Reports constructor calls on types whose supertypes, per superTypeMetasContains, include
 * System.Security.Cryptography.Rfc2898DeriveBytes, when the first real argument is a non-null
 * constant matching the empty-string rule value. Each call to matchBodyIRNode walks one function
 * declaration with a new visitor and returns that visitor's funCalls list. Results therefore never
 * mix across functions. matchFunCall is the single filter, run once per visited call, and it
 * appends a call only after every check has passed.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.NullConstant;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * 不安全的空密码配置
 */
public class EmptyPBEPasswordAnalyzer_R2 extends StructuralMatch {
    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        // Fresh visitor per function declaration, so the returned list holds only this function's
        // matches.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter,null);
        return myNSTVisitorAdapter.getFunCalls();
    }

    @Override
    public String getRuleID() {
        return "432B32DC-7EBD-453A-B086-724788D3F02E";
    }

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object,Object> {

        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<IRFunCall>();

        @Override
        public Object visit(IRFunCall node, Object data) {
            // The call is checked before defaultVisit runs, so it is added before any node
            // defaultVisit reaches from it.
            matchFunCall(node);
            super.defaultVisit(node,data);
            return null;
        }


        private void matchFunCall(IRFunCall funCall) {
            if(funCall == null) return;

            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if(funMeta == null) return;

            //检查是否为构造函数
            if(!funMeta.isConstructor()&&!"init^".equals(funMeta.getSimpleName()))return;

            //检查是否继承自 System.Security.Cryptography.Rfc2898DeriveBytes
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if(!superTypeMetasContains(typeMeta,"System.Security.Cryptography.Rfc2898DeriveBytes"))return;

            List<IRExpression> args = getRealArglist(funCall);
            // Calls with no real arguments are skipped here rather than indexed.
            if (args.isEmpty()) {
                return;
            }

            //获取第一个参数
            IRExpression expression = args.get(0);
            ConstantValue constantValue = expression.getConstantValue();
            if(constantValue == null)return;

            //检查是常量且值是否为空
            if(!(constantValue instanceof NullConstant) && constantValue.matchesValueFromRule("")){
                funCalls.add(funCall);
            }
        }
    }


}
