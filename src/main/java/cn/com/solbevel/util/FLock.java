/*
 * Takes an exclusive OS-level lock on a file through a FileChannel and returns an FLock that owns
 * the channel until it is released. acquire blocks until the lock is granted. Either release or
 * releaseChecked must then be called to free both the lock and the channel.
 */
package cn.com.solbevel.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class FLock {
    private FileChannel channel;
    private FileLock lock;

    private FLock(FileChannel channel, FileLock lock) {
        this.channel = channel;
        this.lock = lock;
    }

    public static FLock acquire(File lockFile) throws IOException {
        if (lockFile == null) throw new NullPointerException("lockFile");
        RandomAccessFile raf = null;
        FileChannel channel = null;
        // Stays true until the FLock is built, so any failure on the way closes whatever was
        // already opened; on success the FLock owns the channel.
        boolean closeEverything = true;
        try {
            raf = new RandomAccessFile(lockFile, "rw");
            channel = raf.getChannel();
            FileLock lock = channel.lock();
            FLock ret = new FLock(channel, lock);
            closeEverything = false;
            return ret;
        } finally {
            if (closeEverything) {
                if (channel != null)
                    try { channel.close(); } catch (IOException ignored) { }
                if (raf != null)
                    try { raf.close(); } catch (IOException ignored) { }
            }
        }
    }

    public static FLock acquire(File baseFile, String append) throws IOException {
        if (baseFile == null) throw new NullPointerException("baseFile");
        if (append == null) throw new NullPointerException("append");
        // The suffix is appended to the path as text with no separator, so base "data" with
        // ".lock" locks "data.lock".
        return acquire(new File(baseFile.getPath() + append));
    }

    /**
     * Same as releaseChecked, but an I/O failure is reported as false; the IllegalStateException
     * still propagates.
     */
    public boolean release() {
        try {
            releaseChecked();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public void releaseChecked() throws IOException {
        if (channel == null) throw new IllegalStateException("already released lock");
        IOException exception = null;
        try {
            this.lock.release();
        } catch (IOException ioe) {
            exception = ioe;
        }
        // The channel is closed even if releasing the lock failed, and only the first error is
        // rethrown.
        try {
            this.channel.close();
        } catch (IOException ioe) {
            if (exception == null) exception = ioe;
        }
        if (exception != null) throw exception;
    }
}
