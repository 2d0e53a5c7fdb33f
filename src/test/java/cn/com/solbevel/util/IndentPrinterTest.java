/*
 * Checks that an IndentPrinter indented by 100 writes all 100 spaces before the printed text once
 * it is flushed.
 */
package cn.com.solbevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

public class IndentPrinterTest {

    @Test
    public void writesAnIndentWiderThanItsSpaces() {
        StringWriter out = new StringWriter();
        IndentPrinter printer = new IndentPrinter(out, 1);
        printer.indent(100);
        printer.print("x");
        printer.flush();
        assertEquals(" ".repeat(100) + "x", out.toString());
    }
}
