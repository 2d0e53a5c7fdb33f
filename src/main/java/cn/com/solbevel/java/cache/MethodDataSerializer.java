/*
 * Value serializer for the per-method profile and issue caches: it supplies the JavaSerializer
 * base with SCA object streams bound to the current BackEnd instance. The output stream takes one
 * more flag than the input stream, and both flags are false.
 */
package cn.com.solbevel.java.cache;

import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.util.serialization.SCAObjectInputStream;
import cn.com.solbevel.scan.util.serialization.SCAObjectOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class MethodDataSerializer extends JavaSerializer<Serializable> {

	@Override
	public ObjectInputStream getObjectInputStream(InputStream in) throws IOException {
		return new SCAObjectInputStream(in, BackEnd.getInstance(),false);
	}

	@Override
	public ObjectOutputStream getObjectOutputStream(OutputStream out) throws IOException {
		return new SCAObjectOutputStream(out, BackEnd.getInstance(),false,false);
	}
}
