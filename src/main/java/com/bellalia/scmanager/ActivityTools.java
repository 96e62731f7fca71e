/*
 * Changes the device-wide locale by reaching the hidden activity-manager service through
 * reflection, reading its current Configuration and writing back one with the new locale. The tag
 * is parsed, retried with underscores turned into hyphens, and must match an installed locale
 * exactly; any rejection only logs and returns. After the update, the settings provider is marked
 * changed for backup.
 */
package com.bellalia.scmanager;

import android.app.backup.BackupManager;
import android.content.res.Configuration;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityTools {
	static Logger log = LoggerFactory.getLogger(ActivityTools.class);

	public static void changeLocale(String value) throws Exception {
		Object am = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) //api 26
		{
			Class activityManager = Class.forName("android.app.ActivityManager");
			Method getService = activityManager.getMethod("getService");
			getService.setAccessible(true);
			am = getService.invoke(activityManager);
		} else {
			Class activityManagerNative = Class.forName("android.app.ActivityManagerNative");
			Method getDefault = activityManagerNative.getMethod("getDefault");
			getDefault.setAccessible(true);
			am = getDefault.invoke(activityManagerNative);
		}

		Configuration config = (Configuration) am.getClass().getMethod("getConfiguration").invoke(am);
		Locale locale = Locale.forLanguageTag(value);
		// forLanguageTag yields the undetermined locale, tagged "und", for text it cannot parse:
		// "en_US" fails, and the retry turns it into "en-US".
		if (StringUtils.isEmpty(locale.toLanguageTag()) || StringUtils.equalsIgnoreCase(locale.toLanguageTag(), "und")) {
			locale = Locale.forLanguageTag(StringUtils.replace(value, "_", "-")); //try again with -
			if (StringUtils.isEmpty(locale.toLanguageTag()) || StringUtils.equalsIgnoreCase(locale.toLanguageTag(), "und")) {
				log.error("cant find locale: " + value);                                        //still missing -> return
				return;
			}
		}

		// fault stays true unless the tag equals the tag of an installed locale, so a well-formed
		// but unavailable tag leaves the configuration untouched.
		boolean fault = true;
		Locale[] locales = Locale.getAvailableLocales();
		for (Locale l : locales) {
			String availableLocaleTag = l.toLanguageTag();
			if (StringUtils.equals(locale.toLanguageTag(), availableLocaleTag)) {
				fault = false;
				break;
			}
		}
		if (fault) {
			log.error("cant find locale: " + value);
			return;
		}
		config.setLocale(locale);
		config.getClass().getDeclaredField("userSetLocale").setBoolean(config, true);
		am.getClass().getMethod("updateConfiguration", Configuration.class).invoke(am, config);
		// Trigger the dirty bit for the Settings Provider.
		BackupManager.dataChanged("com.android.providers.settings");
	}

}
