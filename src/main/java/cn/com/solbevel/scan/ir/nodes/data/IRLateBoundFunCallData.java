/*
 * Call data with one extra stored name.
 */
package cn.com.solbevel.scan.ir.nodes.data;

/**
 * Call data that also keeps the simple name derived from the unique name.
 */
public class IRLateBoundFunCallData extends IRFunCallData {
    /**
     * Kept as set, with no link to the unique name here, so callers must keep the two in step.
     */
    private String simpleName;

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }
}
