/*
 * Flags catch blocks whose caught type is exactly System.Exception, System.SystemException or
 * System.ApplicationException, and catch blocks whose type has no type meta. A broad catch is
 * spared if its direct statements include a throw, if the method is named Main, or if the method
 * is named Start and its enclosing type has a System.Threading supertype. Otherwise it is
 * reported, with one exception: a void method taking System.Object and a System.EventArgs subtype
 * is not reported. matchBodyIRNode walks one function with a new visitor and returns the blocks it
 * gathered.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRThrowStmt;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * catch类型为 System.Exception,System.SystemException,System.ApplicationException 且未重新抛出异常的捕获代码段
 */
/*
R: 出现过大的捕获块
P: try ... catch块捕获了 System.Exception 或其子类。捕获过大块通常是由于容许懒惰或不精确捕获异常的设计推动的 - 处理所有异常用同样的代码块。
S: 不要试图捕获“所有的异常”，尽可能确切地捕获已知的异常类型。
*/
public class OverlyBroadCatchAnalyzer extends StructuralMatch {
    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getBlockList();
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRNode> getBlockList() { return blockList; }
        private List<IRNode> blockList = new ArrayList<IRNode>();

        @Override
        public Object visit(IRBlock node, Object data) {
            // Even a null node is handed to the base visitor before returning.
            if(node == null) {
                super.visit(node, data);
                return null;
            }
            // Only catch blocks are inspected. Every other block goes straight to the children
            // walk at the end.
            if(node.isCatchBlock()){
                // 获取catch语句的type类型
                Type catchType = node.getCatchType();
                // 获取catch语句所在函数的元数据
                FunMeta metaData = node.getEnclosingFunDecl().getMetaData();
                // 获取所在函数的参数类型集合
                List<Type> parameterTypes = getParameterTypes(metaData);
                // 获取所在函数所属的类型
                TypeMeta enclosingType = metaData.getEnclosingType();
                if(catchType != null){
                    // 获取catch语句的元类型
                    TypeMeta typeMeta = catchType.getTypeMeta();
                    // An unresolved catch type counts as a finding. Returning here skips the walk
                    // into this block's children.
                    if(typeMeta == null) {
                        blockList.add(node);
                        return null;
                    }
                    // 获取catch语句的类型名
                    String uniqueName = typeMeta.getUniqueName();

                    // Names are compared exactly, so a subclass such as System.ArgumentException
                    // does not pass this test.
                    if(uniqueName.equals("System.Exception") || uniqueName.equals("System.SystemException")
                            || uniqueName.equals("System.ApplicationException")){
                        // 获取catch语句块内的语句集合
                        List<IRStatement> statements = node.getStatements();
                        /**
                         * 以下情况不报测:
                         *      * catch语句块内含有抛异常语句
                         *      * 所在函数为 Main
                         *      * 所在类型的父类型包含 System.Threading 且函数名为 Start
                         */
                        for(IRStatement statement:statements){
                            // 如果一个语句是 throw语句，则不报测
                            if(statement instanceof IRThrowStmt){
                                if(statement == null) continue;
                                else {
                                    // Only the block's direct statements are checked, so a throw
                                    // nested inside an if within the catch does not spare it.
                                    super.visit(node, data);
                                    return null;
                                }
                            }
                        }

                        // 如果catch语句所在函数名为Main函数，则不报测
                        if(metaData.getSimpleName().equals("Main")) {
                            super.visit(node, data);
                            return null;
                        }

                        // 如果所在类型的父类型包含 System.Threading 且函数名为 Start，则不报测
                        if(superTypeMetasContains(enclosingType, "System.Threading") && metaData.getSimpleName().equals("Start")){
                            super.visit(node, data);
                            return null;
                        }

                        // When no return type is resolved, the block is neither reported nor
                        // walked into.
                        Type returnType = metaData.getReturnType();
                        if(returnType == null) return null;
                        TypeMeta returnTypeMeta = returnType.getTypeMeta();

                        // A non-void return type is reported at once. A void return, given either
                        // as a type meta or as a primitive, falls through to the parameter checks.
                        // A null type meta that is not primitive also falls through.
                        if(returnTypeMeta != null) {
                            if (!returnTypeMeta.getSimpleName().equals("void")) {
                                blockList.add(node);
                                super.visit(node, data);
                                return null;
                            }
                        }
                        else if(returnType instanceof Type.Primitive){
                            PrimitiveType def = ((Type.Primitive) returnType).getDef();
                            if(def.getDisplayName().equals("void")){
                            }
                            else{
                                blockList.add(node);
                                super.visit(node, data);
                                return null;
                            }
                        }

                        // Example: a void method with one parameter is reported here. A void
                        // method taking (System.Object, a type whose supertypes contain
                        // System.EventArgs) passes both checks below and is not reported.
                        if(parameterTypes.size() != 2) {
                            blockList.add(node);
                            super.visit(node, data);
                            return null;
                        }

                        TypeMeta parameterType1 = parameterTypes.get(0).getTypeMeta();
                        // The first parameter is compared by its full name against
                        // "System.Object".
                        if(parameterType1 == null || !parameterType1.getCanonicalName().equals("System.Object")) {
                            blockList.add(node);
                            super.visit(node, data);
                            return null;
                        }

                        TypeMeta parameterType2 = parameterTypes.get(1).getTypeMeta();
                        if(!superTypeMetasContains(parameterType2, "System.EventArgs")) {
                            blockList.add(node);
                            super.visit(node, data);
                            return null;
                        }
                    }
                }
            }
            // Paths without an earlier return end here, so nested blocks, including inner catch
            // blocks, are visited as well.
            super.visit(node, data);
            return null;
        }

    }

    @Override
    public String getRuleID() {
        return "A977CDD8-7549-414F-A2F8-B81A93522D53";
    }
}
