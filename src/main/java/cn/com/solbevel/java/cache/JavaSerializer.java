/*
 * An Ehcache Serializer that turns values into bytes with Java object streams and leaves the
 * choice of stream classes to subclasses. serialize writes one object into an in-memory buffer and
 * wraps the bytes. read copies the buffer's remaining bytes and reads one object back. equals
 * compares a value with the stored form by reading that form back and calling the value's equals.
 */
package cn.com.solbevel.java.cache;

import org.ehcache.spi.serialization.Serializer;
import org.ehcache.spi.serialization.SerializerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Cache value serializer that writes values with Java serialization, through the object streams
 * a subclass supplies.
 */
public abstract class JavaSerializer<T> implements Serializer<T> {

    public abstract ObjectOutputStream getObjectOutputStream(OutputStream out) throws IOException;

    public abstract ObjectInputStream getObjectInputStream(InputStream input) throws IOException;

    @Override
    public ByteBuffer serialize(T object) throws SerializerException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before toByteArray, so buffered object data is flushed into the
        // bytes first.
        try (ObjectOutputStream out = getObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new SerializerException(e);
        }
        return ByteBuffer.wrap(bytes.toByteArray());
    }

    @Override
    @SuppressWarnings("unchecked")
    public T read(ByteBuffer binary) throws ClassNotFoundException, SerializerException {
        // Copies only from the position to the limit, and leaves the buffer's position at its
        // limit afterwards.
        byte[] bytes = new byte[binary.remaining()];
        binary.get(bytes);
        try (ObjectInputStream in = getObjectInputStream(new ByteArrayInputStream(bytes))) {
            // An unchecked cast, so a stored object of another type fails only where the caller
            // uses it as T.
            return (T) in.readObject();
        } catch (IOException e) {
            throw new SerializerException(e);
        }
    }

    @Override
    public boolean equals(T object, ByteBuffer binary) throws ClassNotFoundException, SerializerException {
        // A freshly read copy is a new instance, so this result depends on T overriding equals.
        return object.equals(read(binary));
    }
}
