package cn.com.solbevel.scan.backend.data;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Represents an interface to an arbitrary data sink, split into arbitrary
 * numbers of bytes.
 */
public interface WritableDataSource extends Serializable {

	/**
	 * Paired with closeForWrite; neither it nor delete declares IOException.
	 */
	OutputStream openForWrite() throws IOException;
	
	void closeForWrite();

	void delete();
}
