package com.bellalia.scmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UscBroadcastReciever extends BroadcastReceiver {

    static Logger logger = LoggerFactory.getLogger(UscBroadcastReciever.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("onReceive UscBroadcastReciever");

        try {
            if (intent.getAction() != null) {
                logger.debug("onReceive UscBroadcastReciever: " + intent.getAction());
                ConfigManager.get().init(context);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (!prefs.getBoolean("start_apps_on_boot", true)) {
                    logger.debug("start_apps_on_boot false");
                    return;
                }
                if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                    SystemHelper.getInstance().startBootServices(context);
                }
            }

        } catch (Exception e) {
            logger.error("", e);
        }
    }
}
