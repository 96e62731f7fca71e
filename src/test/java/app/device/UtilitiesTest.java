/*
 * Exercises the device helpers under Robolectric: file copy and recursive delete, system
 * properties and process lookup, command execution, zip extraction kept inside its target folder,
 * the stream-copy and logging threads, the Bluetooth toggle and TimedLatch. Each test builds its
 * inputs under a JUnit temporary folder, so paths never carry over between tests. The helpers file
 * and zip create fixtures, and read turns a file back into a string for comparison.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Robolectric runner supplies the Android framework and the shadows (ActivityManager,
 * BluetoothAdapter) that the helpers call.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * TemporaryFolder makes a fresh root before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The Robolectric Application, which getSdcardPath and isProcessRunning take as their context.
     */
    Context app = RuntimeEnvironment.getApplication();

    /**
     * Creates any missing parent directories before writing, so a path such as "dir/sub/x.txt"
     * works on an empty root; the text is written in the platform charset, as read decodes it.
     */
    File file(String path, String text) throws IOException {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /**
     * Decodes with the same default charset that file used to encode, so a round trip gives back
     * the same string.
     */
    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void filesAreCopiedAndDeletedRecursively() throws Exception {
        File source = file("a.txt", "data");
        // Neither dir nor dir/sub exists yet, so copyFile is expected to create the target's
        // parent directories.
        File copy = new File(tmp.getRoot(), "dir/sub/b.txt");
        SystemUtils.copyFile(source, copy);
        assertEquals("data", read(copy));
        // A missing source must surface as FileNotFoundException rather than creating an empty
        // copy.
        assertThrows(FileNotFoundException.class, () -> SystemUtils.copyFile(new File(tmp.getRoot(), "none"), copy));
        // The path contains "..", and deleteRecursively must still remove dir together with its
        // sub directory and file.
        SystemUtils.deleteRecursively(new File(tmp.getRoot(), "dir/../dir"));
        assertFalse(new File(tmp.getRoot(), "dir").exists());
    }

    @Test
    public void deviceFacts() {
        // "35" is the SDK level of the Robolectric device the test runs on; an unset property
        // reads as an empty string, not null.
        assertEquals("35", SystemUtils.getSystemProperty("ro.build.version.sdk"));
        assertEquals("", SystemUtils.getSystemProperty("scm.unset"));
        assertEquals(0, SystemUtils.getUserId());
        assertEquals("/sdcard", SystemUtils.getSdcardPath(app));
        ActivityManager.RunningAppProcessInfo agent = new ActivityManager.RunningAppProcessInfo();
        agent.processName = "com.viso.mdm";
        // The shadow's process list is replaced with just this one process.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(agent));
        assertTrue(SystemUtils.isProcessRunning(app, "com.viso.mdm"));
        // A prefix of the running process name does not count: the name must match whole.
        assertFalse(SystemUtils.isProcessRunning(app, "com.viso"));
    }

    @Test
    public void commandsFinishWhateverTheyWriteToStderr() throws Exception {
        // Runs on its own thread with a 30-second limit so that a hang fails the test instead of
        // blocking it. 100000 lines on stderr are far more than a pipe buffer holds, so
        // execCommand has to keep reading stderr while the command runs; the result map keeps
        // stdout under "success" and stderr under "error".
        Map<?, ?> res = Executors.newSingleThreadExecutor().submit(() -> SystemUtils.execCommand(new String[]{"sh", "-c", "seq 100000 >&2; echo done"}, null)).get(30, TimeUnit.SECONDS);
        assertEquals("done\n", res.get("success"));
        // seq prints 1 to 100000, one per line, so splitting on newlines gives 100000 parts.
        assertEquals(100000, res.get("error").toString().split("\n").length);
    }

    /**
     * Names ending in "/" become directory entries with no data; every other entry holds its own
     * name as content, so an extracted file's text equals its path in the archive.
     */
    byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/"))
                    zip.write(entry.getBytes());
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void zipsAreExtractedInsideTheFolderOnly() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        // The directory entry "d/" comes before "d/f.txt", and out does not exist yet, so
        // unzipStream has to create it.
        ZipUtils.unzipStream(new ByteArrayInputStream(zip("d/", "d/f.txt", "g.txt")), out.getPath());
        assertEquals("d/f.txt", read(new File(out, "d/f.txt")));
        File archive = new File(tmp.getRoot(), "a.zip");
        Files.write(archive.toPath(), zip("x/y.txt"));
        ZipUtils.unzipFile(archive.getPath(), out.getPath());
        assertEquals("x/y.txt", read(new File(out, "x/y.txt")));

        // An entry whose name climbs out through ".." must raise IOException.
        assertThrows(IOException.class, () -> ZipUtils.unzipStream(new ByteArrayInputStream(zip("../evil.txt")), out.getPath()));
        // "../out2" resolves to a sibling whose path string begins with the target's own path, so
        // the test expects a rejection here too.
        Files.write(archive.toPath(), zip("../out2/evil.txt"));
        assertThrows(IOException.class, () -> ZipUtils.unzipFile(archive.getPath(), out.getPath()));
        // Checks that neither rejected entry left anything outside out.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists() || new File(tmp.getRoot(), "out2").exists());
    }

    @Test
    public void streamThreadsCopyAndLog() throws Exception {
        File target = new File(tmp.getRoot(), "in.txt");
        // Given an InputStream and a path, the thread writes the stream into the file; given an
        // OutputStream and a path, it reads the file back into the stream.
        StreamCopyThread in = new StreamCopyThread(new ByteArrayInputStream("in".getBytes()), target.getPath());
        in.start();
        // join makes sure the copy has finished before the file is read.
        in.join();
        assertEquals("in", read(target));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamCopyThread back = new StreamCopyThread(out, target.getPath());
        back.start();
        back.join();
        assertEquals("in", out.toString());

        // The logger's output is captured from System.err, which is restored in finally even if a
        // thread fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // Runs once with the "[cmd]" prefix and once with an empty prefix.
            for (String prefix : new String[]{"[cmd]", ""}) {
                LoggingStreamThread logging = new LoggingStreamThread("warn", new ByteArrayInputStream("one\ntwo\n".getBytes()), prefix);
                logging.start();
                logging.join();
            }
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(), log.toString().contains("[cmd] one") && log.toString().contains("[cmd] two"));
        // Each logged line carries "LoggingStreamThread - " once, so two occurrences mean only the
        // two "[cmd]" lines were logged.
        assertEquals(2, log.toString().split("LoggingStreamThread - ").length - 1); // nothing without a prefix
    }

    @Test
    public void bluetoothIsTurnedOnAndOff() {
        // setBluetoothEnabled returns true when the switch succeeds, and the default adapter's
        // state must follow.
        assertTrue(BluetoothToggle.setBluetoothEnabled(true));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(BluetoothToggle.setBluetoothEnabled(false));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void timedLatchWaitsForItsSignalOrTimesOut() throws Exception {
        // A latch signalled before await returns true straight away.
        TimedLatch signalled = new TimedLatch(false);
        signalled.signal();
        assertTrue(signalled.await(10));
        TimedLatch later = new TimedLatch(false);
        // Signals from another thread after 50 ms, well inside the 5000 ms wait.
        new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            later.signal();
        }).start();
        assertTrue(later.await(5000));
        // Two waiters on a two-thread pool; the 100 ms sleep lets both block before the single
        // signal.
        TimedLatch shared = new TimedLatch(false);
        ExecutorService waiters = Executors.newFixedThreadPool(2);
        Future<Boolean> first = waiters.submit(() -> shared.await(5000));
        Future<Boolean> second = waiters.submit(() -> shared.await(5000));
        Thread.sleep(100);
        shared.signal(); // releases every waiter
        assertEquals(Arrays.asList(true, true), Arrays.asList(first.get(1, TimeUnit.SECONDS), second.get(1, TimeUnit.SECONDS)));
        long start = System.currentTimeMillis();
        // An unsignalled latch returns false, and not before its 100 ms have passed.
        assertFalse(new TimedLatch(false).await(100));
        assertTrue(System.currentTimeMillis() - start >= 100);
    }
}
