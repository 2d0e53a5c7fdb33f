/*
 * Holds a type parameter's name and its optional upper bound. The JetBrains annotations mark name
 * as expected non-null and upperBound as nullable. They are not enforced at runtime, and the
 * setters accept either value.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.ir.nodes.IRType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IRTypeParameterData extends IRNodeData {
    @NotNull
    private String name;

    @Nullable
    private IRType upperBound;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IRType getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(IRType upperBound) {
        this.upperBound = upperBound;
    }
}
