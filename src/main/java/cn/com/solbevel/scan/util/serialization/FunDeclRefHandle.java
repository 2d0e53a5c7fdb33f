/*
 * Identifies a FunDeclRef by the master-list index of its compilation unit and its index within
 * that unit. It looks the reference up again through the BackEnd's compilation unit list.
 */
package cn.com.solbevel.scan.util.serialization;

import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.util.memory.FunDeclRef;

/**
 * Serialize or deserialize a reference to the FunDeclRef with a given index in a BackEnd.
 *
 * @see FunDeclRef
 */
final public class FunDeclRefHandle extends Handle<FunDeclRef>
{
    private int cuIndex;
    private int childIndex;

    // For access by BEAN
    public FunDeclRefHandle() {}

    public int getCuIndex()
    {
        return cuIndex;
    }

    public int getChildIndex()
    {
        return childIndex;
    }

    public void setCuIndex(int cuIndex)
    {
        this.cuIndex = cuIndex;
    }

    public void setChildIndex(int childIndex)
    {
        this.childIndex = childIndex;
    }

    public FunDeclRefHandle(final FunDeclRef child, final BackEnd world)
    {
        final IRCompilationUnit cu=child.getCompilationUnit();
        this.cuIndex=cu.getIndexInMasterList();
        this.childIndex=child.getIndexInCU();
        // A negative index means there is no position to restore, so this reference cannot be
        // serialized.
        if(cuIndex<0 || childIndex<0) throw new IllegalStateException();

        // Checks that the two indices lead back to this very object.
        assert get(world)==child;
    }

    public FunDeclRef get(final BackEnd world)
    {
        return world.getNsts().get(cuIndex).getFunDeclRefs().get(childIndex);
    }
}
