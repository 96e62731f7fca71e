package com.bellalia.scmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.viso.mdm.AgentContentProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The device's part in tests: this app's signature, the agent's package and provider, and the app's
 * singletons set back to a fresh start (they outlive each test's Application under Robolectric).
 */
final class Device {
    static final Signature SIGNATURE = new Signature("5ca1ab1e");
    static final int AGENT_UID = 10077;

    static void freshStart() {
        ConfigManager.get().firstTime = true;
        SystemHelper.getInstance().needsInit = true;
        SystemHelper.getInstance().context = RuntimeEnvironment.getApplication();
    }

    /**
     * What the device's installer does when a session ends: it sends the session's status receiver
     * with the session id and status (Robolectric's ShadowPackageInstaller sends it without extras).
     */
    static void installerFinishes(int sessionId, int status) throws Exception {
        Intent fillIn = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.app");
        PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), sessionId, new Intent(ApkTools.ACTION_INSTALL_COMPLETE).setPackage("com.bellalia.scmanager"),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE).send(RuntimeEnvironment.getApplication(), 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs this app, installs the agent signed with signature, and registers its provider. */
    static void agent(Signature signature) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo self = packages.getInternalMutablePackageInfo("com.bellalia.scmanager");
        self.signatures = new Signature[]{SIGNATURE};
        PackageInfo agent = new PackageInfo();
        agent.packageName = "com.viso.mdm";
        agent.signatures = new Signature[]{signature};
        packages.installPackage(agent);
        packages.setPackagesForUid(AGENT_UID, "com.viso.mdm");
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.viso.contentprovider";
        AgentContentProvider provider = Robolectric.buildContentProvider(AgentContentProvider.class).create(info).get();
        // a URI's user id stays in its authority here ("0@com.viso.contentprovider")
        ShadowContentResolver.registerProviderInternal("0@com.viso.contentprovider", provider);
        ShadowContentResolver.registerProviderInternal("0@com.scm.contentprovider",
                Robolectric.setupContentProvider(SCMContentProvider.class, "com.scm.contentprovider"));
    }
}
