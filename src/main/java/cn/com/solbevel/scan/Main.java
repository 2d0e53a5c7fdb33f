package cn.com.solbevel.scan;

import java.io.PrintStream;

public class Main
{
    /** Public print streams for use by clients without language dependency. */
    public static final PrintStream STDOUT = System.out;
    /**
     * Captured at class initialization, so a later System.setOut or System.setErr does not
     * redirect these.
     */
    public static final PrintStream STDERR = System.err;
}
