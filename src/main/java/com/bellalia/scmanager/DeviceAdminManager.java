/*
 * Singleton that activates a device admin component by calling DevicePolicyManager's
 * setActiveAdmin through reflection. It reads the system service from Manager's appContext, so
 * Manager must be initialized first.
 */
package com.bellalia.scmanager;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceAdminManager {
    public static class Holder {
        static final DeviceAdminManager INSTANCE = new DeviceAdminManager();
    }

    static Logger log = LoggerFactory.getLogger(DeviceAdminManager.class);

    private DeviceAdminManager() {

    }

    public static DeviceAdminManager get() {
        return Holder.INSTANCE;
    }


    public void forDeviceAdmin(String packagename, String name) {
        DevicePolicyManager policyMgr = (DevicePolicyManager) Manager.get().appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = new ComponentName(packagename, name);
        // Nothing happens when the component is already active; a reflection failure is logged and
        // not reported to the caller.
        if (!policyMgr.isAdminActive(adminComponent)) {
            try {
                policyMgr.getClass().getMethod("setActiveAdmin", ComponentName.class, boolean.class).invoke(policyMgr, adminComponent, true);
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

}
