/*
 * Indents output lazily: after a line ends, the next write first emits prefix spaces and then the
 * text, so indent and dedent calls made between lines apply to the next line. prefix counts
 * spaces, and indent and dedent move it by multiples of indentSize.
 */
package cn.com.solbevel.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * A PrintWriter that indents and makes it easy to write
 * formatted text.
 */
public final class IndentPrinter extends PrintWriter {
    private int indentSize;
    /**
     * Current indentation in spaces, not in levels.
     */
    private int prefix;
    /**
     * True when the next output starts a new line and must be indented first.
     */
    private boolean nl;

    private static final int DEFAULT_INDENT_SIZE = 2;
    private static final String SPACES =
            "                                                                                                ";

    public IndentPrinter(Writer out, int indentSize,
                         int startSpaces, boolean freshLine) {
        super(out);
        this.indentSize = indentSize;
        this.prefix = startSpaces;
        // Passing false for freshLine means the first write is not indented, for continuing a line
        // already begun.
        this.nl = freshLine;
    }

    public IndentPrinter(Writer out, int indentSize,
                         int startSpaces) {
        this(out, indentSize, startSpaces, true);
    }

    public IndentPrinter(Writer out, int indentSize) {
        this(out, indentSize, 0);
    }

    public IndentPrinter(Writer out) {
        this(out, DEFAULT_INDENT_SIZE);
    }

    public IndentPrinter(PrintStream out, int indentSize,
                         int startSpaces, boolean freshLine) {
        super(out);
        this.indentSize = indentSize;
        this.prefix = startSpaces;
        this.nl = freshLine;
    }

    public IndentPrinter(PrintStream out, int indentSize,
                         int startSpaces) {
        this(out, indentSize, startSpaces, true);
    }

    public IndentPrinter(PrintStream out, int indentSize) {
        this(out, indentSize, 0);
    }

    public IndentPrinter(PrintStream out) {
        this(out, DEFAULT_INDENT_SIZE);
    }

    /**
     * Increase indent level.
     */
    public void indent(int amount) {
        prefix += amount * indentSize;
    }

    /**
     * Increase indent level by 1.
     */
    public void indent() {
        prefix += indentSize;
    }

    /**
     * Decrease indent level.
     */
    public void dedent(int amount) {
        int delta = amount * indentSize;
        // Clamped at zero; with indentSize 2 and prefix 2, dedent(3) gives 0, not -4.
        prefix = Math.max(0, prefix - delta);
    }

    /**
     * Decrease indent level by 1.
     */
    public void dedent() {
        int delta = indentSize;
        prefix = Math.max(0, prefix - delta);
    }

    public void print(String v) {
        // Every print and write variant calls pre first, so only the first output on a line gets
        // the indent.
        pre();
        super.print(v);
    }

    public void print(char[] v) {
        pre();
        super.print(v);
    }

    public void print(Object v) {
        pre();
        super.print(v);
    }

    public void print(char v) {
        pre();
        super.print(v);
    }

    public void print(int v) {
        pre();
        super.print(v);
    }

    public void print(long v) {
        pre();
        super.print(v);
    }

    public void print(double v) {
        pre();
        super.print(v);
    }

    public void print(float v) {
        pre();
        super.print(v);
    }

    public void print(boolean v) {
        pre();
        super.print(v);
    }

    public void println(String v) {
        pre();
        super.println(v);
        // nl is set after the text and line break, so the next line's indent is written on its
        // first output, not here.
        nl = true;
    }

    public void println(char[] v) {
        pre();
        super.println(v);
        nl = true;
    }

    public void println(Object v) {
        pre();
        super.println(v);
        nl = true;
    }

    public void println(char v) {
        pre();
        super.println(v);
        nl = true;
    }

    public void println(int v) {
        pre();
        super.println(v);
        nl = true;
    }

    public void println(long v) {
        pre();
        super.println(v);
        nl = true;
    }

    public void println(double v) {
        pre();
        super.println(v);
        nl = true;
    }

    public void println(float v) {
        pre();
        super.println(v);
        nl = true;
    }

    public void println(boolean v) {
        pre();
        super.println(v);
        nl = true;
    }

    public void println() {
        // No pre call, so an empty line gets no trailing spaces.
        super.println();
        nl = true;
    }

    public void write(char[] buf) {
        pre();
        super.write(buf);
    }

    public void write(char[] buf, int off, int len) {
        pre();
        super.write(buf, off, len);
    }

    public void write(char c) {
        pre();
        super.write(c);
    }

    public void write(String s) {
        pre();
        super.write(s);
    }

    public void write(String s, int off, int len) {
        pre();
        super.write(s, off, len);
    }

    private void pre() {
        if (nl) {
            printIndent();
            nl = false;
        }
    }

    private void printIndent() {
        // Writes SPACES in full chunks while more than one chunk remains, then the remainder; a
        // prefix 2.5 times the chunk length gives two full chunks and half a chunk.
        int singleIndentSize = SPACES.length();
        int remaining;
        for (remaining = prefix; remaining > singleIndentSize; remaining -= singleIndentSize) {
            super.write(SPACES, 0, singleIndentSize);
        }
        super.write(SPACES, 0, remaining);
    }
}
