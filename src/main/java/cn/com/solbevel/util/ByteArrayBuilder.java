/*
 * Collects bytes into an array that doubles when full and hands out trimmed copies; clear keeps
 * the array for reuse.
 */
package cn.com.solbevel.util;

/** a growable builder for byte[] */
public final class ByteArrayBuilder {
    private byte[] buf = EMPTY_BYTE_ARRAY; private int pos = 0;

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    public byte[] getCopy() {
        if(pos == 0) return EMPTY_BYTE_ARRAY;
        byte[] copy = new byte[pos];
        System.arraycopy(buf, 0, copy, 0, pos);
        return copy;
    }

    public void append(byte b) {
        if(pos >= buf.length) {
            // Doubling an empty array would stay at zero, so capacity starts at four: 0, 4, 8, 16
            // and so on.
            byte[] newBuf = new byte[Math.max(4, buf.length * 2)];
            System.arraycopy(buf,0,newBuf,0,pos);
            buf = newBuf;
        }
        buf[pos++] = b;
    }

    public int indexOf(byte b) {
        for(int i=0; i < pos; i++)
            if(buf[i] == b)
                return i;
        return -1;
    }

    public int length() { return pos; }

    public void clear() {
        pos = 0;
    }
}
