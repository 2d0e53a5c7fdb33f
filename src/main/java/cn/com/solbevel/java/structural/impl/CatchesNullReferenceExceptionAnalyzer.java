/*
 * Reports catch blocks whose caught type is System.NullReferenceException. matchBodyIRNode runs a
 * fresh visitor over one function; each block is tested and then walked into through the
 * superclass visit, so catch blocks nested in other blocks are also found. For each match the
 * catch block's first statement is returned, in visit order.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * 规则：空指针引用错误—应避免捕获NullReferenceException异常
 *
 *
 */
public class CatchesNullReferenceExceptionAnalyzer extends StructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object,Object> {

        /**
         * Holds the first statement of each matching catch block, not the block itself.
         */
        private List<IRNode> blockList = new ArrayList<>();

        public List<IRNode> getBlockList() {
            return blockList;
        }

        @Override
        public Object visit(IRBlock node, Object data) {
            // A null block returns before delegating, so nothing beneath it is visited.
            if(node ==null) return null;
            if(node.isCatchBlock()){
                Type catchType = node.getCatchType();
                // A catch with no declared type is skipped here but its contents are still visited
                // below.
                if(catchType != null){
                    TypeMeta typeMeta = catchType.getTypeMeta();
                    // Returning here also skips super.visit, so blocks inside a catch whose type
                    // has no metadata are not searched.
                    if(typeMeta == null) return null;
                    String uniqueName = typeMeta.getUniqueName();
                    // Exact unique-name comparison: catching a base type such as System.Exception
                    // is not reported.
                    if(uniqueName.equals("System.NullReferenceException")){
                        /**
                         * 将catch块第一条语句作为源代码位置信息返回
                         */
                        blockList.add(node.getStatement(0));
                    }
                }
            }
            // Delegating continues the walk into the block's statements and any nested catch
            // blocks.
            super.visit(node,data);
            return null;
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl fun) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        fun.accept(myNSTVisitorAdapter,null);
        return myNSTVisitorAdapter.getBlockList();
    }

    @Override
    public String getRuleID() {
        return "D0C30767-8BC2-492B-A057-791205C5019F";
    }
}
