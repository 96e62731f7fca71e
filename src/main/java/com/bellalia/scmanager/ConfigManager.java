/*
 * Singleton over the app's default SharedPreferences. init must run first: it acts once per
 * process, stores the preferences, and on a first run copies defaults from /system/etc/bthpref.xml
 * before registering a listener. The typed getters and setters go straight to those preferences
 * and ignore their Context argument. The listener reacts to force_device_admin turning true by
 * asking DeviceAdminManager to activate this app's admin receiver.
 */
package com.bellalia.scmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigManager {
    /**
     * Holder is loaded on the first get() call, and class initialization creates INSTANCE exactly
     * once.
     */
    public static class Holder {
        static final ConfigManager INSTANCE = new ConfigManager();
    }

    static Logger log = LoggerFactory.getLogger(ConfigManager.class);

    private ConfigManager() {

    }

    public static final String FORCE_DEVICE_ADMIN = "force_device_admin";


    public static ConfigManager get() {
        return Holder.INSTANCE;
    }

    volatile boolean firstTime = true;

    /**
     * A second call returns before touching the preferences; any getter or setter used before the
     * first call throws NullPointerException, since defaultSharedPreferences is still null.
     */
    public void init(Context cnt) {
        try {
            if (firstTime)
                firstTime = false;
            else
                return;

        } catch (Exception ex) {
            log.error("", ex);
        }

        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(cnt);
        // def_copied is written only after a successful copy, so while the system file is absent
        // each new process tries again.
        boolean defCopied = getBoolean(cnt, "def_copied", false);
        if (!defCopied) {
            setDefaultValuesBySystemEtc(cnt, defaultSharedPreferences);
        }
        // Registered after the defaults are committed, so the copied values, force_device_admin
        // included, do not trigger the listener. SharedPreferences keeps listeners weakly, so this
        // one is held in a field to stay alive.
        defaultSharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

    }

    private SharedPreferences defaultSharedPreferences;


    public boolean getBoolean(Context context, String prefName, boolean defaultVal) {
        return defaultSharedPreferences.getBoolean(prefName, defaultVal);
    }

    public int getInt(Context context, String prefName, int defaultVal) {
        return defaultSharedPreferences.getInt(prefName, defaultVal);
    }

    public void putInt(Context context, String prefName, int value) {
        // apply updates memory at once and writes to disk in the background.
        defaultSharedPreferences.edit().putInt(prefName, value).apply();
    }

    public void putBoolean(Context context, String prefName, boolean value) {
        defaultSharedPreferences.edit().putBoolean(prefName, value).apply();
    }

    public void putString(Context context, String prefName, String value) {
        defaultSharedPreferences.edit().putString(prefName, value).apply();
    }

    public String getString(Context context, String prefName, String defaultVal) {
        return defaultSharedPreferences.getString(prefName, defaultVal);
    }


    /**
     * defaultVal is unboxed, so passing null throws NullPointerException.
     */
    public long getLong(Context context, String prefName, Long defaultVal) {
        return defaultSharedPreferences.getLong(prefName, defaultVal);
    }

    public void putLong(Context context, String prefName, Long value) {
        defaultSharedPreferences.edit().putLong(prefName, value).apply();
    }

    SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equalsIgnoreCase(FORCE_DEVICE_ADMIN)) {
                // Only a change to true acts; setting it false leaves any active admin in place.
                if (defaultSharedPreferences.getBoolean(FORCE_DEVICE_ADMIN, false)) {
                    DeviceAdminManager.get().forDeviceAdmin(Manager.get().appContext.getPackageName(), UscDeviceAdminReceiver.class.getCanonicalName());
                }
            }
        }
    };

    /**
     * Logs every preference as key and value, each left-aligned in 40 columns, read through
     * Manager's appContext rather than the cached field.
     */
    public void printPrefs() {
        Map<String, ?> keys = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            log.debug(String.format("%1$-40s=  %2$-40s", entry.getKey(), entry.getValue().toString()));
        }
    }


    private static void setDefaultValuesBySystemEtc(Context cnt, SharedPreferences targetPref) {
        try {
            // This path is where getSharedPreferences("bthpref") keeps its file, so the copied
            // file is read as named preferences in the next step.
            String targetPath = cnt.getApplicationInfo().dataDir + "/shared_prefs/bthpref.xml";
            if (!new File("/system/etc/bthpref.xml").exists())
                return;
            FileUtils.copyFile(new File("/system/etc/bthpref.xml"), new File(targetPath));
            SharedPreferences.Editor editor = targetPref.edit();
            setPrefsByXmlFile(cnt, "bthpref", editor);
            editor.putBoolean("def_copied", true);
            // commit writes synchronously, so def_copied is on disk before init goes on.
            editor.commit();

        } catch (IOException e) {
            log.error("", e);
        }
    }

    /**
     * Copies each typed entry of the named preferences into the editor without committing it; null
     * keys or values and any other types are skipped. Returns the source preferences, or null
     * after logging an exception.
     */
    private static SharedPreferences setPrefsByXmlFile(Context context, String prefFileName, SharedPreferences.Editor prefsEditor) {
        try {
            SharedPreferences xmlPreferences = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);

            // and now set all the shared preferences from the given file
            for (Map.Entry<String, ?> entry : xmlPreferences.getAll().entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (key != null && value != null) {
                    if (value instanceof Boolean) {
                        prefsEditor.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Float) {
                        prefsEditor.putFloat(key, (Float) value);
                    } else if (value instanceof Integer) {
                        prefsEditor.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        prefsEditor.putLong(key, (Long) value);
                    } else if (value instanceof String) {
                        prefsEditor.putString(key, ((String) value));
                    } else if (value instanceof Set) {
                        prefsEditor.putStringSet(key, (Set<String>) value);
                    }
                }
            }
            return xmlPreferences;
        } catch (Exception ex) {
            log.error("", ex);
            return null;
        }
    }

}
