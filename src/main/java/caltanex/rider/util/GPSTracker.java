/*
 * Picks, once at construction, the newest last-known fix among the enabled providers without
 * requesting updates; canGetLocation tells whether any fix was found.
 */
package caltanex.rider.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * The newest last known location of the enabled providers.
 */
public class GPSTracker {
    private Location location;

    public GPSTracker(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                // The later timestamp wins, and on a tie the fix found first is kept.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        } catch (SecurityException e) {
            // A refused provider ends the loop, so location may stay null or hold a fix from an
            // earlier provider.
            Log.d(GPSTracker.class.getName(), "no location permission");
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    /**
     * Precondition: canGetLocation must be true, since location is dereferenced here and in
     * getLongitude.
     */
    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }
}
