/*
 * Lists the storage use of each installed application for one user through StorageStatsManager,
 * one map per app. It needs API 26, where StorageStatsManager appeared.
 */
package com.bellalia.scmanager;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.UserHandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageTools {

    static Logger log = LoggerFactory.getLogger(PackageTools.class);

    public static ArrayList<HashMap> getPackagesStats(Context context) {
        // Uses user id 0.
        return getPackagesStats(context, 0);
    }

    /**
     * return one map per installed application with its package name and app, data and cache sizes
     * @param context
     * @param userId
     * @return
     */
    public static ArrayList<HashMap> getPackagesStats(Context context, int userId) {
        final PackageManager pm = context.getPackageManager();
        StorageStatsManager ssm = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        ArrayList<HashMap> statsList= new ArrayList<HashMap>();

        for (ApplicationInfo app : packages) {
            try {
                // Only IOException and NameNotFoundException are caught per app, so those apps are
                // left out of the list; any other exception ends the whole call.
                StorageStats ss = ssm.queryStatsForPackage(app.storageUuid, app.packageName, UserHandle.of(userId));
                String packageName = app.packageName;
                Long statsApp = ss.getAppBytes();
                Long statsData = ss.getDataBytes();
                Long statsCache = ss.getCacheBytes();
                HashMap stat = new HashMap();
                // Keys: "p" package name, "s" app bytes, "ds" data bytes, "cs" cache bytes, with
                // the sizes as Long values.
                stat.put("p", packageName);
                stat.put("s", statsApp);
                stat.put("ds", statsData);
                stat.put("cs", statsCache);
                statsList.add(stat);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return statsList;
    }
}
