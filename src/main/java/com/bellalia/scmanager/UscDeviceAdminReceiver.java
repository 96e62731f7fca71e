package com.bellalia.scmanager;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin component of this package, activated when pref force_device_admin is turned on.
 */
public class UscDeviceAdminReceiver extends DeviceAdminReceiver {
}
