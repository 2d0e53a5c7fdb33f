package cn.com.solbevel.util;

import cn.com.solbevel.messaging.MessageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * This class implements a password reader without OS dependent libraries.
 */
public class ConsolePasswordReader {

    private final String prompt;

    private final PrintStream consoleOut;

    private final InputStream consoleIn;

    public ConsolePasswordReader(String prompt, InputStream consoleIn, PrintStream consoleOut) {
        this.prompt = prompt;
        this.consoleIn = consoleIn;
        this.consoleOut = consoleOut;
        // The prompt must be shorter than 80 characters, because the final 80 backspaces and the
        // redraw assume one line. This is checked only with assertions enabled.
        assert prompt.length() < 80;
    }

    public String getPassword() throws IOException { 

        BufferedReader reader = new BufferedReader(new InputStreamReader(consoleIn));
        Eraser eraser = new Eraser();
        // While readLine blocks, this thread keeps redrawing the prompt over whatever was typed.
        Thread eraserThread = new Thread(eraser, "ConsolePasswordReader Eraser"); 
        eraserThread.start(); 
        try { 
            return reader.readLine(); 
        } finally { 
            // The eraser is stopped and joined first so its output cannot interleave with the
            // backspaces below.
            eraser.end(); 
            try { 
                eraserThread.join(); 
            } catch (InterruptedException e) { 
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
                MessageManager.warnInternal("InterruptedException", e);
            } 
            // Queue up 80 backspaces to move back over the echoed line
            for (int i = 0; i < 80; i++) { 
                consoleOut.print('\b');
            } 
        } 
    } 

    private final class Eraser implements Runnable { 

        private volatile boolean go = true;

        public void end() { 
            go = false; 
        } 

        public void run() { 

            // to move the cursor back to the beginning 
            StringBuffer b = new StringBuffer("\r");
            b.append(prompt);

            // add 5 spaces for cleanup 
            int i;
            for (i = 0; i < 5; i++) {
                b.append(' '); 
            }

            // add back necessary backspaces for real cleanup
            for (i = 0; i < 5; i++) {
                b.append('\b');         
            }

            String echo = b.toString(); 

            // keep deleting letters until function indicates one shouldn't 
            while (go) { 
                // Redrawn roughly every millisecond, so typed characters are overwritten almost at
                // once.
                consoleOut.print(echo);

                try {
                    // keep running
                    Thread.sleep(1);
                } catch (InterruptedException e) { 
                    Thread.currentThread().interrupt();
                    MessageManager.warnInternal("InterruptedException", e);
                }
            } 
        } 
    }
}
