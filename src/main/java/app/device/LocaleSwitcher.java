/*
 * Changes the system-wide locale to the one named by a language tag. It reads the current
 * Configuration from the activity manager service, sets its locale and pushes it back with
 * updateConfiguration. The tag is parsed as given and, if that fails, again with underscores
 * turned into hyphens. It must also match one of Locale.getAvailableLocales() exactly, or the
 * method logs and returns with nothing changed. Reflection failures propagate to the caller as the
 * declared exceptions.
 */
package app.device;

import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.content.res.Configuration;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleSwitcher
{
    static Logger   logger = LoggerFactory.getLogger(LocaleSwitcher.class);
    
    @SuppressLint("NewApi")
    public static void applyLocale(String countryPref) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException 
    {
        // obtain the system activity manager through reflection to change the system-wide configuration
        Object mActivityManager;
        // From Android O the service is reached through ActivityManager.getService; earlier
        // releases expose it as ActivityManagerNative.getDefault.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            Class<?> activityManager = Class.forName("android.app.ActivityManager");
            Method getService = activityManager.getMethod("getService");
            getService.setAccessible(true);
            // getService is static, so the receiver passed to invoke is ignored.
            mActivityManager = getService.invoke(activityManager);
        }
        else
        {
            Class<?> activityManagerNative = Class.forName("android.app.ActivityManagerNative");
            Method getDefault = activityManagerNative.getMethod("getDefault");
            getDefault.setAccessible(true);
            mActivityManager = getDefault.invoke(activityManagerNative);
        }
        Method getConfiguration =  mActivityManager.getClass().getMethod("getConfiguration");
        
        Configuration config = (Configuration) getConfiguration.invoke(mActivityManager);
                 
        Locale pref = Locale.forLanguageTag(countryPref);
        
        String localeName = pref.toLanguageTag();
        // forLanguageTag yields "und" for text it cannot parse, e.g. "en_US", which is retried as "en-US".
        if(StringUtils.isEmpty(localeName) || StringUtils.equalsIgnoreCase(localeName, "und"))
        {
            String tag = StringUtils.replace(countryPref, "_", "-");
            pref = Locale.forLanguageTag(tag);
            localeName = pref.toLanguageTag();
            if(StringUtils.isEmpty(localeName) || StringUtils.equalsIgnoreCase(localeName, "und"))
            {
                logger.error("cant find locale: " + countryPref);
                return;
            }
        }
        boolean found = false;
        // The comparison of language tags is exact and case-sensitive, so "en-US" matches only a
        // locale whose tag is "en-US", not plain "en".
        for( Locale loc: Locale.getAvailableLocales() )
        {
            String locName = loc.toLanguageTag();
            if(StringUtils.equals(pref.toLanguageTag(), locName ))
            {
                found = true;
                break;
            }
        }
        if(!found)
        {
            logger.error("cant find locale: " + countryPref);
            return;
        }
        config.setLocale(pref);
        Field userSetLocale = config.getClass().getDeclaredField("userSetLocale");
        // The hidden userSetLocale flag marks the locale as chosen by the user, and it is set
        // before updateConfiguration so the pushed configuration carries it.
        userSetLocale.setBoolean(config, true);
        
        Method updateConfig = mActivityManager.getClass().getMethod("updateConfiguration", Configuration.class);
        updateConfig.invoke(mActivityManager, config);
        // Tells the backup manager that the settings provider's data changed, so the new locale
        // can be included in its next backup.
        BackupManager.dataChanged("com.android.providers.settings");
    }

    
}
