/*
 * Runs the watcher through watcher.sh under bash as a separate process, each in a fresh temporary
 * folder, and checks exit codes and output. A second copy in the same folder must exit with
 * EXIT_ALREADY_RUNNING. Creating stop.flag must end the first copy with EXIT_STOP and remove the
 * flag. --check must print the reader list, and --demo must end by itself.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The watcher as its start script runs it, in a folder of its own. */
public class WatcherProcessTest {

    static final File SCRIPT = new File(CardReadTest.ROOT, "watcher.sh");

    static Process start(File dir, String... args) throws Exception {
        String[] cmd = new String[args.length + 2];
        cmd[0] = "bash";
        cmd[1] = SCRIPT.getPath();
        System.arraycopy(args, 0, cmd, 2, args.length);
        // stderr is merged into stdout, so the --check output read from one stream holds both.
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    }

    static int exitCode(Process p, int seconds) throws Exception {
        // The test fails if the process has not exited within the limit.
        assertTrue("still running", p.waitFor(seconds, TimeUnit.SECONDS));
        return p.exitValue();
    }

    @Test
    public void oneCopyRunsAndStopFlagEndsIt() throws Exception {
        File dir = Files.createTempDirectory("watcher").toFile();
        Process first = start(dir);
        File log = new File(dir, "watcher.log");
        // Waits until the log shows the first copy waiting for a card, so it is fully running
        // before the second copy starts.
        CardReadTest.waitFor(() -> log.exists()
                && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("Waiting for card"));
        assertEquals(CardWatcher.EXIT_ALREADY_RUNNING, exitCode(start(dir), 20));
        assertTrue(first.isAlive());
        assertTrue(new File(dir, "stop.flag").createNewFile());
        assertEquals(CardWatcher.EXIT_STOP, exitCode(first, 10));
        // The watcher deletes the flag when it stops, so a later start is not stopped at once.
        assertFalse(new File(dir, "stop.flag").exists());
    }

    @Test
    public void checkListsTheVirtualReader() throws Exception {
        Process p = start(Files.createTempDirectory("watcher").toFile(), "--check");
        assertEquals(0, exitCode(p, 20));
        // The \A delimiter matches only at the start, so next() returns the whole output as one
        // token.
        String out = new java.util.Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(out, out.contains("Reader: Virtual PCD 00 00  card inserted: false"));
    }

    @Test
    public void demoShowsItsPopupsAndExits() throws Exception {
        assertEquals(CardWatcher.EXIT_STOP, exitCode(start(Files.createTempDirectory("watcher").toFile(), "--demo"), 40));
    }
}
