/*
 * Tests ApkTools installs, which answer PROGRESS with a PackageInstaller session id and later
 * broadcast the result with the caller's extras. It also checks package storage stats from two
 * entry points, locale changes through a recording ActivityManager service shadow, and JsonTools'
 * serialization, cloning and pretty printing. Only the locale test applies ActivityManagerService.
 * That shadow keeps the last configuration set in a static field, which the test reads back.
 */
package com.bellalia.scmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IActivityManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import app.device.AppStorageStats;
import app.device.LocaleSwitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

/** ApkTools, PackageTools and AppStorageStats, the locale calls and JsonTools. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    Application app = RuntimeEnvironment.getApplication();

    /** The device's activity manager service, which keeps the system configuration (Robolectric's has none). */
    @Implements(ActivityManager.class)
    public static class ActivityManagerService extends ShadowActivityManager {
        /**
         * The last configuration passed to updateConfiguration. It is static and is never reset,
         * so it keeps changes from earlier tests that use this shadow.
         */
        static Configuration configuration = new Configuration();

        @Implementation
        protected static IActivityManager getService() {
            // A fresh proxy is made on every getService call, but they all share the static
            // configuration.
            return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(), new Class<?>[]{IActivityManager.class}, (proxy, method, args) -> {
                if (method.getName().equals("updateConfiguration"))
                    configuration = (Configuration) args[0];
                // getConfiguration hands out a copy, so a caller's edits only take effect through
                // updateConfiguration. Every other method returns its return type's default, such
                // as null, 0 or false.
                return method.getName().equals("getConfiguration") ? new Configuration(configuration) : ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
            });
        }
    }

    /**
     * Checks that the newest broadcast is the install result for com.viso.mdm. Each call re-reads
     * the broadcast list, so it can be called several times.
     */
    Intent installResult() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("device_owner_install_result", last.getAction());
        assertEquals("com.viso.mdm", last.getPackage());
        return last;
    }

    @Test
    public void installApkAnswersProgressThenBroadcastsTheResultWithTheCallersExtras() throws Exception {
        ApkTools.init(app);
        File apk = File.createTempFile("app", ".apk");
        Files.write(apk.toPath(), new byte[]{1, 2});
        Bundle byPath = new Bundle();
        byPath.putString("apkPath", apk.getPath());
        byPath.putString("requestId", "r1");
        // The first answer only reports progress; the result broadcast waits for the installer
        // session to finish.
        Bundle answer = ApkTools.installApk(byPath, app);
        assertEquals("PROGRESS", answer.getString("res"));
        Device.installerFinishes(answer.getInt("sessionId"), PackageInstaller.STATUS_SUCCESS);
        // The caller's requestId comes back on the result broadcast, along with the installer
        // status.
        assertEquals(Arrays.asList("r1", PackageInstaller.STATUS_SUCCESS), Arrays.asList(installResult().getStringExtra("requestId"), installResult().getIntExtra("result", -1)));

        Uri uri = Uri.parse("content://com.example.files/app.apk");
        ByteArrayInputStream content = new ByteArrayInputStream(new byte[]{3});
        shadowOf(app.getContentResolver()).registerInputStream(uri, content);
        Bundle byUri = new Bundle();
        byUri.putParcelable("uri", uri);
        answer = ApkTools.installApk(byUri, app);
        // A content URI is read to the end into the session.
        assertEquals(0, content.available());
        Device.installerFinishes(answer.getInt("sessionId"), PackageInstaller.STATUS_FAILURE);
        assertEquals(PackageInstaller.STATUS_FAILURE, installResult().getIntExtra("result", -1));
    }

    @Test
    public void installSplitApkWritesEveryFileIntoOneSession() throws Exception {
        ApkTools.init(app);
        File base = File.createTempFile("base", ".apk");
        File split = File.createTempFile("split", ".apk");
        Bundle args = new Bundle();
        args.putStringArrayList("files", new ArrayList<>(Arrays.asList(base.getPath(), split.getPath())));
        int sessionId = ApkTools.installSplitApk(args, app).getInt("sessionId");
        // Both files go into the one session whose id was returned.
        assertEquals(sessionId, app.getPackageManager().getPackageInstaller().getMySessions().get(0).getSessionId());
        Device.installerFinishes(sessionId, PackageInstaller.STATUS_SUCCESS);
        // The caller's file list comes back on the result broadcast.
        assertEquals(args.getStringArrayList("files"), installResult().getStringArrayListExtra("files"));

        Uri uri = Uri.parse("content://com.example.files/base.apk");
        ByteArrayInputStream content = new ByteArrayInputStream(new byte[]{3});
        shadowOf(app.getContentResolver()).registerInputStream(uri, content);
        args.putStringArrayList("files", new ArrayList<>(Collections.singletonList(uri.toString())));
        args.putBoolean("use_uri", true);
        // With use_uri set, the list is read as content URIs; each install opens a new session
        // with a larger id.
        assertTrue(ApkTools.installSplitApk(args, app).getInt("sessionId") > sessionId);
        assertEquals(0, content.available());
    }

    @Test
    public void storageStatsPerPackage() {
        StorageStats stats = new StorageStats();
        stats.codeBytes = 10;
        stats.dataBytes = 20;
        stats.cacheBytes = 5;
        shadowOf(app.getSystemService(StorageStatsManager.class)).addStorageStats(app.getApplicationInfo().storageUuid, app.getPackageName(), UserHandle.of(0), stats);
        // The entry holds the package as p and the code, data and cache bytes as s, ds and cs, as
        // Longs.
        HashMap<String, Object> expected = SystemHelperTest.map("p", app.getPackageName(), "s", 10L, "ds", 20L, "cs", 5L);
        assertEquals(Collections.singletonList(expected), PackageTools.getPackagesStats(app));
        // AppStorageStats for user 0 gives the same list as PackageTools.
        assertEquals(Collections.singletonList(expected), AppStorageStats.getAppStorageStats(app, 0));
    }

    @Test
    @Config(shadows = ActivityManagerService.class)
    public void localeChangesOnlyToAnAvailableLocale() throws Exception {
        // Both fr-FR with a hyphen and de_DE with an underscore are accepted, and each change also
        // sets userSetLocale.
        ActivityTools.changeLocale("fr-FR");
        assertEquals(Locale.FRANCE, ActivityManagerService.configuration.getLocales().get(0));
        assertTrue(ActivityManagerService.configuration.userSetLocale);
        ActivityTools.changeLocale("de_DE");
        assertEquals(Locale.GERMANY, ActivityManagerService.configuration.getLocales().get(0));
        LocaleSwitcher.applyLocale("en_US");
        assertEquals(Locale.US, ActivityManagerService.configuration.getLocales().get(0));
        ActivityTools.changeLocale("xx-QQ");
        LocaleSwitcher.applyLocale("xx_QQ");
        // An unavailable locale leaves en_US in place through both calls.
        assertEquals(Locale.US, ActivityManagerService.configuration.getLocales().get(0));
    }

    @Test
    public void jsonRoundTripsKeepListTypes() throws Exception {
        HashMap<String, Object> map = SystemHelperTest.map("k", "v");
        ArrayList<Object> list = new ArrayList<>(Arrays.asList("a", 1, map));
        // An ArrayList of a String, an Integer and a map round trips with each element's type
        // kept.
        assertEquals(list, JsonTools.get().StrToObj(JsonTools.get().ObjToString(list), ArrayList.class));
        // Since the ArrayList above round trips, ObjToString must write it differently from this
        // bare array.
        assertThrows(IOException.class, () -> JsonTools.get().StrToObj("[\"a\"]", ArrayList.class)); // an untyped list
        // A LinkedList is written as a bare JSON array.
        assertEquals("[\"a\"]", JsonTools.get().ObjToString(new LinkedList<>(Collections.singletonList("a"))));
        assertEquals(map, JsonTools.get().clone(map));
        // clone returns an equal copy, not the same map.
        assertNotSame(map, JsonTools.get().clone(map));
        // Input that is not JSON is returned as is.
        assertEquals("not json", JsonTools.get().toPrityJson("not json"));
        // Output uses two-space indents and " : ". Removing \r keeps the check the same whatever
        // line separator the platform writes.
        assertEquals("{\n  \"a\" : 1\n}", JsonTools.get().toPrityJson("{\"a\":1}").replace("\r", ""));
    }
}
