/*
 * Refers to name table data through a handle obtained from the BackEnd's name table, and resolves
 * it by passing that table back to the handle.
 */
package cn.com.solbevel.scan.util.serialization;

import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.NameTableData;
import cn.com.solbevel.scan.metadata.UnknownFunMeta;

public class NameTableDataHandle extends Handle<NameTableData>
{
    private NameTable.Handle handle;

    // For access by BEAN
    public NameTableDataHandle() {}

    public NameTable.Handle getHandle()
    {
        return handle;
    }

    public void setHandle(NameTable.Handle handle)
    {
        this.handle = handle;
    }

    public NameTableDataHandle(final NameTableData ntData, final BackEnd world)
    {
        handle=world.getNameTable().getHandle(ntData);
        // A null handle means the name table cannot address this kind of data, so serialization
        // fails.
        if(handle==null) throw new UnsupportedOperationException("Cannot serialize NameTableData of type "+ntData.getClass().getName());
        // UnknownFunMeta is exempt from the round-trip check.
        assert ntData instanceof UnknownFunMeta || get(world)==ntData;
    }

    public NameTableData get(final BackEnd world)
    {
        return handle.get(world.getNameTable());
    }
}
