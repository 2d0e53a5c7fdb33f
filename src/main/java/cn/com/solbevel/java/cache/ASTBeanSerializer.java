/*
 * Serializer for CompilationUnitBean trees that supplies IRObjectOutputStream and
 * IRObjectInputStream as the streams the JavaSerializer base works through.
 */
package cn.com.solbevel.java.cache;

import cn.com.solbevel.java.bean.CompilationUnitBean;
import cn.com.solbevel.scan.util.serialization.IRObjectInputStream;
import cn.com.solbevel.scan.util.serialization.IRObjectOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class ASTBeanSerializer extends JavaSerializer<CompilationUnitBean> {

	@Override
	public ObjectOutputStream getObjectOutputStream(OutputStream out) throws IOException {
		// Built with the same null and false extra arguments as the input side below; keep the two
		// in step when changing either.
		return new IRObjectOutputStream(out, null, false);
	}

	@Override
	public ObjectInputStream getObjectInputStream(InputStream input) throws IOException {
		return new IRObjectInputStream(input, null, false);
	}

}
