package cn.com.solbevel.scan.backend.data;

/**
 * The interface marker for data sources which can provide a source for data, and can
 * accept and store an output for data.
 */
public interface ReadWriteDataSource extends ReadableDataSource, WritableDataSource {
}
