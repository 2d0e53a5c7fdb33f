/*
 * Flags CryptoConfig.CreateFromName calls that ask for a weak hash algorithm by name. For each
 * call the visitor requires the resolved function to be CreateFromName on a type with CryptoConfig
 * among its supertypes. It then reads the first argument's constant and adds the call only when
 * that constant is a string matching PATTERN_FUNCTION.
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

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * <pre>
 * <b>弱散列函数</b>
 *  1) 建议开发者采用HMAC-SHA256, RSA-SHA256, ECDSA-SHA256等。
 * </pre>
 */
public class WeakCryptographicHashAnalyzer_R4 extends StructuralMatch {
    /**
     * Accepts an optional System.Security.Cryptography. prefix, an optional HMAC prefix and an
     * optional Cng suffix around the algorithm. Examples: MD5, HMACSHA1, SHA, RIPEMD-160Managed
     * and System.Security.Cryptography.KeyedHashAlgorithm match; SHA256 fails because only an
     * optional 1 may follow SHA.
     */
    private static final Pattern PATTERN_FUNCTION = Pattern.compile("^(System\\.Security\\.Cryptography\\.)?(HMAC)?((Keyed)?HashAlgorithm|RIPEMD(-)?160(Managed)?|MD2|MD4|MD5|SHA(1)?)(Cng)?$");

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<>();

        @Override
        public Object visit(IRFunCall irFunCall, Object arg) {
            //если работаем с методом, то...
            matchFunCall(irFunCall);
            super.defaultVisit(irFunCall, arg);
            return null;
        }

        private void matchFunCall(IRFunCall irFunCall) {
            if (irFunCall == null) {
                return;
            }
            FunMeta funMeta = irFunCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            //с нужным именем
            if (!"CreateFromName".equals(funMeta.getSimpleName())) {
                return;
            }
            //и в нужном типе
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (!superTypeMetasContains(typeMeta, "System.Security.Cryptography.CryptoConfig")) {
                return;
            }

            //с нужным значением
            List<IRExpression> args = getRealArglist(irFunCall);
            if (args.isEmpty()) {
                return;
            }
            IRExpression argExpression = args.get(0);
            ConstantValue cv = argExpression.getConstantValue();
            //validations
            if (cv == null) {
                return;
            }
            // Non-string constants, and arguments without a single known constant, are never
            // matched, since the pattern needs the literal text.
            if (!(cv instanceof StringConstant)){
                return;
            }
            String value = ((StringConstant)cv).getValue();
            if (!PATTERN_FUNCTION.matcher(value).matches()) {
                return;
            }
            funCalls.add(irFunCall);
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        irFunDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunCalls();
    }

    @Override
    public String getRuleID() {
        return "084A9F53-8871-4E75-A293-9C4AFB9F7619";
    }
}
