/*
 * Reports calls to any method that overrides a method declared in a super type annotated with
 * System.ServiceModel.ServiceContractAttribute, the WCF service contract marker. matchBody runs a
 * new visitor over the block and pairs each collected call with AccessPath.IDENTITY. For each
 * call, the visitor resolves the target, requires its declaring type to have super types, skips
 * methods labeled WCF_Validation in the name table, and then scans the supers for a contract type
 * that declares an overridden method.
 */
package cn.com.solbevel.java.taint.impl.source;

import cn.com.solbevel.java.rules.script.NameTableUtil;
import cn.com.solbevel.java.taint.SourceStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.util.fset.FSet;
import lombok.Getter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 匹配调用 WCF 服务契约（ServiceContract）中方法实现的调用，排除标记为 WCF_Validation 的方法
 */
public class SourceStructMatchEB36A59179DE4779B3F279030B8C7277 extends SourceStructuralMatch {
    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> rmList = new ArrayList<>();

        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRFunCall> expressionList = myNSTVisitorAdapter.getIrFunCalls();
        for (IRExpression expression : expressionList) {
            Pair<IRExpression, AccessPath> rm = Pair.of(expression, AccessPath.IDENTITY);
            rmList.add(rm);
        }
        return rmList;
    }

    @Override
    public String getRuleID() {
        return "EB36A591-79DE-4779-B3F2-79030B8C7277";
    }

    /**
     * Keeps the accepted calls in walk order for matchBody to read after accept returns.
     */
    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        @Getter
        private List<IRFunCall> irFunCalls;

        public MyNSTVisitorAdapter() {
            irFunCalls = new ArrayList<>();
        }

        @Override
        public Object visit(IRFunCall node, Object data) {

            matchIRFunCall(node);
            // Descends after checking so that calls nested inside this one are considered as well.
            super.defaultVisit(node, data);
            return null;
        }

        private void matchIRFunCall(IRFunCall irFunCall) {
            if (irFunCall == null) {
                return;
            }

            FunMeta funMeta = irFunCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }

            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (typeMeta == null) {
                return;
            }

            // A declaring type with no super types cannot implement a contract, so the call is
            // rejected early.
            FSet<TypeMeta> supers = typeMeta.getSupers();
            if (supers.isEmpty()) {
                return;
            }

            // A method carrying the WCF_Validation label is excluded even when it implements a
            // contract method.
            if (NameTableUtil.getMethodsByLabel("WCF_Validation").contains(funMeta)) {
                return;
            }

            // Starts true and becomes false once any super type qualifies. The loop does not stop
            // early, and later supers cannot set it back.
            boolean isBreak = true;
            for (TypeMeta sup : supers) {
                // 父类型是服务契约，且其中有被所检查方法覆盖的方法
                if (typeMetaAnnotationsContains(sup, "System.ServiceModel.ServiceContractAttribute")
                        && sup.getLocalFunctions().stream().anyMatch(f -> funMeta.overrides(f))) {
                    isBreak = false;
                }

            }

            if (isBreak) {
                return;
            }

            irFunCalls.add(irFunCall);
        }
    }
}
