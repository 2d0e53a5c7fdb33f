package cn.com.solbevel.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

public class UnicodeReader extends Reader {

    private final PushbackInputStream in;
    private final String defaultEncoding;
    private String finalEncoding = null;
    private Reader reader = null;

    /**
     * Constructs a new UnicodeReader wrapping the specified input stream.
     * 
     * @param in
     *            The unicode input stream
     * @param defaultEncoding
     *            The default encoding to use if none is found.
     */
    public UnicodeReader(InputStream in, String defaultEncoding) {
        // Four bytes of pushback covers the longest mark, the 4-byte UTF-32 one, so every byte
        // read by setup can be returned.
        this.in = new PushbackInputStream(in, 4);
        this.defaultEncoding = defaultEncoding;
    }

    /**
     * Runs lazily on the first read. A detected mark is consumed, and every other byte read is
     * pushed back. An empty stream reads -1, so nothing is pushed back.
     */
    private void setup() throws IOException {
        byte[] bom = new byte[4];
        int read = in.read(bom, 0, 4);

        finalEncoding = null;
        if (read >= 2) {
            // Look for byte order marks
            switch (bom[0]) {
                case (byte) 0x00: // Either UTF-32BE or charset=misuse?
                    if (read == 4 && bom[1] == (byte) 0x00 && bom[2] == (byte) 0xFE && bom[3] == (byte) 0xFF) {
                        // Seems very likely.
                        finalEncoding = "UTF-32BE";
                    } else {
                        in.unread(bom, 0, read);
                    }
                    break;
                case (byte) 0xFF: // Either UTF-32LE or UTF-16LE or charset=misuse
                    // UTF-32LE BOM
                    if (read == 4 && bom[1] == (byte) 0xFE && bom[2] == (byte) 0x00 && bom[3] == (byte) 0x00) {
                        finalEncoding = "UTF-32LE";
                        // UTF-16LE BOM
                    } else if (read >= 2 && bom[1] == (byte) 0xFE) {
                        finalEncoding = "UTF-16LE";
                        // Only the two mark bytes are dropped. A third or fourth byte belongs to
                        // the text.
                        in.unread(bom, 2, read - 2); // unread remaining bytes if extra buffer
                        // Unknown, revert to default
                    } else {
                        in.unread(bom, 0, read);
                    }
                    break;
                case (byte) 0xFE: // Either UTF-16BE or charset=misuse
                    if (read >= 2 && bom[1] == (byte) 0xFF) { // Seems very likely.
                        finalEncoding = "UTF-16BE";
                        in.unread(bom, 2, read - 2); // unread remaining bytes if extra buffer
                    } else {
                        // Unknown, revert to default
                        in.unread(bom, 0, read);
                    }
                    break;
                case (byte) 0xEF: // Either UTF-8 or charset=misuse
                    // UTF-8 BOM
                    if (read >= 3 && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF) {
                        // Seems very likely
                        finalEncoding = "UTF-8";
                        in.unread(bom, 3, read - 3); // unread remaining bytes if extra buffer
                    } else {
                        in.unread(bom, 0, read);
                    }
                    break;
                default:
                    in.unread(bom, 0, read);
                    break;
            }
        } else if (read > 0) {
            // A single byte cannot be a mark, so it is returned to the stream.
            in.unread(bom, 0, read);
        }

        if (finalEncoding == null) {
            finalEncoding = defaultEncoding;
        }

        // With no mark and a null default, the platform default charset is used.
        reader = (finalEncoding == null) ? new InputStreamReader(in) : new InputStreamReader(in, finalEncoding);
    }

    /**
     * Returns the final determined encoding
     * 
     * @return The final encoding
     */
    public String getFinalEncoding() {
        // Returns null until the first read triggers detection.
        return finalEncoding;
    }

    /** {@inheritDoc}. */
    public void close() throws IOException {
        if (reader != null)
            reader.close();
        in.close();
    }

    /** {@inheritDoc}. */
    public int read(char[] cbuf, int off, int len) throws IOException {
        if (reader == null) {
            setup();
        }
        return reader.read(cbuf, off, len);
    }
}
