package app.device;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserHandle;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppStorageStats {
    static Logger logger = LoggerFactory.getLogger(AppStorageStats.class);

    /**
     * Returns one map per installed package with keys p (name), s (app bytes), ds (data bytes) and
     * cs (cache bytes), for the user userId.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static ArrayList<HashMap> getAppStorageStats(Context context, int userId) {

        PackageManager pm = context.getPackageManager();
        StorageStatsManager stats_manager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);

        // get list of installed apps
        List<ApplicationInfo> app_list = pm.getInstalledApplications(0);
        ArrayList<HashMap> appStatsData = new ArrayList<>();
        // get and process stats for each app
        for (ApplicationInfo pkg : app_list) {
            try {
                // A package whose stats cannot be queried is only logged and left out, so the list
                // can be shorter than the installed apps.
                StorageStats stats = stats_manager.queryStatsForPackage(pkg.storageUuid, pkg.packageName, UserHandle.of(userId));
                String p = pkg.packageName;
                Long s = stats.getAppBytes(); // application size
                Long ds = stats.getDataBytes(); // Data size: contain app data user's + cache
                Long cs = stats.getCacheBytes(); // show only the size of app cache
                HashMap appStats = new HashMap();
                appStats.put("p", p);
                appStats.put("s", s);
                appStats.put("ds", ds);
                appStats.put("cs", cs);
                appStatsData.add(appStats);
            } catch (IOException | PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return appStatsData;
    }

}
