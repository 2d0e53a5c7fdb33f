/*
 * Value serializer for the function-declaration cache: it supplies the JavaSerializer base with IR
 * object streams bound to the current BackEnd instance. Both directions pass the same false flag,
 * so what is written can be read back with matching settings.
 */
package cn.com.solbevel.java.cache;

import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.util.serialization.IRObjectInputStream;
import cn.com.solbevel.scan.util.serialization.IRObjectOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class IRFunDeclSerializer extends JavaSerializer<IRFunDecl> {

	@Override
	public ObjectOutputStream getObjectOutputStream(OutputStream out) throws IOException {
		return new IRObjectOutputStream(out, BackEnd.getInstance(),false);
	}

	@Override
	public ObjectInputStream getObjectInputStream(InputStream in) throws IOException {
		return new IRObjectInputStream(in, BackEnd.getInstance(),false);
	}
}
