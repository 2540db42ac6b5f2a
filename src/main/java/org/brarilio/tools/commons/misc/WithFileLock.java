package org.brarilio.tools.commons.misc;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Abstract base class to execute a procedure under a filelock.
 */
public abstract class WithFileLock {

    /**
     * The {@link File} to lock.
     */
    protected File file;

    /**
     * The {@link RandomAccessFile} representing {@link #file}.
     */
    protected RandomAccessFile raFile;

    /**
     * The {@link FileChannel} representing {@link #raFile}.
     */
    protected FileChannel fileChannel;

    /**
     * The {@link FileLock} representing {@link #fileChannel}.
     */
    protected FileLock lock;

    /**
     * Creates a new instance.
     *
     * @param file The {@link File} to lock.
     */
    public WithFileLock(File file) {
        this.file = file;
    }

    /**
     * Override this in subclasses.
     */
    public abstract void doLocked();

    /**
     * Locks {@link #file} and calls {@link #doLocked()} under the lock.
     *
     * @throws IOException if the file cannot be opened, locked or closed.
     */
    public void run() throws IOException {
        try {
            raFile = new RandomAccessFile(file, "rw");
            fileChannel = raFile.getChannel();

            while (true) {
                try {
                    // Blocks until the lock is held against other processes.
                    lock = fileChannel.lock();
                } catch (OverlappingFileLockException e) {
                    // Locked by this JVM already, retry later
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        continue;
                    }
                    continue;
                }
                break;
            }

            try {
                doLocked();
            } finally {
                // Releases even when doLocked() throws.
                lock.release();
            }

        } finally {
            // Touches the file on every exit, including when opening or locking failed.
            file.setLastModified(System.currentTimeMillis());

            if (lock != null) {
                lock.close();
            }
            if (fileChannel != null) {
                fileChannel.close();
            }
            if (raFile != null) {
                raFile.close();
            }
        }
    }
}
