/*
 * Checks that a LoggingPrintStream keeps delivering lines to its logger after the thread that
 * wrote the first line has ended. The handler blocks on a latch that is released only after that
 * writer is joined. The second line, written from the test thread, must then still arrive with the
 * same prefix as the first.
 */
package cn.com.solbevel.scan.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

public class LoggingPrintStreamTest {

    @Test
    @Timeout(20)
    public void keepsLoggingAfterAWritingThreadExits() throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        // Counted down once the writer thread has been joined, which lets the handler publish.
        CountDownLatch writerGone = new CountDownLatch(1);
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            public void publish(LogRecord record) {
                try {
                    // The monitor reads again only once the first writer has exited.
                    writerGone.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                lines.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        LoggingPrintStream stream = new LoggingPrintStream(log, Level.INFO, "> ");
        Thread writer = new Thread(() -> stream.println("first"));
        writer.start();
        writer.join();
        writerGone.countDown();
        while (lines.isEmpty()) {
            Thread.sleep(10);
        }
        // Gives the stream time past the first record before the second line is written.
        Thread.sleep(200);

        stream.println("second");
        // Polls for up to about five seconds (500 rounds of 10 ms) instead of checking only once.
        for (int i = 0; i < 500 && lines.size() < 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(List.of("> first", "> second"), lines);
    }
}
