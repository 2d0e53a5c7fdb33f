package cn.com.solbevel.scan.util.serialization;

import java.io.Serializable;
import java.util.List;

/** Object serializers. The implementor uses an OOSFactory to obtain the output streams
 *  it writes to.
 */
public interface Serializer {

    /** write object to stream or cache (if caching is used) */
    void serialize(final List<? extends Serializable> el, OOSFactory oos);

    /** must call finish to flush all caches and ensure file handles are closed etc. */
    public void finish();
}
