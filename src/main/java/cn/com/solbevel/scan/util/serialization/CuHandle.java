package cn.com.solbevel.scan.util.serialization;

import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;

/**
 * Serialize or deserialize a reference to the IRCompilationUnit with a given index in a BackEnd.
 *
 */
public class CuHandle extends Handle<IRCompilationUnit>
{
    /**
     * Position of the unit in world.getNsts(); reading assumes that list has the same order as
     * when written.
     */
    private int cuIndex;

    // For access by BEAN
    public CuHandle() {}

    public int getCuIndex()
    {
        return cuIndex;
    }

    public void setCuIndex(int cuIndex)
    {
        this.cuIndex = cuIndex;
    }

    public CuHandle(final IRCompilationUnit cu, final BackEnd world)
    {
        this.cuIndex=world.getNsts().indexOf(cu);
        // A unit that is not in the list cannot be referenced, so writing fails at once.
        if(cuIndex < 0) throw new IllegalStateException();
    }

    public IRCompilationUnit get(final BackEnd world)
    {
        return world.getNsts().get(cuIndex);
    }
}
