/*
 * Runs the example as separate JVM processes that share one lock file. It checks that a second
 * instance passes its print request to the first and then exits.
 */
package nlk.basic;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import core.util.os.OSFileLauncher;

public class OSFileListenerExampleTest {
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /**
     * Starts the same Java installation with the test's class path, and points java.io.tmpdir at
     * the temporary folder so the lock file is private to this test.
     */
    private ProcessBuilder example(String... args) {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.io.tmpdir=" + _folder.getRoot(), "-cp", System.getProperty("java.class.path"),
                OSFileListenerExample.class.getName());
        pb.command().addAll(Arrays.asList(args));
        return pb.redirectErrorStream(true);
    }

    private String waitForOutput(File out, String text) throws Exception {
        // Polls at most 100 times at 100 ms, about ten seconds, then returns whatever output
        // exists so the assertion can show it.
        for (int i = 0; i < 100 && !Files.readString(out.toPath()).contains(text); i++)
            Thread.sleep(100);
        return Files.readString(out.toPath());
    }

    @Test
    public void aSecondInstanceForwardsItsRequestAndExits() throws Exception {
        File out = _folder.newFile("first.out");
        Process first = example().redirectOutput(out).start();
        try {
            assertTrue(waitForOutput(out, "listening for OS request").contains("listening for OS request"));
            // The first instance's readiness message is seen before this starts, so the second
            // finds the lock already taken.
            Process second = example("-print", "notes.txt").start();
            second.waitFor(10, TimeUnit.SECONDS);
            second.destroy(); // a second instance that goes on running fails the test
            // The test requires exit status 254; a process that was still running and had to be
            // destroyed would report a different status.
            assertEquals(254, second.waitFor());
            // Both child processes share the test's working folder, so "notes.txt" resolves to the
            // same URL that the second instance sent.
            String expected = "print " + OSFileLauncher.filePathToUrlString("notes.txt");
            assertTrue(waitForOutput(out, expected).contains(expected));
        } finally {
            // Stops the first instance even when an assertion fails.
            first.destroy();
        }
    }
}
