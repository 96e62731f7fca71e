/*
 * Before each test the singletons are reset, the agent is installed signed like this app with both
 * providers registered, and the binder's calling uid is set to the agent's. The provider then has
 * to resolve that uid to the agent package and accept its signature. The tests cover exec (the
 * projection run as a command), prefs updates and queries reaching the agent's provider, an
 * install call that answers only after the installer reports, file opening under "files", and
 * refusal on every entry once the agent's signature differs.
 */
package com.bellalia.scmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** The provider as the agent calls it: a ContentResolver on com.scm.contentprovider, from the agent's uid. */
@RunWith(RobolectricTestRunner.class)
public class SCMContentProviderTest {
    /**
     * The provider's base URI; the first path segment picks the operation.
     */
    static final Uri SCM = Uri.parse("content://com.scm.contentprovider");
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void agentCalls() {
        Device.freshStart();
        Device.agent(Device.SIGNATURE);
        // Set last, after the agent's package exists, so the uid resolves to com.viso.mdm.
        ShadowBinder.setCallingUid(Device.AGENT_UID);
    }

    /**
     * Asserts there is a row and reads its three columns as exit code, stderr and stdout.
     */
    Object[] row(Cursor c) {
        assertTrue(c.moveToNext());
        return new Object[]{c.getInt(0), c.getString(1), c.getString(2)};
    }

    @Test
    public void execRunsTheProjectionAsACommand() {
        // Expected row: exit code 3, stderr "err\n", stdout "hi\n".
        Cursor c = resolver.query(Uri.withAppendedPath(SCM, "exec"), new String[]{"sh", "-c", "echo hi; echo err 1>&2; exit 3"}, null, null, null);
        assertEquals(java.util.Arrays.asList(3, "err\n", "hi\n"), java.util.Arrays.asList(row(c)));
        // A command that cannot start gives exit code -1 and error text naming the command.
        Object[] failed = row(resolver.query(Uri.withAppendedPath(SCM, "exec"), new String[]{"/no/such/command"}, null, null, null));
        assertEquals(-1, failed[0]);
        assertTrue((String) failed[1], ((String) failed[1]).contains("/no/such/command"));
    }

    @Test
    public void otherQueriesAndUpdatesReachTheAgentsProvider() {
        ContentValues values = new ContentValues();
        // Keys take the form type:name; update returns how many values were forwarded.
        values.put("int:volume", 5);
        assertEquals(1, resolver.update(Uri.withAppendedPath(SCM, "prefs/id"), values, null, null));
        // values still holds int:volume, so this update forwards two entries, through the Bundle
        // overload.
        values.put("string:name", "kiosk");
        assertEquals(2, resolver.update(Uri.withAppendedPath(SCM, "prefs/id"), values, new Bundle()));
        // Sorted by key; each row holds key, value and type, e.g. volume, 5, int.
        Cursor c = resolver.query(Uri.withAppendedPath(SCM, "prefs"), null, null, null, "key");
        assertEquals(2, c.getCount());
        while (c.moveToNext())
            assertEquals(c.getString(0).equals("volume") ? "5 int" : "kiosk string", c.getString(1) + " " + c.getString(2));
    }

    @Test
    public void installApkSyncAnswersWhenTheInstallHasFinished() throws Exception {
        // Three bytes stand in as the APK's content; the outcome is set only by installerFinishes.
        File apk = File.createTempFile("app", ".apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        Bundle extras = new Bundle();
        extras.putString("apkPath", apk.getPath());
        PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();

        for (boolean succeeds : new boolean[]{true, false}) {
            // The call blocks until the install ends, so it runs on its own thread.
            FutureTask<Bundle> answer = new FutureTask<>(() -> resolver.call(SCM, "installApkSync", null, extras));
            Thread agent = new Thread(answer);
            agent.start();
            // Also stops once the call has returned, so the loop cannot spin forever if it never
            // waits.
            while (agent.getState() != Thread.State.TIMED_WAITING && !answer.isDone()) // in ApkTools' wait, after the commit
                Thread.sleep(10);
            List<PackageInstaller.SessionInfo> sessions = installer.getMySessions();
            // The newest session is the one this call just committed.
            int session = sessions.get(sessions.size() - 1).getSessionId();
            Device.installerFinishes(session, succeeds ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE);
            Bundle result = answer.get(30, TimeUnit.SECONDS);
            // Success returns "success installApkSync" with no exception key; failure returns no
            // result and an exception entry.
            assertEquals(succeeds ? "success installApkSync" : null, result.getString("result"));
            assertEquals(!succeeds, result.containsKey("exception"));
        }
    }

    @Test
    public void openFileReadsTheFileAfterFiles() throws Exception {
        File file = File.createTempFile("shared", ".txt");
        Files.write(file.toPath(), "data".getBytes());
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(resolver.openFileDescriptor(Uri.parse(SCM + "/files" + file.getPath()), "r"))) {
            assertEquals("data", new String(in.readAllBytes()));
        }
        // "files" with no path after it must raise FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(Uri.withAppendedPath(SCM, "files"), "r"));
    }

    @Test
    public void aCallerSignedUnlikeThisAppIsRefusedOnEveryEntry() {
        // With a matching signature, insert, delete and getType answer null, 0 and null.
        assertNull(resolver.insert(SCM, new ContentValues()));
        assertEquals(0, resolver.delete(SCM, null, null));
        assertNull(resolver.getType(SCM));

        // Re-registers the agent signed differently from this app.
        Device.agent(new Signature("0bad"));
        assertThrows(SecurityException.class, () -> resolver.query(Uri.withAppendedPath(SCM, "exec"), new String[]{"true"}, null, null, null));
        assertThrows(SecurityException.class, () -> resolver.update(Uri.withAppendedPath(SCM, "prefs/id"), new ContentValues(), null, null));
        assertThrows(SecurityException.class, () -> resolver.update(Uri.withAppendedPath(SCM, "prefs/id"), new ContentValues(), new Bundle()));
        assertThrows(SecurityException.class, () -> resolver.insert(SCM, new ContentValues()));
        assertThrows(SecurityException.class, () -> resolver.delete(SCM, null, null));
        assertThrows(SecurityException.class, () -> resolver.getType(SCM));
        assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(Uri.withAppendedPath(SCM, "files/tmp"), "r"));
        // call reports the refusal as an "exception" entry in the returned Bundle instead of
        // throwing.
        assertTrue(resolver.call(SCM, "installApkSync", null, new Bundle()).getString("exception").contains("not authenticated"));
    }
}
