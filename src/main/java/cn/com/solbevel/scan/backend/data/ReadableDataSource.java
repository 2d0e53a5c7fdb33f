package cn.com.solbevel.scan.backend.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Represents a interface to an arbitrary data source which can be read in
 * arbitrary parts with arbitrarily-sized reads.
 */
public interface ReadableDataSource extends Serializable {
	/**
	 * Gets all the raw bytes of this data source, without attempting to interpret
	 * them.
	 *
	 * @return The bytes in the data source.
	 */
	public byte[] readRaw() throws IOException;

	/**
	 * Paired with closeForRead, which takes no stream and declares no IOException, so failures
	 * while closing are not reported to callers.
	 */
	public InputStream openForRead() throws IOException;

	public void closeForRead();
}
