// Stand-in for Play services' com.google.android.gms.location.FusedLocationProviderClient:
// getLastLocation() is a completed play-services-tasks Task holding the newest last known location
// of the phone's LocationManager providers, or null when it holds none (or location may not be
// read). Listeners added without an executor get it on the main thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
            }
        } catch (SecurityException e) {
            newest = null;
        }
        return Tasks.forResult(newest);
    }
}
