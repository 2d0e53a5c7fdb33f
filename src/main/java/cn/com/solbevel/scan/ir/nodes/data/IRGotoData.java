/*
 * Mutable holder of a goto node's jump target.
 */
package cn.com.solbevel.scan.ir.nodes.data;

/**
 * Data of a goto: the label of the statement it jumps to.
 */
public class IRGotoData extends IRNodeData {
    /**
     * Null until setTargetLabel is called; nothing here checks that the label exists.
     */
    private String targetLabel;

    public String getTargetLabel() {
        return targetLabel;
    }

    public void setTargetLabel(String targetLabel) {
        this.targetLabel = targetLabel;
    }
}
