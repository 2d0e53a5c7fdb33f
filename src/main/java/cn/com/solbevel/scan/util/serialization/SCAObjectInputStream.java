/*
 * Deserializes an object graph, replacing each Handle read from the stream with the object it
 * names through the back end, and each Type with what Type.getCached returns for it. Circularities
 * are completed on complete() and again on close().
 */
package cn.com.solbevel.scan.util.serialization;

import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.metadata.Type;

import java.io.IOException;
import java.io.InputStream;

/** Used to deserialize an object graph. */
public class SCAObjectInputStream extends CircularityTolerantInputStream {
    private final BackEnd world;

    public SCAObjectInputStream(InputStream in, BackEnd world) throws IOException {
        // Defaults the circularity flag passed to the superclass to true.
        this(in, world, true);
    }

    public SCAObjectInputStream(InputStream in, BackEnd world,
                                boolean completeCircularities) throws IOException {
        super(in, completeCircularities );

        enableResolveObject(true);

        this.world = world;
    }

    public void complete() {
        completeCircularities();
    }

    public void close() throws IOException {
        completeCircularities();
        super.close();
    }

    /** replace Handle objects with the actual objects */
    protected Object resolveObject(Object obj) throws IOException{

        // Handles are checked first, so a handle is always resolved through the back end and never
        // reaches the Type check.
        if( obj instanceof Handle ) // includes Namespace and NameTableData
            return ((Handle)obj).get(world);

        if( obj instanceof Type )
            return Type.getCached((Type)obj);

        return super.resolveObject(obj);
    }
}
