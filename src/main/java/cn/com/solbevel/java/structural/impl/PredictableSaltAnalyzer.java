/*
 * Reports constructor calls on types whose supertypes match Rfc2898DeriveBytes or
 * PasswordDeriveBytes when the first two arguments look the same. The arguments count as the same
 * if they are equal objects, have equal toString text, or are constants that compare as equal. For
 * every call the visitor meets, matchIRFunCall runs first, and then the walk continues into the
 * call's children. matchBodyIRNode returns the collected calls for one function.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * 可预测的Salt
 */
public class PredictableSaltAnalyzer extends StructuralMatch {
    /**
     * matches() anchors at both ends, so only these two full names count. superTypeMetasMatches
     * applies the pattern to the enclosing type's supertypes.
     */
    public static final Pattern PATTERN_CLASS = Pattern.compile("System\\.Security\\.Cryptography\\.(Rfc2898|Password)DeriveBytes");

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getIrFunCalls();
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRFunCall> getIrFunCalls() { return irFunCalls; }
        private List<IRFunCall> irFunCalls = new ArrayList<IRFunCall>();

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            matchIRFunCall(funCall);
            super.visit(funCall, data);
            return null;
        }

        private void matchIRFunCall(IRFunCall irFunCall){
            if(irFunCall == null) return;
            FunMeta funResolution = irFunCall.getPrimaryFunResolution();
            if(funResolution == null) return;
            // A call counts as a constructor either by its flag or by the special name init^.
            if(!funResolution.isConstructor() && !"init^".equals(funResolution.getSimpleName()))
                return;
            TypeMeta enclosingType = funResolution.getEnclosingType();
            if(enclosingType == null) return;
            if(!superTypeMetasMatches(enclosingType, PATTERN_CLASS))
                return;
            List<IRExpression> args = getRealArglist(irFunCall);
            // Calls with fewer than two real arguments are skipped, so args.get(1) below cannot go
            // out of range.
            if(args == null || args.size() < 2) return;

            IRExpression arg0 = args.get(0);
            IRExpression arg1 = args.get(1);
            // Example: new Rfc2898DeriveBytes(pwd, pwd) matches on identical text. Two different
            // expressions go on to compareIRExpression, which decides by constant value.
            if(Objects.equals(arg0, arg1) || arg0.toString().equals(arg1.toString())) {
                irFunCalls.add(irFunCall);
            }
            else {
                // A true result means no report. Only two constants that compare as equal reach
                // the add below.
                if(compareIRExpression(arg0, arg1))
                    return;
                else irFunCalls.add(irFunCall);
            }
        }

        /**
         * Returns true when the arguments are not provably equal constants, that is, when either
         * constant value is missing or compareTo gives a non-zero result.
         */
        private boolean compareIRExpression(IRExpression arg0, IRExpression arg1) {
            ConstantValue constantValue0 = arg0.getConstantValue();
            ConstantValue constantValue1 = arg1.getConstantValue();
            if(constantValue0 == null || constantValue1 == null)
                return true;
            if(constantValue0.compareTo(constantValue1) != 0)
                return true;
            else return false;
        }
    }

    @Override
    public String getRuleID() {
        return "FF04C544-648F-44BD-A085-BB6075DAAE6B";
    }
}
