/*
 * Flags arguments of TryUpdateModel or UpdateModel calls declared on a type that passes the
 * System.Web.Mvc.Controller supertype check. Nothing is recorded when the call passes a
 * one-dimensional System.String array, or when the first argument's type has a supertype annotated
 * with System.Web.Mvc.BindAttribute. Otherwise every argument whose type passes the
 * Microsoft.AspNetCore.Mvc.IValueProvider supertype check is recorded. matchBody drives a fresh
 * visitor over the body and pairs each recorded argument with AccessPath.IDENTITY.
 */
package cn.com.solbevel.java.taint.impl.sink;

import cn.com.solbevel.java.taint.SinkStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.util.fset.FSet;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class SinkStructuralMatch50B7C832C0574870B2E5AE0FC8290F5C extends SinkStructuralMatch {
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }


        private void match(IRFunCall funCall) {
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }

            //追查方法名是不是TryUpdateModel或UpdateModel
            String funName = funMeta.getSimpleName();
            // Calls with any other name skip the whole block and leave the list unchanged.
            if ("TryUpdateModel".equals(funName) ||
                    "UpdateModel".equals(funName)) {

                TypeMeta enclosingType = funMeta.getEnclosingType();
                if (enclosingType == null) {
                    return;
                }

                //判断类型是System.Web.Mvc.Controller
                if (!superTypeMetasContains(enclosingType, "System.Web.Mvc.Controller")) {
                    return;
                }

                //如果至少有一个参数是System.String一维数组类型，直接返回
                List<IRExpression> arglist = getRealArglist(funCall);
                if (arglist.isEmpty()) {
                    return;
                }
                // A single qualifying argument vetoes the whole call: UpdateModel(model, new
                // string[]{"Name"}) records nothing, even when another argument would pass the
                // IValueProvider test; an argument with no written type is passed over.
                for (IRExpression irExpression : arglist) {
                    Type type = irExpression.getTypeAsWritten();
                    if (type == null) {
                        continue;
                    }
                    if ("System.String".equals(getTypeName(type))) {//过滤不是string类型的arg
                        //过滤不是数组类型的arg
                        if (type instanceof Type.Array) { //数组判断
                            int arrayDims = type.getArrayDims();
                            // Only exactly one dimension vetoes; a two-dimensional string array
                            // gives arrayDims 2, so the call carries on to the later checks.
                            if (arrayDims == 1) {
                                return;
                            }
                        }

                    }
                }


                // The list is non-empty here, because the empty case returned above.
                IRExpression irExpression = arglist.get(0);

                //第一个参数类型的超类中包含BindAttribute注解时，直接返回
                Type irExpressionTypeAsWritten = irExpression.getTypeAsWritten();
                // A first argument with no written type, or one without type metadata, ends the
                // match without recording any argument.
                if(irExpressionTypeAsWritten == null){
                    return;
                }
                TypeMeta typeMeta = irExpressionTypeAsWritten.getTypeMeta();
                if (typeMeta == null) {
                    return;
                }
                FSet<TypeMeta> supers = typeMeta.getSupers();
                // If any supertype of the first argument's type carries BindAttribute, the call is
                // dropped entirely and none of its arguments are recorded.
                for (TypeMeta aSuper : supers) {
                    if (typeMetaAnnotationsContains(aSuper, "System.Web.Mvc.BindAttribute")) {
                        return;
                    }
                }

                //将所有参数中，符合类型的参数添加到结果里面
                for (IRExpression argument : arglist) {
                    Type type = argument.getTypeAsWritten();
                    if (type == null) {
                        continue;
                    }

                    TypeMeta argumentTypeMeta = type.getTypeMeta();
                    if (argumentTypeMeta == null) {
                        continue;
                    }

                    if (!superTypeMetasContains(argumentTypeMeta, "Microsoft.AspNetCore.Mvc.IValueProvider")) {
                        continue;
                    }


                    expressionList.add(argument);
                }


            }

        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            // Running match first means an outer call's arguments are recorded before those of
            // calls nested inside it.
            super.defaultVisit(funCall, data); //将函数中的ir做递归查找。
            return null;
        }
    }


    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<>();

        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);  //body实现遍历ir树。
        List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();  //将匹配到到表达式做切面存储进去

        //将表达式作为规则的sink
        for (IRExpression expression : expressionList) {
            // Each recorded argument is paired with AccessPath.IDENTITY, in traversal order; no
            // matches yields an empty list.
            Pair<IRExpression, AccessPath> cleanseStructuralMatch = Pair.of(expression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(cleanseStructuralMatch);
        }

        return cleanseStructuralMatchList;
    }

    @Override
    public String getRuleID() {
        return "50B7C832-C057-4870-B2E5-AE0FC8290F5C";
    }
}
