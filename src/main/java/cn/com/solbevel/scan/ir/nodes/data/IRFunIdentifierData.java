/*
 * Holds a function name plus a list of FunMeta candidates it resolves to. Both are stored as
 * given, are null until set, and nothing checks that the list is non-empty.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.metadata.FunMeta;

import java.util.List;

public class IRFunIdentifierData extends IRNodeData {
    private String name;
    private List<FunMeta> funResolutions;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FunMeta> getFunResolutions() {
        return funResolutions;
    }

    public void setFunResolutions(List<FunMeta> funResolutions) {
        this.funResolutions = funResolutions;
    }
}
