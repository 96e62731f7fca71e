/*
 * A singleton that collects privileged device operations for the rest of the program. It calls
 * hidden platform methods on UserManager, PackageManager, UsageStatsManager, the role service and
 * raw binder services through reflection. It reads and writes preference rows and other data
 * through a content provider whose authority depends on the SDK level, and it reads and writes
 * Settings. It also reports network, SIM and location data as maps and Bundles. init must run
 * first, because it stores the Context that many methods read from the context field and starts
 * the key chain binding that installCaCert and installKeyPair rely on. Per-row and per-item
 * failures are mostly logged and skipped, so one bad entry does not lose the others.
 */
package com.bellalia.scmanager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RecoverySystem;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.security.IKeyChainService;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.annotation.RequiresApi;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import app.device.SystemUtils;
import app.device.TimedLatch;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import jalrolia.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemHelper {
    static Logger logger = LoggerFactory.getLogger(SystemHelper.class);

    /**
     * Stays null until init stores a Context. Methods that use this field instead of a Context
     * argument fail with a NullPointerException if they are called earlier.
     */
    public Context context = null;

    /**
     * Set by serviceConnection when the key chain service connects and cleared when it
     * disconnects. installCaCert and installKeyPair call it directly, so they need a live
     * connection.
     */
    public IKeyChainService keyChainService;

    /**
     * Monitor held while the connection callbacks change keyChainService. notifyAll on connect
     * wakes any thread that is waiting on it.
     */
    private final Object lock = new Object();

    /**
     * Starts true. The first init call clears it, which makes every later init call a no-op.
     */
    boolean needsInit = true;

    /**
     * Holds the return of bindServiceAsUser. True means the system accepted the bind request, not
     * that onServiceConnected has run yet.
     */
    public boolean bound = false;

    /**
     * Binder callback handed to the hidden clearApplicationUserData. It stores the reported
     * outcome and then releases the latch so clearAppData can stop waiting. succeeded keeps false
     * if the callback never arrives.
     */
    class ClearDataObserver extends IPackageDataObserver.Stub {
        boolean succeeded = false;
        TimedLatch callback;

        public ClearDataObserver(TimedLatch callback) {
            this.callback = callback;
        }

        @Override
        public void onRemoveCompleted(String packageName, boolean succeeded) {
            logger.debug("onRemoveCompleted: " + packageName + ", " + succeeded);
            // The result is stored before signal(), so a thread woken by the latch reads the final
            // value.
            this.succeeded = succeeded;
            callback.signal();
        }
    }

    /**
     * Before O this reads the Build.SERIAL field; from O on it calls Build.getSerial(), which
     * throws SecurityException without phone-state access. Any exception is logged and the empty
     * starting value is returned.
     */
    public static String getSerial() {
        String serialNumber = "";

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                serialNumber = Build.SERIAL;
            } else serialNumber = Build.getSerial();
        } catch (Exception ex) {
            logger.error("", ex);
        }

        return serialNumber;
    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and the class is
     * initialised only once.
     */
    public static class InstanceHolder {
        static final SystemHelper INSTANCE = new SystemHelper();
    }

    public static SystemHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private SystemHelper() {
    }

    /**
     * Rows are read as key in column 1 and value in column 2, and column 0 is ignored. A key that
     * repeats keeps the value from its last row. The cursor is closed in finally even when a read
     * throws.
     */
    public Bundle queryToBundle(String strUri) {
        Bundle resBundle = new Bundle();
        ContentResolver cr = context.getContentResolver();

        Uri uri = Uri.parse(strUri);
        Cursor c = cr.query(uri, null, null, null, null);

        try {
            while(c.moveToNext()) {
                resBundle.putString(c.getString(1), c.getString(2));
            }
        } finally {
            c.close();
        }
        return resBundle;
    }

    /**
     * Calls the hidden UserManager.getUsers. Each returned user object is turned into JSON and
     * back into a HashMap, so its fields become map entries. Each map then gets "running" and
     * "current" added, and the list is returned under "users".
     */
    public Bundle getUsers(Context context) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

        Method method = userManager.getClass().getDeclaredMethod("getUsers");
        method.setAccessible(true);

        // Optional lookup. If it fails the variable stays null, each later invoke throws inside
        // the per-user try, and users are added without a "running" entry.
        Method isUserRunning = null;
        try {
            isUserRunning = userManager.getClass().getDeclaredMethod("isUserRunning", int.class);
            isUserRunning.setAccessible(true);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }

        // Stays -1 when the current-user lookup fails, so "current" is true only for a user whose
        // id compares equal to -1.
        Integer curUser = -1;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Method getCurrentUser = activityManager.getClass().getDeclaredMethod("getCurrentUser");
            getCurrentUser.setAccessible(true);
            curUser = (Integer) getCurrentUser.invoke(activityManager);
        } catch (Exception ex) {
            logger.error("", ex);
        }

        ArrayList<Object> res = (ArrayList) method.invoke(userManager);

        ArrayList<HashMap> users = new ArrayList<>();
        for (Object o : res) {
            try {
                String json = JsonTools.get().ObjToString(o);
                HashMap user = (HashMap) JsonTools.get().StrToObj(json, HashMap.class);
                int userId = (int) user.get("id");
                try {
                    boolean running = (boolean) isUserRunning.invoke(userManager, userId);
                    user.put("running", running);
                } catch (Exception ex) {
                    logger.error(ex.getMessage());
                }
                // curUser is an Integer and userId an int, so == unboxes and compares values
                // rather than references.
                user.put("current", curUser == userId);
                users.add(user);
            } catch (Exception ex) {
                logger.error("", ex);
            }
        }
        logger.debug("res: " + users);

        Bundle resBundle = new Bundle();
        resBundle.putSerializable("users", users);

        return resBundle;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public UsageEvents getUsageEvents(long beginTime, long endTime, int userId) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // Passes this app's own op package name as the caller id.
        return queryEventsForUser(beginTime, endTime, userId, context.getOpPackageName());
    }

    /**
     * Reads the private mService binder proxy from UsageStatsManager and calls its
     * queryEventsForUser directly. The argument order (begin, end, userId, caller package) must
     * match the service method looked up here, or getDeclaredMethod throws NoSuchMethodException.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public UsageEvents queryEventsForUser(long beginTime, long endTime, int userId, String callerId) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        UsageStatsManager uman = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        Field mService = uman.getClass().getDeclaredField("mService");
        mService.setAccessible(true);
        Object serviceInterface = mService.get(uman);
        Method queryEvents = serviceInterface.getClass().getDeclaredMethod("queryEventsForUser", long.class, long.class, int.class, String.class);
        queryEvents.setAccessible(true);
        return (UsageEvents) queryEvents.invoke(serviceInterface, beginTime, endTime, userId, callerId);
    }

    /**
     * Each Bundle names a Parcel read method in "type", such as "readInt", and may give a Class in
     * "clazz". Without clazz the no-argument method runs; with it the (ClassLoader, Class)
     * overload runs. For returnTypes [{type "readInt"}, {type "readString"}] the result is
     * [Integer, String], in order.
     */
    public ArrayList<Object> readParcelValues(Parcel parcel, ArrayList<Bundle> returnTypes) {
        ArrayList<Object> res = new ArrayList<>();
        try {
            for (Bundle bundle : returnTypes) {
                try {
                    String readMethod = bundle.getString("type");
                    Class clazz = (Class) bundle.getSerializable("clazz");
                    Object readValue = null;
                    if (clazz == null) {
                        readValue = Parcel.class.getMethod(readMethod).invoke(parcel);
                    } else readValue = Parcel.class.getMethod(readMethod, ClassLoader.class, Class.class).invoke(parcel, this.getClass().getClassLoader(), clazz);
                    res.add(readValue);
                } catch (Exception ex) {
                    logger.error("Error reading value from parcel", ex);
                }
            }
        } finally {
            // The parcel is recycled here in every case, so the caller must not touch it after
            // this returns.
            parcel.recycle();
        }
        return res;
    }

    /**
     * Calls the hidden UserManager.removeUser(int) and returns its boolean result unchanged.
     */
    public boolean removeUser(Context context, int userId) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

        Method method = userManager.getClass().getDeclaredMethod("removeUser", int.class);
        method.setAccessible(true);
        boolean res = (boolean) method.invoke(userManager, userId);
        logger.debug("res: " + res);
        return res;
    }

    /**
     * Performs a raw binder call on a system service. The manager comes from getSystemService by
     * name, and its binder field ("mService" by default) is read reflectively. The interface token
     * is written first, then each arg through Parcel.write<type>(clazz): type "Int" with clazz
     * int.class calls writeInt(int). An arg that fails to write is logged and its exception thrown,
     * so no call is made with the later arguments out of place.
     */
    public Bundle transactService(Bundle bundle) throws RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        Bundle res = new Bundle();

        String localServiceName = bundle.getString("localServiceName");
        String mServiceName = bundle.getString("mServiceFieldName", "mService");
        String interfaceName = bundle.getString("interfaceName");
        // Each arg Bundle carries "type", "value" and "clazz" and is written in list order.
        ArrayList<Bundle> parcelValues = bundle.getParcelableArrayList("args");

        Object localService = context.getSystemService(localServiceName);
        Field mServiceField = localService.getClass().getDeclaredField(mServiceName);
        mServiceField.setAccessible(true);
        Object mService = mServiceField.get(localService);

        // The field must hold a binder interface proxy, otherwise this cast throws
        // ClassCastException.
        IBinder binder = ((IInterface) mService).asBinder();

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token goes first because the receiving stub checks it before it reads any arguments.
        data.writeInterfaceToken(interfaceName);

        for (Bundle pvalue : parcelValues) {
            String type = pvalue.getString("type");
            Object pval = pvalue.get("value");
            Class clazz = (Class) pvalue.getSerializable("clazz");
            String writeMethodName = "write" + type;
            try {
                // The lookup needs the exact parameter class. writeInt needs int.class, and
                // Integer.class would throw NoSuchMethodException.
                Method writeMethod = Parcel.class.getDeclaredMethod(writeMethodName, clazz);
                writeMethod.invoke(data, pval);
            } catch (Exception ex) {
                logger.error("", ex);
                throw ex;
            }
        }

        // funcCode defaults to FIRST_CALL_TRANSACTION and flags to 0 when absent. transactRes only
        // reports whether the transaction was delivered, not what the remote method returned.
        boolean success = binder.transact(bundle.getInt("funcCode", IBinder.FIRST_CALL_TRANSACTION), data, reply, bundle.getInt("flags", 0));
        // Stored before readException, but an exception thrown there leaves this method, and res
        // is not returned.
        res.putBoolean("transactRes", success);
        // Throws the exception the remote side wrote into the reply, if there is one, before any
        // result is read.
        reply.readException();
        // The first int after the exception header is taken as a presence marker, as AIDL writes
        // before a Parcelable result. When it is zero, no "result" key is set.
        if (0 != reply.readInt()) {
            String returnType = bundle.getString("returnType");
            if (StringUtils.isNotEmpty(returnType)) {
                // returnType names a class that has a (Parcel, ClassLoader) constructor. The
                // constructor is called directly to read the object from the reply.
                Class clz = Class.forName(returnType);
                Constructor constructor = clz.getDeclaredConstructor(Parcel.class, ClassLoader.class);
                constructor.setAccessible(true);
                Parcelable result = (Parcelable) constructor.newInstance(reply, this.getClass().getClassLoader());
                res.putParcelable("result", result);
            } else {
                // Without returnType the reply is read field by field, and readParcelValues
                // recycles the reply.
                ArrayList<Bundle> returnTypes = bundle.getParcelableArrayList("returnTypes");
                ArrayList<Object> readValues = readParcelValues(reply, returnTypes);
                res.putSerializable("result", readValues);
            }
        }

        return res;
    }

    public void putPrefsForUser(int userid, HashMap prefs) {
        Uri uri = Uri.parse("content://" + userid + "@" + getProviderAuthority() + "/prefs/id");
        putPrefs(prefs, uri.toString());
    }

    /**
     * Calls the hidden setApplicationHiddenSettingAsUser and returns whether the platform applied
     * the change.
     */
    public boolean setApplicationHidden(Context context, String packageName, boolean hidden, UserHandle user) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        PackageManager pm = context.getPackageManager();

        Method method = pm.getClass().getDeclaredMethod("setApplicationHiddenSettingAsUser", String.class, boolean.class, UserHandle.class);
        method.setAccessible(true);
        boolean res = (boolean) method.invoke(pm, packageName, hidden, user);
        logger.debug("res: " + res);
        return res;
    }

    public int putPrefs(HashMap keyvals, String uri) {
        return putTypedPrefs(keyvals, uri, true);
    }

    /**
     * With includeType each key gets a type prefix, for example {"volume": 5} becomes "int:volume"
     * = 5, and a Set {a, b} under "tags" becomes "set:tags" = "a,b". Values of any other type get
     * no put at all, so they are dropped. Without includeType the raw key is used.
     */
    public int putTypedPrefs(HashMap prefs, String uri, boolean includeType) {
        ContentValues values = new ContentValues();
        for (Object key : prefs.keySet()) {
            try {
                Object value = prefs.get(key);
                // A key that is not a String throws ClassCastException here. The catch below logs
                // it and skips only that entry.
                String prefsKey = (String) key;
                if (includeType) prefsKey = ":" + key;
                if (value instanceof Boolean) {
                    if (includeType) prefsKey = "boolean:" + key;
                    values.put(prefsKey, (Boolean) value);
                }
                else if (value instanceof Float) {
                    if (includeType) prefsKey = "float:" + key;
                    values.put(prefsKey, (Float) value);
                }
                else if (value instanceof Integer) {
                    if (includeType) prefsKey = "int:" + key;
                    values.put(prefsKey, (Integer) value);
                }
                else if (value instanceof Long) {
                    if (includeType) prefsKey = "long:" + key;
                    values.put(prefsKey, (Long) value);
                }
                else if (value instanceof String) {
                    if (includeType) prefsKey = "string:" + key;
                    values.put(prefsKey, (String) value);
                }
                else if (value instanceof Set) {
                    if (includeType) prefsKey = "set:" + key;
                    // Set elements are joined with ',' into one string value.
                    values.put(prefsKey, StringUtils.join((Set)value, ','));
                }
            } catch (Exception ex) {
                logger.error("", ex);
            }
        }

        Uri curi = Uri.parse(uri);
        // Every entry is sent in one update call through the singleton's context, and the
        // provider's count of changed rows is returned.
        return getInstance().context.getContentResolver().update(
                curi, values, null, null);
    }

    /**
     * Same as putTypedPrefs, with the URI as the first argument.
     */
    public int putTypedPrefsAt(String uri, HashMap userPrefs, boolean includeType) {
        return putTypedPrefs(userPrefs, uri, includeType);
    }

    /**
     * Adds one map per interface, keyed by interface name. Each non-loopback IPv4 address sets
     * "address_v4", "mac" and "subnetMask", and a later IPv4 address overwrites an earlier one.
     * Only the last IPv6 address seen is stored, after the loop.
     */
    public void collectInterface(HashMap hash, NetworkInterface networkInterface) {
        HashMap ifhash = new HashMap();
        ifhash.put("name", networkInterface.getName());
        hash.put(networkInterface.getName(), ifhash);
        InetAddress inetAddress;
        String address_v6 = null;
        for (InterfaceAddress ifaddr : networkInterface.getInterfaceAddresses()) {
            try {
                inetAddress = ifaddr.getAddress();
                if (!inetAddress.isLoopbackAddress()) {
                    if (inetAddress instanceof Inet6Address) {
                        address_v6 = inetAddress.getHostAddress();
                        // Drops the scope suffix, so "fe80::1%wlan0" becomes "fe80::1".
                        String[] split = StringUtils.split(address_v6, "%");
                        address_v6 = split[0];
                        // Skips the IPv4 handling for this address.
                        continue;
                    }
                    else {
                        ifhash.put("address_v4", inetAddress.getHostAddress());
                        String macAddress = getMacAddress(networkInterface);
                        ifhash.put("mac", macAddress);
                        short prefix = ifaddr.getNetworkPrefixLength();
                        long mask = 0xFFFFFFFFL << (32 - prefix);
                        // Each & 255 keeps one byte, so the bits above bit 31 left by the shift
                        // are ignored.
                        String netmask = (mask >> 24 & 255) + "." + (mask >> 16 & 255) + "." + (mask >> 8 & 255) + "." + (mask & 255);
                        ifhash.put("subnetMask", netmask);
                    }
                }
            } catch (Exception ex) {
                logger.error("", ex);
            }
        }
        if (StringUtils.isNotEmpty(address_v6)) {
            ifhash.put("address_v6", address_v6);
        }
    }

    /**
     * The type is matched case-insensitively against system, secure and global. Any other or null
     * type returns null without a lookup.
     */
    public String getSetting(Bundle data) {
        ContentResolver contentResolver = context.getContentResolver();
        String type = data.getString("type");
        if (StringUtils.equalsIgnoreCase(type, "system")) {
            return Settings.System.getString(contentResolver, data.getString("key"));
        }
        else if (StringUtils.equalsIgnoreCase(type, "secure")) {
            return Settings.Secure.getString(contentResolver, data.getString("key"));
        }
        else if (StringUtils.equalsIgnoreCase(type, "global")) {
            return Settings.Global.getString(contentResolver, data.getString("key"));
        }
        return null;
    }

    /**
     * Uses the same type matching as getSetting. Any other or null type returns false without
     * writing anything.
     */
    public boolean putSetting(Bundle data) {
        ContentResolver contentResolver = context.getContentResolver();
        String type = data.getString("type");
        if (StringUtils.equalsIgnoreCase(type, "system")) {
            return Settings.System.putString(contentResolver, data.getString("key"), data.getString("val"));
        }
        else if (StringUtils.equalsIgnoreCase(type, "secure")) {
            return Settings.Secure.putString(contentResolver, data.getString("key"), data.getString("val"));
        }
        else if (StringUtils.equalsIgnoreCase(type, "global")) {
            return Settings.Global.putString(contentResolver, data.getString("key"), data.getString("val"));
        }
        return false;
    }

    public void runTimerTick(Context context) {
        OEMManager.get().tasksTimerTick(context);
    }

    /**
     * Calls the hidden addRoleHolderAsUser, which reports its outcome through a Consumer. The
     * Consumer completes a future, and future.get blocks with no timeout until that happens.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public boolean addRoleHolder(Context context, String roleId, String packageName, int flags, int userId) {
        Object roleManager = context.getSystemService("role");
        try {
            Method addRoleHolderAsUser = roleManager.getClass().getDeclaredMethod("addRoleHolderAsUser", String.class, String.class, int.class,
                    UserHandle.class, Executor.class, Consumer.class);
            addRoleHolderAsUser.setAccessible(true);

            CompletableFuture<Boolean> future = new CompletableFuture<>();

            Consumer<Boolean> consumer = new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) {
                    logger.debug("res: " + aBoolean);
                    future.complete(aBoolean);
                }
            };
            // Runs the callback on whatever thread delivers it, with no hand-off.
            Executor executor = new Executor() {
                @Override
                public void execute(Runnable r) {
                    r.run();
                }
            };

            // The value is taken as a uid, and the user is uid / 100000. For example, 1010123
            // gives user 10, and any value below 100000 gives user 0.
            UserHandle user = UserHandle.getUserHandleForUid(userId);
            addRoleHolderAsUser.invoke(roleManager, roleId, packageName, flags, user, executor, consumer);
            return future.get();
        } catch (Exception ex) {
            logger.error("", ex);
        }
        // Reached only when the lookup, the invoke or the wait throws.
        return false;
    }

    /**
     * Same bind that init performs. bound only shows whether the system accepted the request.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public void bindKeyChain() {
        Intent intent = new Intent(IKeyChainService.class.getName());
        intent.setPackage("com.android.keychain");
        bound = context.bindServiceAsUser(intent, serviceConnection, Context.BIND_AUTO_CREATE, android.os.Process.myUserHandle());
    }

    /**
     * On connect it wraps the binder and wakes waiters under lock. On disconnect it clears the
     * reference, so key chain calls made afterward have no service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (lock) {
                keyChainService = IKeyChainService.Stub.asInterface(service);
                lock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (lock) {
                logger.debug("key chain disconnected");
                keyChainService = null;
            }
        }
    };

    /**
     * Calls the hidden clearApplicationUserData and waits up to 30 seconds for ClearDataObserver.
     * Throws when the observer reports failure or never reports, because succeeded then stays
     * false. A callback that arrives after the timeout is not read.
     */
    public void clearAppData(Context context, String packageName) throws Exception {
        PackageManager pm = context.getPackageManager();

        Method m = PackageManager.class.getDeclaredMethod("clearApplicationUserData", String.class, IPackageDataObserver.class);
        m.setAccessible(true);

        TimedLatch callback = new TimedLatch(false);
        ClearDataObserver observer = new ClearDataObserver(callback);

        m.invoke(pm, packageName, observer);

        boolean timedOut = !callback.await(30000); //wait for a maximum of 30 seconds
        if (timedOut) {
            logger.error("clearApplicationUserData timeout");
        }

        if (!observer.succeeded) {
            logger.error("clearApplicationUserData failed");
            throw new Exception("clearApplicationUserData failed");
        }
    }

    /**
     * Passes no selection, so the provider decides which rows the values apply to. Returns its
     * count of updated rows.
     */
    public int updateProvider(String uri, ContentValues data) {
        Uri curi = Uri.parse(uri);
        return getInstance().context.getContentResolver().update(
                curi, data, null, null);
    }

    /**
     * A "result" in the returned Bundle becomes a "success" entry and an "exception" becomes an
     * "error" entry, and both can appear. Any exception, including a non-String result failing its
     * cast, becomes one "error" entry. The list is empty when the Bundle holds neither key.
     */
    public ArrayList<HashMap<String, Object>> callProvider(String uri, String method, Bundle arg) {
        ArrayList<HashMap<String, Object>> res = new ArrayList<>();
        try {
            Uri curi = Uri.parse(uri);
            ContentResolver contentResolver = getInstance().context.getContentResolver();
            Bundle bundle = contentResolver.call(curi, method, null, arg);
            if (bundle.containsKey("result") && StringUtils.isNotEmpty((String) bundle.get("result"))) {
                HashMap<String, Object> success = new HashMap<>();
                success.put("success", bundle.get("result"));
                res.add(success);
            }
            if (bundle.containsKey("exception") && StringUtils.isNotEmpty(bundle.getString("exception"))) {
                HashMap<String, Object> error = new HashMap<>();
                error.put("error", bundle.getString("exception"));
                res.add(error);
            }
        } catch (Exception ex) {
            String msg = String.format("failed contentresolvercall, reason: %s", ex.getMessage());
            HashMap<String, Object> error = new HashMap<>();
            error.put("error", msg);
            res.add(error);
            logger.error(msg);
        }
        return res;
    }

    /**
     * selectionArgs goes in the projection position of query, so the provider receives it there.
     * Every column of every row is read as a string into a map keyed by column name, and a row
     * that fails is skipped.
     */
    public List<HashMap<String, Object>> queryProvider(String uri, String[] selectionArgs) {
        List<HashMap<String, Object>> resultArr = new ArrayList<>();
        try {
            Uri curi = Uri.parse(uri);
            ContentResolver contentResolver = getInstance().context.getContentResolver();
            Cursor c = contentResolver.query(curi, selectionArgs, null, null, null);
            try {
                while (c.moveToNext()) {
                    try {
                        HashMap<String, Object> row = new HashMap<>();
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            String name = c.getColumnName(i);
                            String val = c.getString(i);
                            row.put(name, val);
                        }
                        resultArr.add(row);
                    } catch (Exception ex) {
                        logger.error("", ex);
                    }
                }
            } finally {
                c.close();
            }
        } catch (Exception ex) {
            logger.error("", ex);
        }
        return resultArr;
    }

    /**
     * Calls the hidden UserManager.createUser(String, int) and returns whatever object it gives
     * back.
     */
    public Object createUser(Context context, String name, int flags) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

        Method method = userManager.getClass().getDeclaredMethod("createUser", String.class, int.class);
        method.setAccessible(true);

        return method.invoke(userManager, name, flags);
    }

    /**
     * Passes a null observer, so the call returns without waiting or learning whether the cache
     * was removed. Failures are only logged.
     */
    public void deleteAppCache(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            Method m = PackageManager.class.getDeclaredMethod("deleteApplicationCacheFiles", String.class, IPackageDataObserver.class);
            m.setAccessible(true);
            m.invoke(pm, packageName, null);
        } catch (Exception ex) {
            logger.error("", ex);
        }
    }

    /**
     * The package is copied to dest and the source deleted before installing, and a missing dest
     * is only logged before the install is still tried. RecoverySystem.installPackage reboots into
     * recovery when it succeeds, so the last log line may never run.
     */
    @SuppressLint("MissingPermission")
    public void installRecoveryPackage(File packageFile, File dest, Context context) throws IOException {
        logger.debug("starting recoverySystemInstallPackage dest" + dest.getCanonicalPath());
        SystemUtils.copyFile(packageFile, dest);
        SystemUtils.deleteRecursively(packageFile);
        if (dest.exists()) {
            logger.debug("package exists");
        }
        else logger.error("file doesnt exist");
        RecoverySystem.installPackage(context, dest);
        logger.debug("after install package");
    }

    /**
     * Reads that user's prefs rows as key, value and type in columns 0 to 2. Each key maps to
     * {"val", "type"}, and a repeated key keeps its last row.
     */
    public HashMap<String, Object> getPrefs(int userid) {
        HashMap<String, Object> resultSetPrefs = new HashMap<>();
        try {
            String uriStr = "content://" + userid + "@" + getProviderAuthority() + "/prefs";
            Uri uri = Uri.parse(uriStr);
            ContentResolver contentResolver = getInstance().context.getContentResolver();
            Cursor c = contentResolver.query(uri, null, null, null, null);
            try {
                while (c.moveToNext()) {
                    try {
                        String key = c.getString(0);
                        String val = c.getString(1);
                        String type = c.getString(2);
                        HashMap<String, String> entry = new HashMap<>();
                        entry.put("val", val);
                        entry.put("type", type);
                        resultSetPrefs.put(key, entry);
                    } catch (Exception ex) {
                        logger.error("", ex);
                    }
                }
            } finally {
                c.close();
            }
        } catch (Exception ex) {
            logger.error("", ex);
        }
        return resultSetPrefs;
    }

    /**
     * Same row handling as getPrefs, for any provider URI the caller supplies.
     */
    public HashMap<String, Object> getPrefsFromUri(String uriStr) {
        HashMap<String, Object> resultSetPrefs = new HashMap<>();
        try {
            Uri uri = Uri.parse(uriStr);
            ContentResolver contentResolver = getInstance().context.getContentResolver();
            Cursor c = contentResolver.query(uri, null, null, null, null);
            try {
                while (c.moveToNext()) {
                    try {
                        String key = c.getString(0);
                        String val = c.getString(1);
                        String type = c.getString(2);
                        HashMap<String, String> entry = new HashMap<>();
                        entry.put("val", val);
                        entry.put("type", type);
                        resultSetPrefs.put(key, entry);
                    } catch (Exception ex) {
                        logger.error("", ex);
                    }
                }
            } finally {
                c.close();
            }
        } catch (Exception ex) {
            logger.error("", ex);
        }
        return resultSetPrefs;
    }

    /**
     * Returns an empty map when the platform lists no interfaces. A SocketException mid-walk keeps
     * the interfaces already collected.
     */
    public HashMap getNetworkAddresses() {
        HashMap hash = new HashMap();
        try {
            Enumeration<NetworkInterface> intEnum = NetworkInterface.getNetworkInterfaces();
            if (intEnum == null) {
                logger.error("failed to get network interfaces");
                return hash;
            }
            while (intEnum.hasMoreElements()) {
                NetworkInterface networkInterface = intEnum.nextElement();
                collectInterface(hash, networkInterface);
            }
        } catch (SocketException e) {
            logger.error("", e);
        }
        return hash;
    }

    /**
     * Asks for one high-accuracy update, delivered on the main looper with its result only logged,
     * then waits up to 8 seconds for the last known location. The wait throws
     * IllegalStateException on the main thread and TimeoutException when it expires. Without a
     * location the Bundle is empty.
     */
    public Bundle getLocation(Bundle returnData) throws InterruptedException, ExecutionException, TimeoutException {
        Bundle locationBundle = new Bundle();
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getInstance().context);

        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(500)
                .setFastestInterval(0)
                .setMaxWaitTime(0)
                .setNumUpdates(1)
                .setSmallestDisplacement(0)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                logger.debug(locationResult.toString());
            }
        }, Looper.getMainLooper());

        Task<Location> task = fusedLocationProviderClient.getLastLocation();
        Location location = Tasks.await(task, 8000, TimeUnit.MILLISECONDS);
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            locationBundle.putDouble("lat", latitude);
            locationBundle.putDouble("lon", longitude);
            locationBundle.putLong("time", location.getTime());
            locationBundle.putString("provider", location.getProvider());
            locationBundle.putFloat("accuracy", location.getAccuracy());
        }
        else {
            logger.debug("No location found yet");
        }

        return locationBundle;
    }

    /**
     * Each byte becomes two upper-case hex digits and a colon, and the trailing colon is then
     * removed. A byte of -1 formats as "FF", so {2, 0, 0, 0, 0, -1} gives "02:00:00:00:00:FF".
     * Returns an empty string when there is no hardware address.
     */
    public String getMacAddress(NetworkInterface networkInterface) throws SocketException {
        byte[] mac = networkInterface.getHardwareAddress();
        if (mac == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            sb.append(String.format(Locale.US,"%02X:", mac[i]));
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * serial is a user serial number, which is mapped to a UserHandle first. The package context
     * is created for that user, and its PackageManager answers the query. A missing package
     * returns null, and other failures are rethrown wrapped in RuntimeException.
     */
    public PackageInfo getPackageInfoForUser(Context context, String packageName, int serial) throws NoSuchMethodException {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        UserHandle user = userManager.getUserForSerialNumber(serial);

        Method createPackageContextAsUser = context.getClass().getMethod("createPackageContextAsUser", String.class, int.class, UserHandle.class);
        createPackageContextAsUser.setAccessible(true);

        try {
            Context packageContext = (Context) createPackageContextAsUser.invoke(context, packageName, 0, user);
            return packageContext.getPackageManager().getPackageInfo(packageName, 0);
        } catch (InvocationTargetException e) {
            if (e.getTargetException() instanceof PackageManager.NameNotFoundException) {
                logger.info("package " + packageName + " on user " + serial + " not found");
                return null;
            }
            throw new RuntimeException(e);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public String getProviderAuthority() {
        // One authority is used from API 32 (S_V2) on and another below that. Every URI built in
        // this class goes through this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) return "com.scm.contentprovider";
        return "com.viso.contentprovider";
    }

    /**
     * Reads that user's push message rows as key in column 0 and value in column 1. A later row
     * with the same key overwrites the earlier one.
     */
    public HashMap<String, Object> getPushMessages(int userId) {
        HashMap<String, Object> resultMessages = new HashMap<>();
        try {
            String uriStr = "content://" + userId + "@" + getProviderAuthority() + "/pushMessages";
            Uri uri = Uri.parse(uriStr);
            ContentResolver contentResolver = getInstance().context.getContentResolver();
            Cursor c = contentResolver.query(uri, null, null, null, null);
            try {
                while (c.moveToNext()) {
                    try {
                        String key = c.getString(0);
                        String val = c.getString(1);
                        resultMessages.put(key, val);
                    } catch (Exception ex) {
                        logger.error("", ex);
                    }
                }
            } finally {
                c.close();
            }
        } catch (Exception ex) {
            logger.error("", ex);
        }
        return resultMessages;
    }

    /**
     * Walks every SIM slot of the device; an empty slot is skipped, and a slot that throws is
     * logged and skipped. Returns null when there are no active subscriptions or the lookup fails;
     * otherwise returns the list.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    public ArrayList<HashMap> getSimInfo() {
        try {
            ArrayList<HashMap> simInfos = new ArrayList<>();
            SubscriptionManager sm = SubscriptionManager.from(getInstance().context);
            int subscriptionCount = sm.getActiveSubscriptionInfoCount();
            if (subscriptionCount > 0) {
                // Loops over the maximum slot count, not the active count, so an empty slot
                // between two SIMs is still reached.
                int slotCount = sm.getActiveSubscriptionInfoCountMax();
                for (int i = 0; i < slotCount; i++) {
                    try {
                        HashMap simData = new HashMap();
                        @SuppressLint("MissingPermission") SubscriptionInfo info = sm.getActiveSubscriptionInfoForSimSlotIndex(i);
                        if (info == null) continue; // an empty slot
                        CharSequence displayName = info.getDisplayName();
                        String iccId = info.getIccId();
                        // "num" is the slot index, counted from 0.
                        simData.put("num", i);
                        simData.put("iccId", iccId);
                        simData.put("displayName", displayName);
                        simInfos.add(simData);
                    } catch (Exception ex) {
                        logger.error("", ex);
                    }
                }
                // The list can be empty when every slot is empty or fails.
                return simInfos;
            }
        } catch (Exception ex) {
            logger.error("", ex);
        }
        return null;
    }

    /**
     * Sends the time range to that user's provider as two decimal strings in the projection
     * position. For example, 1000 and 2000 become ["1000", "2000"].
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public List<HashMap<String, Object>> queryUsageEventRows(long beginTime, long endTime, int userId) {
        String uri = "content://" + userId + "@" + getProviderAuthority() + "/queryevents";
        String[] selectionArgs = new String[]{String.valueOf(beginTime), String.valueOf(endTime)};
        return getInstance().queryProvider(uri, selectionArgs);
    }

    /**
     * Starts every service in any package that resolves the "com.bellalia.start_on_boot" action. One
     * failing package does not stop the rest.
     */
    public void startBootServices(Context context) {
        PackageManager packageMgr = context.getPackageManager();
        Intent bootserviceIntent = new Intent("com.bellalia.start_on_boot");
        List<ResolveInfo> resolveInfos = packageMgr.queryIntentServices(bootserviceIntent, 0);
        for (ResolveInfo info : resolveInfos) {
            try {
                String pkgName = info.serviceInfo.packageName;

                Intent serviceIntent = new Intent();
                // An explicit component, so only the resolved service in that package is targeted.
                serviceIntent.setClassName(pkgName, info.serviceInfo.name);
                OEMManager.get().handleStartService(context, pkgName, serviceIntent);
            } catch (Exception ex) {
                logger.error("", ex);
            }
        }
    }

    /**
     * Runs once: needsInit starts true and is cleared here, so later calls return early without
     * replacing the context. Throwable is caught around the bind so an Error from the binding call
     * does not escape init. The settings store and install receiver set up just before stay in
     * place.
     */
    public synchronized void init(Context context) {
        try {
            // init is synchronized, so two threads calling it at once cannot both pass this check.
            if (!needsInit) return;
            needsInit = false;
            this.context = context;
            // These two are set up before the bind, so a failed bind does not undo them.
            ConfigManager.get().init(context);
            ApkTools.init(context);
            try {
                Intent intent = new Intent(IKeyChainService.class.getName());
                intent.setPackage("com.android.keychain");
                bound = this.context.bindServiceAsUser(intent, serviceConnection, Context.BIND_AUTO_CREATE, android.os.Process.myUserHandle());
            } catch (Throwable ex) {
                logger.error("", ex);
            }
        } catch (Exception ex) {
            logger.error("", ex);
        }
    }

    /**
     * The string's bytes in the platform default charset are passed as the certificate data, and
     * the service's String reply is returned.
     */
    public String installCaCert(String issuer) throws RemoteException {
        return keyChainService.installCaCertificate(issuer.getBytes());
    }

    /**
     * The service takes the private key bytes first, then pubkeyBytes, then null in the third
     * position, then the alias and flags.
     */
    public boolean installKeyPair(String alias, byte[] pubkeyBytes, byte[] privKeyBytes, int flags) throws RemoteException {
        return keyChainService.installKeyPair(privKeyBytes, pubkeyBytes, null, alias, flags);
    }

}
