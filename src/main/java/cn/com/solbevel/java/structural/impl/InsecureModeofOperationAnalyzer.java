/*
 * Reports calls that set the Mode property of a System.Security.Cryptography.SymmetricAlgorithm
 * subtype to the constant CipherMode.ECB. The outer class walks one function with a fresh visitor
 * and returns the calls it gathered; the visitor checks each call before descending into its
 * children. Checks run from cheapest to costliest: call name, resolved callee, enclosing type,
 * then the constant second argument.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.EnumConstant;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

public class InsecureModeofOperationAnalyzer extends StructuralMatch {
    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        irFunDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getIrFunCalls();
    }


    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRFunCall> irFunCalls = new ArrayList<>();

        public List<IRFunCall> getIrFunCalls() {
            return irFunCalls;
        }

        /**
         * Replaces the list outright; calls recorded afterwards go into the list passed in.
         */
        public void setIrFunCalls(List<IRFunCall> irFunCalls) {
            this.irFunCalls = irFunCalls;
        }

        @Override
        public Object visit(IRFunCall irFunCall, Object data) {
            match(irFunCall);
            super.defaultVisit(irFunCall, data);
            return null;
        }

        private void match(IRFunCall irFunCall) {
            if (null == irFunCall) {
                return;
            }
            String irFunCallName = irFunCall.getName();
            // The property assignment appears as a call named set_Mode, so other calls are dropped
            // before any resolution.
            if (!"set_Mode".equals(irFunCallName)) {
                return;
            }
            FunMeta funMeta = irFunCall.getPrimaryFunResolution();
            if (null == funMeta) {
                return;
            }
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (null == typeMeta) {
                return;
            }
            // The resolved setter's declaring type must have SymmetricAlgorithm among its
            // supertypes, so setters declared on subclasses also qualify.
            if (!superTypeMetasContains(typeMeta, "System.Security.Cryptography.SymmetricAlgorithm")) {
                return;
            }
            List<IRLocation> irLocations = irFunCall.getArglist();
            // Only the argument at index 1 is inspected, so a list with fewer than two entries
            // cannot match.
            if (null == irLocations || irLocations.size() < 2) {
                return;
            }

            // An argument without a constant value cannot be tested and is not reported.
            ConstantValue constantValue = irLocations.get(1).getConstantValue();
            if (constantValue == null) {
                return;
            }
            // 取它的枚举属性名字
            if (constantValue instanceof EnumConstant) {
                Type type = ((EnumConstant) constantValue).getEnumType();
                // The enum type must be exactly CipherMode; an enum constant of any other type
                // falls through without a match.
                if (null != type && "System.Security.Cryptography.CipherMode".equals(type.getTypeMeta().getCanonicalName())) {
                    String id = ((EnumConstant) constantValue).getEnumeratorName();
                    // Only the enumerator name ECB is recorded; CBC or any other CipherMode value
                    // returns without a match.
                    if ("ECB".equals(id)) {
                        irFunCalls.add(irFunCall);
                    }
                    return;
                }
            }

        }
    }

    @Override
    public String getRuleID() {
        return "1709DEDE-E0D5-4678-91EC-C9E87C648F1A";
    }
}
