/*
 * Describes a function-pointer type by its return type rtype and the IR types in argNstTypes, plus
 * a resolved metadata Type. It extends IRTypeData rather than plain node data. No field is derived
 * from another here, so resolved must be set on its own.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.metadata.Type;

import java.util.List;

public class IRFunPtrTypeData extends IRTypeData {
    private Type resolved;
    private IRType rtype;
    private List<IRType> argNstTypes;

    public Type getResolved() {
        return resolved;
    }

    public void setResolved(Type resolved) {
        this.resolved = resolved;
    }

    public IRType getRtype() {
        return rtype;
    }

    public void setRtype(IRType rtype) {
        this.rtype = rtype;
    }

    public List<IRType> getArgNstTypes() {
        return argNstTypes;
    }

    public void setArgNstTypes(List<IRType> argNstTypes) {
        this.argNstTypes = argNstTypes;
    }
}
