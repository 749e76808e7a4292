/*
 * JUnit tests for the OS request listener. Each test builds a listener on a lock file in a fresh
 * temporary folder, reads its port back from that file and sends serialized requests over
 * loopback. The handler calls are recorded as text in a queue and checked in order. Further tests
 * cover the lock manager and the conversion from path to URL.
 */
package core.util.os;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import us.ihmc.util.FileMultipleAppInstancesManager;

public class OSFileListenerTest {
    /**
     * A new folder per test gives every test its own lock file, so listeners from earlier tests do
     * not block it.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    // records each handler call as one line
    private final BlockingQueue<String> _calls = new LinkedBlockingQueue<>();
    /**
     * Records each call as text, for example "open a", so that assertions can compare strings;
     * handleExit always permits quitting.
     */
    private final OSFileHandler _handler = new OSFileHandler() {
        public void handleAbout() { _calls.add("about"); }
        public boolean handleExit() { return true; }
        public void handleOpenFile(String fileURI) { _calls.add("open " + fileURI); }
        public void handlePrintFile(String fileURI) { _calls.add("print " + fileURI); }
        public void handleException(IOException e) { _calls.add("exception " + e.getClass().getSimpleName()); }
    };
    /**
     * Set by newListener, so send only works after newListener has been called.
     */
    private int _port;

    private OSFileListener newListener() throws Exception {
        File lockFile = new File(_folder.getRoot(), "app.lock");
        OSFileListener listener = new OSFileListener(lockFile.getPath(), _handler);
        // Expects the lock file to hold just the listener's port number, possibly with surrounding
        // whitespace.
        _port = Integer.parseInt(Files.readString(lockFile.toPath()).trim());
        return listener;
    }

    /**
     * Each request uses its own connection holding one serialized object.
     */
    private void send(Object request) throws Exception {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), _port);
             ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream())) {
            out.writeObject(request);
        }
    }

    private String nextCall() throws InterruptedException {
        // Returns null after five seconds, so a missing call fails the assertion instead of
        // hanging the test.
        return _calls.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void requestsGoToTheHandlerByTheirCommand() throws Exception {
        OSFileListener listener = newListener();
        listener.start();
        send(new String[]{"-open", "a"});
        send(new String[]{"-print", "b"});
        send(new String[]{"c"});
        // The test expects no handler call for "-close", since the next recorded call is the
        // exception.
        send(new String[]{"-close", "d"});
        // An Integer array rather than a String array; the listener is expected to report it as
        // InvalidClassException and keep going.
        send(new Integer[]{1});
        send(new String[]{"e"});
        assertEquals("open a", nextCall());
        assertEquals("print b", nextCall());
        assertEquals("open c", nextCall());
        assertEquals("exception InvalidClassException", nextCall());
        assertEquals("open e", nextCall());
        // The thread must still be running after the bad request.
        assertTrue(listener.isAlive());
    }

    @Test
    public void stopListeningEndsTheLoop() throws Exception {
        OSFileListener listener = newListener();
        // Listening is expected to start only once the thread runs.
        assertFalse(listener.isListening());
        listener.start();
        send(new String[]{"a"});
        assertEquals("open a", nextCall());
        assertTrue(listener.isListening());
        listener.stopListening();
        listener.join(5000);
        assertFalse(listener.isAlive());
    }

    @Test
    public void withoutTheCheckTheThreadEnds() throws Exception {
        // This property is expected to skip the instance check, after which the thread ends by
        // itself.
        System.setProperty("checkForMultipleAppInstances", "false");
        try {
            OSFileListener listener = new OSFileListener(new File(_folder.getRoot(), "app.lock").getPath(), _handler);
            listener.start();
            listener.join(5000);
            assertFalse(listener.isAlive());
        } finally {
            // Cleared in finally so that the setting cannot leak into other tests in the same JVM.
            System.clearProperty("checkForMultipleAppInstances");
        }
    }

    @Test
    public void onlyTheFirstManagerOnALockFileMayRun() throws Exception {
        String lockFile = new File(_folder.getRoot(), "app.lock").getPath();
        assertTrue(new FileMultipleAppInstancesManager(lockFile, "4450").isAllowedToRun());
        // In the same JVM this takes the OverlappingFileLockException path and so writes nothing.
        assertFalse(new FileMultipleAppInstancesManager(lockFile, "4451").isAllowedToRun());
        // Confirms that the refused manager left the winner's data intact.
        assertEquals("4450", Files.readString(new File(lockFile).toPath()));
    }

    @Test
    public void filePathBecomesAFileUrl() {
        assertEquals("file:/tmp/a%20b.txt", OSFileLauncher.filePathToUrlString("/tmp/a b.txt"));
    }
}
