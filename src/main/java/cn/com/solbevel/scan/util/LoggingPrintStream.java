package cn.com.solbevel.scan.util;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.cmd.ShutdownError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A PrintStream whose output is written line by line to a logger.
 */
public class LoggingPrintStream extends PrintStream {
    private final PipedInputStream in;
    private final Logger log;
    private final Level logLevel;
    private final String prefix;
    private final Thread monitor;


    public LoggingPrintStream(Logger log, Level logLevel, String prefix) throws IOException {
        // super() must run first, so the pipe is connected right after it. out is the
        // PipedOutputStream just passed up.
        super(new PipedOutputStream());
        ((PipedOutputStream) out).connect(in = new PipedInputStream());

        this.log = log;
        this.logLevel = logLevel;
        this.prefix = prefix;

        // The daemon monitor drains the pipe, so writers block only while the pipe buffer is full.
        // The thread never keeps the JVM alive.
        monitor = new Thread(new StreamMonitor(), "Stream Monitor " + prefix);
        monitor.setDaemon(true);
        monitor.start();
    }

    public void cleanup(long millis) {
        // join(0) waits with no limit. The monitor only ends once the stream is closed and
        // readLine sees end of input.
        if (monitor.isAlive()) {
            try {
                // Give out stream monitor a chance to exit cleanly
                monitor.join(millis);
            } catch (InterruptedException ie) {
                throw new ShutdownError(ie);
            }
        }
    }

    private class StreamMonitor implements Runnable {
        public void run() {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            while (true) {
                try {
                    String line = reader.readLine();
                    // End of stream. A trailing line with no newline has already been returned and
                    // logged.
                    if (line == null) {
                        return;
                    }
                    log.log(logLevel, prefix + line);
                } catch (IOException ioe) {
                    String msg = ioe.getMessage();
                    // These two pipe messages mean the last writing thread has exited: the thread
                    // sleeps 10 ms and reads again, and an interrupt ends it with ShutdownError.
                    // Any other IOException is reported once and ends it.
                    if (("Write end dead".equals(msg) ||
                            "Pipe broken".equals(msg)
                    )) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            throw new ShutdownError(e);
                        }
                    } else {
                        MessageManager.warnInternal("Exception while monitoring stream", ioe);
                        return;
                    }
                }
            }
        }
    }
}
