/*
 * Tests SystemHelper's entry points on a simulated device. The shadows below fill in services
 * whose simulated versions do not do what the helper needs: user creation, clearing app data,
 * recovery installs, role grants and a two-slot SIM count. Each test first sets device state
 * through Robolectric shadows or reflection. It then calls the helper and checks the maps, bundles
 * or recorded calls it returns. RecoveryService keeps its last install in a static field, and
 * device() runs before every test.
 */
package com.bellalia.scmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.role.RoleManager;
import android.app.usage.IUsageStatsManager;
import android.app.usage.UsageEvents;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.UserInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.RecoverySystem;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.security.IKeyChainService;
import android.telephony.SubscriptionManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** SystemHelper's public calls, as the agent makes them, on a device that Robolectric stands for. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemHelperTest.UserService.class, SystemHelperTest.PackageDataService.class,
        SystemHelperTest.RecoveryService.class, SystemHelperTest.RoleService.class, SystemHelperTest.DualSimPhone.class})
public class SystemHelperTest {
    // Prefs URI of the agent's provider in Android's userId@authority form, here user 0. The tests
    // write to it with /id appended and read it bare.
    static final String PREFS = "content://0@com.scm.contentprovider/prefs";
    Application app = RuntimeEnvironment.getApplication();
    // Taken from getInstance, so every test works on the helper the singleton hands out rather
    // than on a fresh object.
    SystemHelper helper = SystemHelper.getInstance();

    // The device's services where Robolectric leaves them empty

    @Implements(UserManager.class)
    public static class UserService extends ShadowUserManager {
        @Implementation
        protected UserInfo createUser(String name, int flags) {
            // Always uses id 11, so a second createUser would land on the same id.
            // usersAreListedCreatedRemovedAndHidden relies on this to expect ids 0, 10, 11.
            addUser(11, name, flags);
            return getUserInfo(11);
        }
    }

    @Implements(className = "android.app.ApplicationPackageManager")
    public static class PackageDataService extends ShadowApplicationPackageManager {
        @Implementation
        protected void clearApplicationUserData(String packageName, IPackageDataObserver observer) {
            try {
                // Reports success only for the app's own package name. clearAppData on any other
                // package therefore sees a failed clear, which appDataIsClearedOrItsFailureThrown
                // expects as an exception.
                observer.onRemoveCompleted(packageName, packageName.equals(RuntimeEnvironment.getApplication().getPackageName()));
            } catch (RemoteException e) {
                // The shadowed signature declares no checked exception, so the observer's
                // RemoteException is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    @Implements(RecoverySystem.class)
    public static class RecoveryService {
        /**
         * Holds the last file handed to installPackage. It is static and never reset, so it keeps
         * the value from the most recent install in the run.
         */
        static File installed;

        @Implementation
        protected static void installPackage(Context context, File packageFile) {
            // Only records the file; nothing is rebooted or verified, so the test can check which
            // path the helper passed.
            installed = packageFile;
        }
    }

    @Implements(RoleManager.class)
    public static class RoleService extends ShadowRoleManager {
        @Implementation
        protected void addRoleHolderAsUser(String role, String packageName, int flags, UserHandle user, Executor executor, Consumer<Boolean> callback) {
            // Stores the holder under the given user, then reports success on the caller's
            // executor. The callback therefore runs wherever that executor runs it.
            addRoleHolder(role, packageName, user);
            executor.execute(() -> callback.accept(true));
        }
    }

    /** A phone with two SIM slots (Robolectric counts only the SIMs inserted). */
    @Implements(SubscriptionManager.class)
    public static class DualSimPhone extends ShadowSubscriptionManager {
        @Implementation
        protected int getActiveSubscriptionInfoCountMax() {
            // A fixed count of two slots, so the helper looks at slots 0 and 1 even when only one
            // SIM is active.
            return 2;
        }
    }

    @Before
    public void device() {
        // Runs before every test, so each test starts from the state Device.freshStart and
        // Device.agent set up rather than what an earlier test left.
        Device.freshStart();
        Device.agent(Device.SIGNATURE);
    }

    // Builds a map from alternating key, value arguments; for example map("a", 1, "b", 2) gives
    // {a=1, b=2}. An odd count throws ArrayIndexOutOfBoundsException on the last key, a non-String
    // key throws ClassCastException, and a repeated key keeps its last value. ToolsTest uses it
    // too.
    static HashMap<String, Object> map(Object... keyValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    @Test
    public void agentPrefsComeBackWithTheirTypes() {
        // Each pref is written with its Java type. getPrefs returns it as a map of the value as a
        // string plus a type name. The TreeSet keeps a before b, so the set reads back as a,b.
        helper.putPrefs(map("volume", 5, "name", "kiosk", "tags", new TreeSet<>(Arrays.asList("a", "b")), "on", true, "rate", 1.5f, "since", 9L), PREFS + "/id");
        // Writing for user 0 lands in the same store as the PREFS URI, as level showing up in
        // getPrefs(0) proves.
        helper.putPrefsForUser(0, map("level", 2));
        // With the typed flag false, the value is stored without a type and reads back with an
        // empty type name.
        helper.putTypedPrefsAt(PREFS + "/id", map("plain", "x"), false);
        HashMap<String, Object> prefs = helper.getPrefs(0);
        assertEquals(map("val", "5", "type", "int"), prefs.get("volume"));
        assertEquals(map("val", "kiosk", "type", "string"), prefs.get("name"));
        assertEquals(map("val", "a,b", "type", "set"), prefs.get("tags"));
        assertEquals(map("val", "true", "type", "boolean"), prefs.get("on"));
        assertEquals(map("val", "1.5", "type", "float"), prefs.get("rate"));
        assertEquals(map("val", "9", "type", "long"), prefs.get("since"));
        assertEquals(map("val", "2", "type", "int"), prefs.get("level"));
        assertEquals(map("val", "x", "type", ""), prefs.get("plain"));
        // Reading the bare URI returns the same map as getPrefs(0), since both read user 0's
        // prefs.
        assertEquals(prefs, helper.getPrefsFromUri(PREFS));
    }

    @Test
    public void providerCallsAnswerFromTheAgent() {
        ContentValues message = new ContentValues();
        message.put("m1", "hello");
        // The update reports one row written for the single key in the ContentValues.
        assertEquals(1, helper.updateProvider("content://0@com.scm.contentprovider/pushMessages", message));
        assertEquals(map("m1", "hello"), helper.getPushMessages(0));
        // Query results come back as one map per row, with the stored key and value under key and
        // val.
        assertEquals(Collections.singletonList(map("key", "m1", "val", "hello")), helper.queryProvider("content://0@com.scm.contentprovider/pushMessages", null));
        helper.updateProvider("content://0@com.scm.contentprovider/queryevents", message);
        // The row written to queryevents above comes back from queryUsageEventRows with these
        // arguments.
        assertEquals(Collections.singletonList(map("key", "m1", "val", "hello")), helper.queryUsageEventRows(1, 2, 0));

        helper.putPrefs(map("volume", 5), PREFS + "/id");
        // Prefs rows hold the value and its type in those two columns, so volume's stored 5 maps
        // to int.
        assertEquals("int", helper.queryToBundle(PREFS).getString("5")); // column 1 the key, column 2 the value
        Bundle key = new Bundle();
        key.putString("key", "volume");
        // A different authority and the getPref method still read the prefs written above,
        // returning the value under success.
        assertEquals(Collections.singletonList(map("success", "5")), helper.callProvider("content://0@com.viso.contentprovider", "getPref", key));
        key.putString("key", "missing");
        // A missing key answers an error entry naming the key instead of throwing.
        assertEquals(Collections.singletonList(map("error", "no pref missing")), helper.callProvider("content://0@com.viso.contentprovider", "getPref", key));
        // An authority nobody serves also answers an error entry, whose message starts with failed
        // contentresolvercall.
        assertTrue(((String) helper.callProvider("content://nowhere", "getPref", key).get(0).get("error")).startsWith("failed contentresolvercall"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void usersAreListedCreatedRemovedAndHidden() throws Exception {
        // Adds user 10 straight into the shadow; createUser then adds 11 through UserService.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).addUser(10, "work", 0);
        UserInfo created = (UserInfo) helper.createUser(app, "guest", 0);
        assertEquals("guest", created.name);
        ArrayList<HashMap> users = (ArrayList<HashMap>) helper.getUsers(app).getSerializable("users");
        // The list comes back in id order here: 0 (the system user), then 10, then 11.
        assertEquals(Arrays.asList(0, 10, 11), Arrays.asList(users.get(0).get("id"), users.get(1).get("id"), users.get(2).get("id")));
        // Only user 0 is marked current.
        assertEquals(Arrays.asList(true, false), Arrays.asList(users.get(0).get("current"), users.get(1).get("current")));
        assertEquals("work", users.get(1).get("name"));
        // Each entry carries a running key; its value is not checked here.
        assertTrue(users.get(1).containsKey("running"));
        // Removing 11 leaves users 0 and 10.
        assertTrue(helper.removeUser(app, 11));
        assertEquals(2, ((ArrayList<?>) helper.getUsers(app).getSerializable("users")).size());

        // An uninstalled package gives null rather than an exception.
        assertNull(helper.getPackageInfoForUser(app, "com.example.none", 0));
        assertEquals(app.getPackageName(), helper.getPackageInfoForUser(app, app.getPackageName(), 0).packageName);
        PackageInfo hidden = new PackageInfo();
        hidden.packageName = "com.example.hidden";
        // The package must be installed first, or the hidden setting has nothing to apply to.
        shadowOf(app.getPackageManager()).installPackage(hidden);
        assertTrue(helper.setApplicationHidden(app, "com.example.hidden", true, UserHandle.of(0)));
        // The result is confirmed through the package manager's own hidden setting for user 0.
        assertTrue(app.getPackageManager().getApplicationHiddenSettingAsUser("com.example.hidden", UserHandle.of(0)));
    }

    @Test
    public void settingsOfEachTypeAndNoneOfAnUnknownType() {
        // The mixed case of system, Secure and GLOBAL checks that the type is matched without
        // regard to case. An unknown type is refused on put and reads back as null.
        for (String type : new String[]{"system", "Secure", "GLOBAL", "other"}) {
            Bundle setting = new Bundle();
            setting.putString("type", type);
            setting.putString("key", "scm_key");
            setting.putString("val", type);
            assertEquals(!type.equals("other"), helper.putSetting(setting));
            assertEquals(type.equals("other") ? null : type, helper.getSetting(setting));
        }
    }

    @Test
    public void networkAddressesFollowEachInterface() throws Exception {
        HashMap<?, ?> addresses = helper.getNetworkAddresses();
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            Map<?, ?> entry = (Map<?, ?>) addresses.get(network.getName());
            assertEquals(network.getName(), entry.get("name"));
            for (InterfaceAddress address : network.getInterfaceAddresses()) {
                // Only non-loopback IPv4 addresses, whose raw form is 4 bytes long, carry a MAC
                // and subnet mask to compare.
                if (address.getAddress().isLoopbackAddress() || address.getAddress().getAddress().length != 4)
                    continue;
                assertEquals(helper.getMacAddress(network), entry.get("mac"));
                int prefix = address.getNetworkPrefixLength();
                // The expected mask sets the top prefix bits of 32. For a prefix of 24, -1 << 8 is
                // 0xFFFFFF00, which is 255.255.255.0. Prefix 0 is taken apart because Java uses
                // only the low 5 bits of an int shift count, so -1 << 32 would stay -1 instead of
                // 0.
                assertEquals(InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(prefix == 0 ? 0 : -1 << (32 - prefix)).array()).getHostAddress(), entry.get("subnetMask"));
            }
            // An IPv6 address must come without its %scope suffix. When the key is absent,
            // String.valueOf gives "null", which also passes.
            assertFalse(String.valueOf(entry.get("address_v6")).contains("%"));
            // A loopback interface's entry holds its name and nothing else.
            if (network.isLoopback())
                assertEquals(Collections.singletonMap("name", network.getName()), entry);
        }
        // The mask check above only runs for the host's real interfaces. This one is built by hand
        // through private JDK fields (address, maskLength, bindings) to pin down an exact value.
        InterfaceAddress slash20 = ReflectionHelpers.callConstructor(InterfaceAddress.class);
        ReflectionHelpers.setField(slash20, "address", InetAddress.getByName("10.1.2.3"));
        ReflectionHelpers.setField(slash20, "maskLength", (short) 20);
        NetworkInterface network = ReflectionHelpers.callConstructor(NetworkInterface.class, ClassParameter.from(String.class, "lo"),
                ClassParameter.from(int.class, 1), ClassParameter.from(InetAddress[].class, new InetAddress[]{slash20.getAddress()}));
        ReflectionHelpers.setField(network, "bindings", new InterfaceAddress[]{slash20});
        HashMap<String, Map<?, ?>> hash = new HashMap<>();
        helper.collectInterface(hash, network);
        // A /20 prefix gives -1 << 12, which is 0xFFFFF000, which is 255.255.240.0.
        assertEquals("255.255.240.0", hash.get("lo").get("subnetMask"));
    }

    @Test
    public void locationIsTheDevicesLastKnownLocation() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS on but no fix yet, the helper answers an empty bundle instead of failing.
        assertTrue(CompletableFuture.supplyAsync(this::location).get().isEmpty());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(1.5);
        location.setLongitude(2.5);
        location.setTime(1234);
        location.setAccuracy(3);
        // Sets GPS's last known location, which the location client reads as the newest enabled
        // provider fix.
        shadowOf(locationManager).simulateLocation(location);
        Bundle bundle = CompletableFuture.supplyAsync(this::location).get(); // Tasks.await refuses the main thread
        // Bundle values are compared boxed, so the time must be a Long and the accuracy a Float to
        // match.
        assertEquals(Arrays.asList(1.5, 2.5, 1234L, "gps", 3f),
                Arrays.asList(bundle.get("lat"), bundle.get("lon"), bundle.get("time"), bundle.get("provider"), bundle.get("accuracy")));
    }

    // Wraps getLocation's checked exceptions so the call fits the Supplier that supplyAsync takes.
    Bundle location() {
        try {
            return helper.getLocation(new Bundle());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void simInfoPerSlot() {
        // With no active subscriptions the helper returns null, not an empty list.
        assertNull(helper.getSimInfo());
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setIccId("8901").setDisplayName("Home").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setIccId("8902").setDisplayName("Away").buildSubscriptionInfo());
        List<HashMap> sims = helper.getSimInfo();
        assertEquals(2, sims.size());
        // The second entry is slot 1, and its num is 1. The display name is a CharSequence, so it
        // is turned into a String before comparing.
        assertEquals(Arrays.asList(1, "8902", "Away"), Arrays.asList(sims.get(1).get("num"), sims.get(1).get("iccId"), sims.get(1).get("displayName").toString()));
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setIccId("8902").setDisplayName("Away").buildSubscriptionInfo());
        // With only slot 1 active, the single entry still has num 1, so num follows the SIM slot
        // rather than the entry's position in the list.
        assertEquals(Collections.singletonList(1), Arrays.asList(helper.getSimInfo().stream().map(sim -> sim.get("num")).toArray()));
    }

    @Test
    public void usageEventsAndRawBinderCallsReachTheService() throws Exception {
        UsageEvents events = new UsageEvents(Collections.emptyList(), new String[0]);
        Binder binder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Fails the transaction unless the caller wrote this interface token first, as
                // transactService must do with interfaceName.
                data.enforceInterface("android.app.usage.IUsageStatsManager");
                int value = data.readInt();
                reply.writeNoException();
                reply.writeInt(1);
                // Doubles the argument, so the Int 21 sent below comes back as 42.
                reply.writeInt(value * 2);
                // Echoes the transaction code, so funcCode 7 shows up as code 7.
                reply.writeString("code " + code);
                return true;
            }
        };
        // the device's usage stats service behind UsageStatsManager
        ReflectionHelpers.setField(app.getSystemService(Context.USAGE_STATS_SERVICE), "mService", Proxy.newProxyInstance(
                IUsageStatsManager.class.getClassLoader(), new Class<?>[]{IUsageStatsManager.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? binder
                                : method.getName().equals("queryEventsForUser") && args[2].equals(0) && args[3].equals(app.getOpPackageName()) ? events : null));
        // The proxy answers the events only for user 0 and the app's own op package, and null
        // otherwise. The same object coming back shows the helper passed both through unchanged.
        assertSame(events, helper.getUsageEvents(0, 1000, 0));

        Bundle call = new Bundle();
        call.putString("localServiceName", Context.USAGE_STATS_SERVICE);
        call.putString("interfaceName", "android.app.usage.IUsageStatsManager");
        call.putInt("funcCode", 7);
        // Each argument is a typed value bundle; here the int 21, written with the Int type.
        call.putParcelableArrayList("args", new ArrayList<>(Collections.singletonList(value("Int", 21, int.class))));
        // Return types name the Parcel reader to apply to the reply, one per expected result.
        call.putParcelableArrayList("returnTypes", new ArrayList<>(Arrays.asList(value("readInt", null, null), value("readString", null, null))));
        Bundle result = helper.transactService(call);
        // transactRes carries onTransact's return value.
        assertTrue(result.getBoolean("transactRes"));
        assertEquals(Arrays.asList(42, "code 7"), result.getSerializable("result"));
    }

    // Builds one argument or return-type bundle. A value is stored only when given and must be an
    // Integer, because of the cast. clazz may be null.
    static Bundle value(String type, Object value, Class<?> clazz) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        if (value != null)
            bundle.putInt("value", (Integer) value);
        bundle.putSerializable("clazz", clazz);
        return bundle;
    }

    @Test
    public void appDataIsClearedOrItsFailureThrown() throws Exception {
        // The app's own package clears without error through PackageDataService.
        helper.clearAppData(app, app.getPackageName());
        // Any other package gets a failed clear from the shadow, which the helper turns into an
        // exception with this message.
        assertEquals("clearApplicationUserData failed", assertThrows(Exception.class, () -> helper.clearAppData(app, "com.example.none")).getMessage());
    }

    @Test
    public void recoveryPackageIsCopiedThenInstalledFromDest() throws Exception {
        File source = File.createTempFile("ota", ".zip");
        Files.write(source.toPath(), new byte[]{7, 8});
        File dest = new File(source.getParentFile(), "ota-dest-" + source.getName());
        helper.installRecoveryPackage(source, dest, app);
        // The source is gone after the call, so the helper moves or deletes it once the copy to
        // dest exists.
        assertFalse(source.exists());
        assertArrayEquals(new byte[]{7, 8}, Files.readAllBytes(dest.toPath()));
        // Recovery is asked to install dest, not the source.
        assertEquals(dest, RecoveryService.installed);
    }

    @Test
    public void keyChainCallsReachTheBoundService() throws Exception {
        List<Object[]> calls = new ArrayList<>();
        Binder binder = new Binder();
        binder.attachInterface((IKeyChainService) Proxy.newProxyInstance(IKeyChainService.class.getClassLoader(), new Class<?>[]{IKeyChainService.class},
                (proxy, method, args) -> {
                    calls.add(args);
                    // Answers an alias for installCaCertificate and true for installKeyPair. Every
                    // other method, including asBinder, gets the binder itself.
                    return method.getName().equals("installCaCertificate") ? "alias-1" : method.getName().equals("installKeyPair") ? (Object) true : binder;
                }), "android.security.IKeyChainService");
        // Makes bindService for the KeyChain intent connect to the binder above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(IKeyChainService.class.getName()).setPackage("com.android.keychain"),
                new ComponentName("com.android.keychain", "com.android.keychain.KeyChainService"), binder);
        helper.bindKeyChain();
        // Running the main looper delivers the service connection, which is what sets bound.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.bound);
        assertEquals("alias-1", helper.installCaCert("PEM"));
        // The PEM string reaches the service as its bytes.
        assertArrayEquals("PEM".getBytes(), (byte[]) calls.get(0)[0]);
        assertTrue(helper.installKeyPair("key", new byte[]{1}, new byte[]{2}, 1));
        // installKeyPair("key", {1}, {2}, 1) reaches the service as ({2}, {1}, null, "key", 1).
        // Its third argument goes first, the second follows, and a null sits before the alias.
        assertEquals(Arrays.asList((byte) 2, (byte) 1, null, "key", 1), Arrays.asList(((byte[]) calls.get(1)[0])[0], ((byte[]) calls.get(1)[1])[0], calls.get(1)[2], calls.get(1)[3], calls.get(1)[4]));
    }

    @Test
    public void roleHolderIsAddedForTheUserOfTheUid() {
        // Android builds a uid as userId * 100000 + appId, so 1010045 / 100000 gives user 10. That
        // is where the holder is expected.
        assertTrue(helper.addRoleHolder(app, RoleManager.ROLE_HOME, "com.example.home", 0, 1010045));
        assertEquals(Collections.singletonList("com.example.home"),
                app.getSystemService(RoleManager.class).getRoleHoldersAsUser(RoleManager.ROLE_HOME, UserHandle.of(10)));
    }

    @Test
    public void serialIsTheDevicesSerial() {
        // Robolectric's shadowed Build then reports SN42 as the serial that getSerial reads.
        ShadowBuild.setSerial("SN42");
        assertEquals("SN42", SystemHelper.getSerial());
    }
}
