/*
 * Writer that appends characters to a caller-supplied StringBuilder; after close, further writes
 * throw IllegalStateException, while the builder keeps what was written.
 */
package cn.com.solbevel.util;

import java.io.Writer;

public class StringBuilderWriter extends Writer {

    protected StringBuilder dest;

    public StringBuilderWriter(StringBuilder dest) {
        if (dest == null)
            throw new NullPointerException();
        this.dest = dest;
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        if (dest == null)
            throw new IllegalStateException();
        dest.append(cbuf, off, len);
    }

    @Override
    public void flush() {}

    @Override
    public void close() {
        dest = null;
    }

}
