/*
 * Holds the app's default SharedPreferences as a lazily created singleton. init must run before
 * getBoolean, since init assigns prefs. On the first run it seeds the defaults from a preferences
 * file under /system/etc, if one exists, and sets the def_copied flag so that seeding is skipped
 * later. init also registers a listener that asks DeviceAdminManager to make this app a device
 * admin whenever force_device_admin changes to true.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bellalia.scmanager.DeviceAdminManager;
import com.bellalia.scmanager.SystemHelper;
import com.bellalia.scmanager.UscDeviceAdminReceiver;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsStore
{
    /**
     * The holder class is loaded, and the instance built, only on the first getInstance call;
     * class initialization makes that creation happen once.
     */
    private static class InstanceHolder
    {
        final static SettingsStore instance = new SettingsStore();
    }      
    
    private SettingsStore(){}

    static Logger                   logger      = LoggerFactory.getLogger(SettingsStore.class);
    
    public static SettingsStore getInstance()
    {
        return InstanceHolder.instance;
    }

    /**
     * The first init clears this flag, and volatile makes the cleared value visible to other
     * threads.
     */
    volatile boolean                needsInit   = true;
    private SharedPreferences       prefs;

    
    
    // copies the preferences shipped in /system/etc into the default preferences
    private static void migrateDefaults(Context context, SharedPreferences sharedPrefs)
    {
        try
        {
            // Copying the file into this app's shared_prefs directory as bthpref.xml makes it
            // readable as the preferences file "bthpref" through getSharedPreferences.
            String toPath = context.getApplicationInfo().dataDir + "/shared_prefs/bthpref.xml";
            String fromPath = "/system/etc/" + "bthpref" + ".xml";
            File f = new File(fromPath);
            if( !f.exists())
                return;
            SystemUtils.copyFile(new File(fromPath), new File(toPath) );
            
            SharedPreferences.Editor edit = sharedPrefs.edit();
            copyPrefs(context, "bthpref", edit);
            // The flag goes into the same editor as the copied values, so the flag and the
            // defaults are committed together.
            edit.putBoolean("def_copied", true);
            edit.commit();
        }
        catch (IOException e)
        {
            logger.error("", e);
        }
    }    
    @SuppressWarnings("unchecked")
    private static SharedPreferences copyPrefs(Context context, String prefsFile, SharedPreferences.Editor edit )
    {
        try
        {
            SharedPreferences old =  context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
            Map<String,?> oldVals = old.getAll();
            Set<? extends Map.Entry<String,?>> entrySet = oldVals.entrySet();
            for( Map.Entry<String,?> entry: entrySet )
            {
                String key = entry.getKey();
                Object val = entry.getValue();
                if( key == null || val == null )
                    continue;
                if(val instanceof Boolean)
                    edit.putBoolean(key, (Boolean) val);
                else if(val instanceof Float)
                    edit.putFloat(key, (Float) val);
                else if(val instanceof Integer)
                    edit.putInt(key, (Integer) val);
                else if(val instanceof Long)
                    edit.putLong(key, (Long) val);
                else if(val instanceof String)
                    edit.putString(key, (String) val);
                else if(val instanceof Set<?>)
                    edit.putStringSet(key, (Set<String>) val);
            }
            return old;            
        }
        catch(Exception e)
        {
            logger.error("", e);
            return null;
        }
    
    }    

    public  boolean getBoolean(Context ctx, String key, boolean def)
    {
        return prefs.getBoolean(key, def);
    }

    public void init(Context context)
    {
        try
        {
            // Later calls return at once, so only the first call loads prefs and registers the
            // listener.
            if( !this.needsInit )
                return;
            this.needsInit = false;
           
        }
        catch (Exception e)
        {
            logger.error("", e);
        }

        this.prefs     = PreferenceManager.getDefaultSharedPreferences(context);

        if( !this.prefs.getBoolean("def_copied", false))
            SettingsStore.migrateDefaults(context, this.prefs);
 
        // SharedPreferences holds its listeners weakly, so the listener is kept in a field of this
        // singleton, which stops an otherwise unreferenced anonymous listener from being
        // collected.
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
    }
    SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            if (key.equalsIgnoreCase("force_device_admin"))
            {
                // Acts only when the new value is true; switching it off does nothing here.
                if(prefs.getBoolean("force_device_admin", false))
                {
                  DeviceAdminManager.get().forDeviceAdmin(SystemHelper.getInstance().context.getPackageName(), UscDeviceAdminReceiver.class.getCanonicalName());
                }
            }
        }
    };    
    
   
}
