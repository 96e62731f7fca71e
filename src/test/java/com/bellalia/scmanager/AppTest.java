/*
 * Each test starts from @Before: it resets the singletons with Device.freshStart, installs a test
 * WorkManager whose executor runs work on the calling thread, marks the agent process as running,
 * and makes the start_on_boot intent resolve to one service. The tests then drive the app from
 * outside (activity setup, broadcasts, preference writes, agent callbacks) and inspect what the
 * shadows recorded. startedBootService reads the first service start and clears the list, so each
 * check sees only what happened since the previous one.
 */
package com.bellalia.scmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.Collections;
import java.util.List;

import app.device.SettingsStore;
import jalrolia.OEMManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/** The app's own starts: Application, MainActivity, WorkManager, boot broadcast, agent restart, admin, prefs. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Every boot service start is checked against this component.
     */
    static final ComponentName BOOT_SERVICE = new ComponentName("com.example.boot", "com.example.boot.BootService");
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences, the store that ConfigManager and the boot receiver read and write.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void device() {
        // The app's singletons outlive each test's Application, so they are reset before anything
        // else runs.
        Device.freshStart();
        // With SynchronousExecutor, work that runs does so on the calling thread, so its effects
        // are visible as soon as the call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        agentRunning(true); // first, so that the scm looper starts no boot service on its own
        ResolveInfo boot = new ResolveInfo();
        boot.serviceInfo = new ServiceInfo();
        boot.serviceInfo.packageName = BOOT_SERVICE.getPackageName();
        boot.serviceInfo.name = BOOT_SERVICE.getClassName();
        // Any intent with action com.bellalia.start_on_boot now resolves to BOOT_SERVICE.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.bellalia.start_on_boot"), boot);
    }

    /**
     * Replaces the whole process list, so the agent is either the only running process or absent.
     */
    void agentRunning(boolean running) {
        ActivityManager.RunningAppProcessInfo agent = new ActivityManager.RunningAppProcessInfo();
        agent.processName = "com.viso.mdm";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(running ? Collections.singletonList(agent) : Collections.emptyList());
    }

    /** The "fg" extra of the boot service started last, or null when none was started; clears the list. */
    String startedBootService() {
        Intent started = shadowOf(app).getNextStartedService();
        shadowOf(app).clearStartedServices();
        if (started == null)
            return null;
        // Fails the test if the app started some other service.
        assertEquals(BOOT_SERVICE, started.getComponent());
        return started.getStringExtra("fg");
    }

    @Test
    public void appStartRunsTheLooperThatStartsBootServicesWhileTheAgentIsNotRunning() throws Exception {
        // The Application's start has already handed itself to SystemHelper. The 11-second waits
        // are the test's allowance for the looper: while the agent runs nothing may start, and
        // once it stops a start must come within 11 s, polled every 100 ms.
        assertSame(app, SystemHelper.getInstance().context);
        Thread.sleep(11000);
        assertNull(startedBootService());
        agentRunning(false);
        long end = System.currentTimeMillis() + 11000;
        while (shadowOf(app).peekNextStartedService() == null && System.currentTimeMillis() < end)
            Thread.sleep(100);
        // "true" in the fg extra means the default foreground start.
        assertEquals("true", startedBootService());
    }

    @Test
    public void mainActivityShowsItsLayoutAndSchedulesTasksWorker() throws Exception {
        // setup drives the activity through create, start and resume; Manager must have received
        // the Application as its context during that.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(app, Manager.get().appContext);
        // The content frame's first child must come from the activity_main layout.
        assertEquals(R.layout.activity_main, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getSourceLayoutResId());

        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(Manager.TASKS_WORK).get();
        assertEquals(1, work.size());
        // 15 minutes is 15*60*1000 = 900000 ms, WorkManager's shortest period.
        assertEquals(15 * 60 * 1000, work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        // needsInit false shows that TasksWorker has run and initialised SystemHelper; the
        // install-complete receiver must also be registered by then.
        assertFalse(SystemHelper.getInstance().needsInit);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.getIntentFilter().hasAction(ApkTools.ACTION_INSTALL_COMPLETE)));

        Manager.get().init(app); // kept, not enqueued twice
        // Marks SystemHelper as needing init again and lets the same periodic work run once more:
        // an unchanged id and a single entry show the KEEP policy, and needsInit back to false
        // shows that run reinitialised it.
        SystemHelper.getInstance().needsInit = true;
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(work.get(0).getId());
        List<WorkInfo> after = WorkManager.getInstance(app).getWorkInfosForUniqueWork(Manager.TASKS_WORK).get();
        assertEquals(work.get(0).getId(), after.get(0).getId());
        assertEquals(1, after.size());
        assertFalse(SystemHelper.getInstance().needsInit);
    }

    @Test
    public void bootStartsBootServicesInTheForegroundUnlessForcedToTheBackground() {
        // Sent only to this package; idling the main looper delivers the broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true", startedBootService());

        // The per-package key is "force_bg_" plus the service's package name.
        prefs.edit().putBoolean("force_bg_com.example.boot", true).commit();
        new UscBroadcastReciever().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("false", startedBootService());
        // force_bg is still true here, so the foreground result shows force_fg takes precedence.
        prefs.edit().putBoolean("force_fg_com.example.boot", true).commit();
        new UscBroadcastReciever().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("true", startedBootService());

        // An intent with no action must start nothing; the null check covers this call and the
        // next, since the list was cleared before both.
        new UscBroadcastReciever().onReceive(app, new Intent());
        prefs.edit().putBoolean("start_apps_on_boot", false).commit();
        new UscBroadcastReciever().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(startedBootService());
    }

    @Test
    public void agentClosedRestartsBootServices() {
        // The agent closing must start the boot services in the foreground.
        OEMManager.get().onAgentClosed();
        assertEquals("true", startedBootService());
    }

    /** The device's policy service: Robolectric's DevicePolicyManager leaves the hidden setActiveAdmin(admin, refreshing) out. */
    @Implements(DevicePolicyManager.class)
    public static class DevicePolicyService extends ShadowDevicePolicyManager {
        @Implementation
        protected void setActiveAdmin(ComponentName admin, boolean refreshing) {
            // Delegates to the shadow's public setActiveAdmin, so isAdminActive reports the
            // activation.
            setActiveAdmin(admin);
        }
    }

    @Test
    @Config(shadows = DevicePolicyService.class)
    public void forcingDeviceAdminActivatesTheAdminReceiver() {
        ComponentName admin = new ComponentName(app, UscDeviceAdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Manager.init comes first so that singletons needing the app context have one.
        Manager.get().init(app);
        ConfigManager.get().init(app);
        // Writing false leaves the admin inactive; writing true must activate it before putBoolean
        // returns.
        ConfigManager.get().putBoolean(app, ConfigManager.FORCE_DEVICE_ADMIN, false);
        assertFalse(dpm.isAdminActive(admin));
        ConfigManager.get().putBoolean(app, ConfigManager.FORCE_DEVICE_ADMIN, true);
        assertTrue(dpm.isAdminActive(admin));
    }

    @Test
    @Config(shadows = DevicePolicyService.class)
    public void settingsStoreForcesDeviceAdminToo() {
        ComponentName admin = new ComponentName(app, UscDeviceAdminReceiver.class);
        Manager.get().init(app);
        // SettingsStore reacts to the preference change itself, so writing the key straight into
        // the default preferences with apply is enough.
        SettingsStore.getInstance().init(app);
        prefs.edit().putBoolean(ConfigManager.FORCE_DEVICE_ADMIN, true).apply();
        assertTrue(((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).isAdminActive(admin));
    }

    @Test
    public void configManagerReadsAndWritesTypedDefaultPreferences() throws Exception {
        // Writes a separate preferences file named bthpref, not the default one.
        app.getSharedPreferences("bthpref", 0).edit().putInt("volume", 7).putString("name", "kiosk").commit();
        ConfigManager config = ConfigManager.get();
        config.init(app);
        // Without the system file no copy happens, so init neither sets def_copied nor imports
        // volume, and -1 comes back.
        assertFalse(config.getBoolean(app, "def_copied", false)); // no /system/etc/bthpref.xml here
        assertEquals(-1, config.getInt(app, "volume", -1));

        // A typed round trip through the default preferences; the plain prefs read shows putString
        // writes to that same store.
        config.putInt(app, "i", 3);
        config.putLong(app, "l", 4L);
        config.putString(app, "s", "x");
        config.putBoolean(app, "b", true);
        assertEquals(3, config.getInt(app, "i", 0));
        assertEquals(4L, config.getLong(app, "l", 0L));
        assertEquals("x", prefs.getString("s", null));
        assertTrue(config.getBoolean(app, "b", false));
        config.printPrefs();

        // the import step that follows the copy of /system/etc/bthpref.xml, on the bthpref file written above
        java.lang.reflect.Method importPrefs = ConfigManager.class.getDeclaredMethod("setPrefsByXmlFile", Context.class, String.class, SharedPreferences.Editor.class);
        importPrefs.setAccessible(true);
        SharedPreferences.Editor editor = prefs.edit();
        importPrefs.invoke(null, app, "bthpref", editor);
        editor.commit();
        assertEquals(7, config.getInt(app, "volume", -1));
        assertEquals("kiosk", config.getString(app, "name", null));
    }
}
