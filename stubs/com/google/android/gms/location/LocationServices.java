/*
 * Stand-in for Google Play services' location API, which needs Google Play services on the
 * device. Only what SystemHelper.getLocation calls; it hands on to Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
