package cn.com.solbevel.scan.util.serialization;

import cn.com.solbevel.scan.backend.BackEnd;

/**
 * Means: this object is serialized in place of a corresponding object and,
 * on deserialization, is resolved back to that object through a BackEnd.
 *
 */
public abstract class Handle<T> implements BackEndSerializable
{
    /**
     * Called while reading; the result takes the place of the handle in the object graph.
     */
    public abstract T get(final BackEnd world);
}
