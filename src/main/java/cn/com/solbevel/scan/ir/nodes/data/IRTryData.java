/*
 * Holds a try statement as its guarded block, a list of catch clauses and a finally block. The
 * catch list is stored by reference and keeps the order it was given in.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCatchBlock;

import java.util.List;

public class IRTryData extends IRNodeData {
    private IRBlock tryBlock;
    private List<IRCatchBlock> catchBlocks;
    /**
     * Null until set; nothing here requires either a catch clause or a finally block to be
     * present.
     */
    private IRBlock finallyBlock;

    public IRBlock getTryBlock() {
        return tryBlock;
    }

    public void setTryBlock(IRBlock tryBlock) {
        this.tryBlock = tryBlock;
    }

    public List<IRCatchBlock> getCatchBlocks() {
        return catchBlocks;
    }

    public void setCatchBlocks(List<IRCatchBlock> catchBlocks) {
        this.catchBlocks = catchBlocks;
    }

    public IRBlock getFinallyBlock() {
        return finallyBlock;
    }

    public void setFinallyBlock(IRBlock finallyBlock) {
        this.finallyBlock = finallyBlock;
    }
}
