/*
 * Walks one function body and collects every call to CreateFromName, declared on a type that
 * superTypeMetasContains relates to System.Security.Cryptography.CryptoConfig, whose first
 * argument is a constant string naming DES, 3DES, Triple DES or RC2. The visitor checks each call
 * node before descending into its children, and the collected calls are the matches returned for
 * that function.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.StringConstant;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 存在使用弱加密方式的代码
 */
public class WeakEncryptionAnalyzer_R1 extends StructuralMatch {
    /**
     * Used with matches(), so the whole string must fit: "DES", "TripleDES", "Triple DES" and
     * "System.Security.Cryptography.RC2" match, while "AES", or "DES" followed by more text, do
     * not.
     */
    private static final Pattern PATTERN_ENTRY
            = Pattern.compile("(System\\.Security\\.Cryptography\\.)?(DES|3DES|Triple( )?DES|RC2)");

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<>();

        @Override
        public Object visit(IRFunCall node, Object data) {
            matchFunCall(node);
            // Descending after the check lets calls nested inside this one, such as calls in its
            // arguments, be tested too.
            super.defaultVisit(node, data);
            return null;
        }

        private void matchFunCall(IRFunCall funCall) {
            if (funCall == null) {
                return;
            }
            // A call with no resolved target cannot be identified, so it is skipped.
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }

            // System.Security.Cryptography.CryptoConfig
            // Static Method
            // public static Object CreateFromName(String name);
           if(!"CreateFromName".equals(funMeta.getSimpleName()))
           {
               return;
           }
           TypeMeta typeMeta = funMeta.getEnclosingType();
           if(!WeakEncryptionAnalyzer_R1.superTypeMetasContains(typeMeta,"System.Security.Cryptography.CryptoConfig"))
               return ;

           List<IRExpression> args = getRealArglist(funCall);
           if(args.isEmpty())
           {
               return;
           }

           IRExpression expression = args.get(0);
           ConstantValue constantValue = expression.getConstantValue();
           // Only a string constant is tested, so an argument whose value is not known as a
           // StringConstant is never reported.
           if(constantValue!=null && constantValue instanceof StringConstant)
           {
               String value = ((StringConstant)constantValue).getValue();
               if(StringUtil.isEmpty(value))
                   return;
               if(!PATTERN_ENTRY.matcher(value).matches())
                   return;
               funCalls.add(funCall);
           }
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        // A new visitor for each declaration keeps each returned list limited to that function's
        // calls.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunCalls();
    }

    @Override
    public String getRuleID() {
        return "26A50E69-F56A-4D9B-92E9-9CECA48515FC";
    }
}
