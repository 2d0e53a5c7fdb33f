/*
 * Flags a user-defined, non-final type that has System.IDisposable among its supertypes and
 * declares a parameterless void Dispose whose body makes no Dispose call with one boolean-constant
 * argument. matchTypeMeta drives the check per type and runs a new visitor over each such Dispose
 * body. The visitor collects every qualifying inner call, and an empty result reports the type.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.analyzer.constants.BooleanConstant;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

public class UnCorrectImplIDisposableAnalyzer extends StructuralMatch {


    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        /**
         * Qualifying Dispose calls found in the visited body; only whether the list is empty is
         * used.
         */
        List<IRFunCall> funCalls = new ArrayList<>();

        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        @Override
        public Object visit(IRFunCall node, Object data) {
            matchNode(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void matchNode(IRFunCall irFunCall) {
            if (irFunCall == null) {
                return;
            }
            FunMeta funMeta = irFunCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            // Matched by simple name only; the owning type of the called Dispose is not checked.
            if (!"Dispose".equals(funMeta.getSimpleName())) {
                return;
            }
            List<IRExpression> realArglist = getRealArglist(irFunCall);
            if (realArglist.size() != 1) {
                return;
            }
            IRExpression expression = realArglist.get(0);
            ConstantValue constantValue = expression.getConstantValue();
            // instanceof is false for null, so a call whose argument has no constant value, like
            // Dispose(flag), does not count.
            if (!(constantValue instanceof BooleanConstant)) {
                return;
            }
            funCalls.add(irFunCall);

        }

    }

    @Override
    public boolean matchTypeMeta(TypeMeta typeMeta) {
        if (typeMeta == null) {
            return false;
        }
        if (!typeMeta.isUserDefined()) {
            return false;
        }
        if (typeMeta.checkModifiers(IRModifiers.FINAL)) {
            return false;
        }
        if (!superTypeMetasContains(typeMeta, "System.IDisposable")) {
            return false;
        }
        // 无参Dispose()中没有调用Dispose(bool)时报告
        for (FunMeta function : typeMeta.getLocalFunctions()) {
            if (!"Dispose".equals(function.getSimpleName())) {
                continue;
            }
            if (!"void".equals(getTypeName(function.getReturnType()))) {
                continue;
            }
            if (!getRealParams(function).isEmpty()) {
                continue;
            }
            IRFunDecl decl = function.getDecl();
            if (decl == null) {
                continue;
            }
            MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
            decl.accept(myNSTVisitorAdapter, null);
            if (myNSTVisitorAdapter.getFunCalls().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getRuleID() {
        return "17F74106-615E-1B5B-ED80-2DC07DAE338E";
    }
}
