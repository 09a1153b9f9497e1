/*
 * Wraps an activity to prompt the user when location is off. The dialog appears only when both the
 * GPS and the network providers are disabled, and its Settings button opens the system location
 * settings from that activity.
 */
package caltanex.rider.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import caltanex.rider.R;

public class LocationUtils {
    private Activity activity;

    public LocationUtils(Activity activity) {
        this.activity = activity;
    }

    /** Offers the location settings when no location provider is on. */
    public void showSettingDialog() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // One enabled provider is enough to skip the dialog; no other provider is checked.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.location_off)
                    .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Started without asking for a result, so the caller learns of any
                            // change only by checking the providers again.
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }
}
