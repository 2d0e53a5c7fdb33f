package cn.com.solbevel.scan.util;

/**
 * Iterates over a {@link CharSequence}.
 * <br>
 * <b>Not thread-safe</b>.
 *
 */
public final class CharPointer {

    public CharPointer(final CharSequence data) {
        this.data = data;
    }

    public boolean hasNext() {
        if (this.nextIndex < this.data.length())
            return true;
        return false;
    }

    public boolean hasPrevious() {
        if (this.nextIndex > 0)
            return true;
        return false;
    }

    /**
     * Returns the index of the character that {@link #next()} will return.
     */
    public int getNextIndex() {
        return this.nextIndex;
    }

    /**
     * Unconsumed look-ahead.
     * @return The next character to return in {@link #next()}.
     * @see #peek(int)
     * @see #peek()
     */
    public char peek() throws IndexOutOfBoundsException {
        return this.peek(0);
    }

    /**
     * Like {@link #peek()} but returns even further ahead -- indexed by a
     * parameter, i.e. <code>peek(0) == peek()</code>, <code>peek(1)</code>
     * is the character after that, ...
     */
    public char peek(final int i) throws IndexOutOfBoundsException {
        // Looks ahead without moving. It throws when nextIndex + i is outside the sequence.
        return this.data.charAt(this.nextIndex + i);
    }

    /**
     * @throws java.lang.IndexOutOfBoundsException
     */
    public char next() throws IndexOutOfBoundsException {
        try {
            // Post-increment: the index moves past the returned character.
            return this.data.charAt(this.nextIndex++);
        } catch (final IndexOutOfBoundsException ie) {
            // On failure the index is restored, so a failed next leaves the pointer where it was.
            --this.nextIndex;
            throw ie;
        }
    }

    /**
     * @throws java.lang.IndexOutOfBoundsException
     */
    public char prev() throws IndexOutOfBoundsException {
        try {
            // Pre-decrement: steps back first, then returns that character.
            return this.data.charAt(--this.nextIndex);
        } catch (final IndexOutOfBoundsException ie) {
            // On failure the index is restored, leaving the pointer unchanged.
            ++this.nextIndex;
            throw ie;
        }
    }

    private final CharSequence data;
    private int nextIndex = 0;
}
