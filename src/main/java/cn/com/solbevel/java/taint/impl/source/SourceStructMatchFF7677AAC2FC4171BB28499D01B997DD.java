/*
 * Reports every read of the SerializerSettings property on MvcJsonOptions, or on a type whose
 * super types include it, as a taint source. matchBody walks the block with a new visitor,
 * collects passing calls in visit order, and pairs each with AccessPath.IDENTITY. The visitor
 * checks each call's resolved name first and its declaring type second.
 */
package cn.com.solbevel.java.taint.impl.source;

import cn.com.solbevel.java.taint.SourceStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;
import lombok.Getter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 匹配读取 MvcJsonOptions.SerializerSettings 的调用
 */
public class SourceStructMatchFF7677AAC2FC4171BB28499D01B997DD extends SourceStructuralMatch {
    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> rmList = new ArrayList<>();

        // A visitor per call keeps each body's matches separate.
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
        return "FF7677AA-C2FC-4171-BB28-499D01B997DD";
    }

    /**
     * Holds the calls that pass the check, filled while accept walks the block.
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
            // Nested calls are visited after this one, so a matching read inside an argument is
            // found too.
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

            // Property getters carry the get_ prefix, so only reads are selected; assignments
            // through set_SerializerSettings are not matched.
            if (!"get_SerializerSettings".equals(funMeta.getSimpleName())) {
                return;
            }

            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (typeMeta == null) {
                return;
            }

            // Checked through the super types of the declaring type, so a getter declared on a
            // type that inherits MvcJsonOptions still counts.
            if (!superTypeMetasContains(typeMeta, "Microsoft.AspNetCore.Mvc.MvcJsonOptions")) {
                return;
            }

            irFunCalls.add(irFunCall);
        }
    }
}
