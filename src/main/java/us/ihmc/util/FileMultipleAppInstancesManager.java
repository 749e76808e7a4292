/*
 * Lets only one instance run by taking an exclusive lock on a shared file. The winner overwrites
 * the file with its data, and the channel is never closed, so the lock lasts as long as the
 * process.
 */
package us.ihmc.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Allows one instance of an application to run, by a lock on a file.
 * <p>
 * The instance that gets the lock writes its data into the file and keeps the lock for the life of the process.
 */
public class FileMultipleAppInstancesManager {
    // locks won by this process, kept reachable so they are held until the process ends
    private static final List<FileLock> _locks = new ArrayList<>();
    /**
     * Stays false on every early return and on IOException.
     */
    private boolean _allowedToRun = false;

    /**
     * Try to take the lock on the file.
     *
     * @param fileToLock lock file shared by all instances of the application.
     * @param data written into the file when the lock is taken, replacing what was there.
     */
    public FileMultipleAppInstancesManager(String fileToLock, String data) {
        try {
            // No TRUNCATE_EXISTING here, so merely opening the file never wipes the data of the
            // instance that holds the lock.
            FileChannel channel = FileChannel.open(Paths.get(fileToLock), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock lock;
            try {
                // Non-blocking: returns at once, either with a lock on the whole file or with
                // null.
                lock = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                // this process holds the lock already; the channel stays open, since closing it would release that lock
                return;
            }
            if (lock == null) { // another process holds the lock
                channel.close();
                return;
            }
            // Truncating first stops a shorter value from leaving old bytes behind: writing "4451"
            // over "44500" without it would leave "44510".
            channel.truncate(0);
            channel.write(ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8)));
            // Guards the shared static list against managers built on different threads at the
            // same time.
            synchronized (_locks) {
                _locks.add(lock);
            }
            // The channel is left open on purpose, because closing it would release the lock just
            // taken.
            _allowedToRun = true;
        } catch (IOException e) {
            // The failure is only printed, and isAllowedToRun then reports false.
            e.printStackTrace();
        }
    }

    /**
     * @return true if this instance holds the lock.
     */
    public boolean isAllowedToRun() {
        return _allowedToRun;
    }
}
