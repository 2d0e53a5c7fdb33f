/*
 * Reports catch blocks that have no real child nodes, except those whose caught type is
 * System.Threading.ThreadInterruptedException. matchBodyIRNode walks one function body with a new
 * visitor, which tests each block it visits and keeps the hits in visit order.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.Type;

import java.util.ArrayList;
import java.util.List;

public class EmptyCatchBlockAnalyzer extends StructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        private List<IRBlock> blockList = new ArrayList<IRBlock>();

        public List<IRBlock> getBlockList() {
            return blockList;
        }

        private boolean match(IRBlock block) {
            if (!block.isCatchBlock()) {
                return false;
            }

            // getRealChildNodeList decides what counts as content, and any child it returns makes
            // the block non-empty.
            List<IRNode> childrenList = getRealChildNodeList(block);
            if (!childrenList.isEmpty()) {
                return false;
            }

            Type catchType = block.getCatchType();
            String catchTypeName = getTypeName(catchType);
            // An empty handler for this one type is exempt; catch blocks for any other type,
            // including a base type of it, are still reported because the names are compared
            // exactly.
            if ("System.Threading.ThreadInterruptedException".equals(catchTypeName)) {
                return false;
            }

            return true;
        }

        @Override
        public Object visit(IRBlock block, Object data) {
            if (match(block)) {
                blockList.add(block);
            }
            // The walk continues into children even after a hit, so an empty catch inside a nested
            // block is also found.
            super.defaultVisit(block, data);
            return null;
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        EmptyCatchBlockAnalyzer.MyNSTVisitorAdapter myNSTVisitorAdapter = new EmptyCatchBlockAnalyzer.MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getBlockList();
    }

    @Override
    public String getRuleID() {
        return "E9A37D5B-FAFB-4650-828B-CE040ED0D505";
    }
}
