/*
 * Rebuilds a MetaTable from a Java-serialized stream. The object stream's resolveClass is
 * overridden so that each class named in the stream is checked by isAcceptedClass before it is
 * loaded. A rejected class name, a read error or a failed cast all make create return null, and
 * the stream is closed on every path.
 */
package cn.com.solbevel.parse.meta;

import cn.com.solbevel.parse.meta.impl.MetaTableImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class MetaTableFactory {
	public static MetaTable create(InputStream istr) {
		ObjectInputStream oistr = null;
		
		try {
			// Every class descriptor in the stream, including array and field types, passes this
			// check before loading, so a stream naming any other class stops with
			// InvalidClassException.
			oistr = new ObjectInputStream(istr) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isAcceptedClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in meta table stream");
					}
					return super.resolveClass(desc);
				}
			};
			
			// The top-level object must be a MetaTableImpl; any other accepted type fails the cast
			// and falls through to the null return.
			return (MetaTableImpl) oistr.readObject();
		} catch (Exception e) {
			
		} finally {
			// Closing the object stream also closes istr, so the caller's stream is spent after
			// create.
			try {
				if (oistr != null) {
					oistr.close();
				}
			} catch (IOException e) {
				
			}
		}
		
		return null;
	}

	/**
	 * Accepts primitive arrays, cn.com.solbevel.* classes and classes directly in java.lang or
	 * java.util; java.util.concurrent and other subpackages fail.
	 */
	private static boolean isAcceptedClass(String name) {
		int dims = 0;
		while (dims < name.length() && name.charAt(dims) == '[') {
			dims++;
		}
		if (dims > 0) {
			// A primitive array name is brackets plus one letter; for example "[[I" has dims 2 and
			// length 3, so it is accepted here.
			if (dims == name.length() - 1) {
				return true;
			}
			if (name.charAt(dims) != 'L' || !name.endsWith(";")) {
				return false;
			}
			// Strips the brackets, the L and the trailing semicolon, so "[Ljava.lang.String;"
			// becomes "java.lang.String" and is checked like a plain name.
			name = name.substring(dims + 1, name.length() - 1);
		}
		if (name.startsWith("cn.com.solbevel.")) {
			return true;
		}
		int dot = name.lastIndexOf('.');
		// A name without a dot gets the empty package and is refused.
		String pkg = dot < 0 ? "" : name.substring(0, dot);
		return pkg.equals("java.lang") || pkg.equals("java.util");
	}
}
