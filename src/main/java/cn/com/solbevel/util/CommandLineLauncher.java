/*
 * Runs a command-line program given as a launcher object with the standard streams and arguments.
 * The program stops early by throwing the Exit that exit(code) builds; the static run methods
 * catch it, flush the writers and end the JVM with its code when that code is not zero. The
 * private constructor limits subclasses to the two nested kinds.
 */
package cn.com.solbevel.util;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

public abstract class CommandLineLauncher {
    private CommandLineLauncher() {}

    /** launcher for raw binary program output. */
    public abstract static class RawOutput extends CommandLineLauncher {
        public abstract void run(PrintStream out, InputStream in,
                PrintWriter err, String[] args);
    }

    /** launcher for printing text output. */
    public abstract static class TextOutput extends CommandLineLauncher {
        public abstract void run(PrintWriter out, InputStream in,
                PrintWriter err, String[] args);
    }

    public static void run(RawOutput launcher, String[] args) {
        PrintWriter err = new PrintWriter(System.err);
        int exitCode = 0;
        try {
            launcher.run(System.out, System.in, err, args);
        } catch (Exit e) {
            exitCode = e.code;
        } finally {
            err.flush();
        }
        // A zero code returns normally, so a clean run goes back to the caller instead of stopping
        // the JVM.
        if(exitCode != 0)
            System.exit(exitCode);        
    }

    public static void run(TextOutput launcher, String[] args) {
        PrintWriter err = new PrintWriter(System.err);
        PrintWriter out = new PrintWriter(System.out);
        int exitCode = 0;
        try {
            launcher.run(out, System.in, err, args);
        } catch (Exit e) {
            exitCode = e.code;
        } finally {
            err.flush();
            out.flush();
        }
        if(exitCode != 0)
            System.exit(exitCode);        
    }

    public static final class Exit extends RuntimeException {
        public final int code;
        public Exit(int code) {
            this.code = code;
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw exit(2) and the
     * compiler sees that branch end.
     */
    public static Exit exit(int code) {
        return new Exit(code);
    }

    public static Exit exit() {
        return new Exit(0);
    }
}
