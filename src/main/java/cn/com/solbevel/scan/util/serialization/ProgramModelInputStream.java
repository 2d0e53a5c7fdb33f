/*
 * Reads back a program model: access path handles become live objects through the back end, and
 * primitive types are swapped for the instance Type.getCached returns. After the main graph is
 * read, complete() reads batches of name table data handles, each followed by that object's
 * second-pass state. Circularities are completed before and after these batches.
 */
package cn.com.solbevel.scan.util.serialization;

import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.metadata.NameTableData;
import cn.com.solbevel.scan.metadata.Type;

import java.io.IOException;
import java.io.InputStream;

/** Used to deserialize the program model. */
public class ProgramModelInputStream extends CircularityTolerantInputStream {
    private final BackEnd backEnd;

    public ProgramModelInputStream(InputStream in, BackEnd backEnd) throws IOException {
        super(in);
        this.backEnd = backEnd;

        enableResolveObject(true);
    }

    /** Reads the second pass of name table data written after the object graph. */
    public void complete() throws IOException, ClassNotFoundException {
        completeCircularities();
        for(;;)
        {
            // Each batch is prefixed by its object count, and a count of zero ends the sequence.
            int nobj = readInt();
            if( nobj == 0 )
                break;
            for(int i=0; i < nobj; i++)
            {
                Handle<NameTableData> h = (Handle<NameTableData>)readObject();
                NameTableData obj = h.get(backEnd);
                obj.readObjectPass2(this);
            }
        }
        completeCircularities();
    }

    protected Object resolveObject(Object obj) throws IOException {
	    if( obj instanceof AccessPathHandle )
		    return ((AccessPathHandle)obj).get(backEnd);
        if( obj instanceof Type.Primitive )
            return Type.getCached((Type.Primitive)obj);
        return super.resolveObject(obj);
    }
}
