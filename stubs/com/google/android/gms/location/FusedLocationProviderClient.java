/*
 * Stand-in for Google Play services' FusedLocationProviderClient. It hands on to Android's
 * LocationManager: the last location is the newest last known location of the enabled
 * providers, and updates of those providers go to the callback until numUpdates have arrived.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            int updates = 0;

            @Override
            public void onLocationChanged(Location location) {
                if (++updates >= request.numUpdates)
                    locationManager.removeUpdates(this);
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        // Registers one listener on every enabled Android provider, so fixes can come from several
        // providers at once, unlike the single fused stream of the Play services client.
        for (String provider : locationManager.getProviders(true))
            locationManager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, listener, looper);
        return Tasks.forResult(null);
    }

    public Task<Location> getLastLocation() {
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime()))
                newest = location;
        }
        return Tasks.forResult(newest);
    }
}
