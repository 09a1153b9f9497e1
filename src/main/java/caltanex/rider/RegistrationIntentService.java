/*
 * Runs on the IntentService worker thread, which keeps the blocking InstanceID token call off the
 * main thread. It saves the push token and ANDROID_ID under device_token and device_id in the
 * app's preferences, where signup reads them.
 */
package caltanex.rider;

import android.app.IntentService;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.iid.InstanceID;

import caltanex.rider.util.PrefsHelper;

/** Saves the push token and the device's id, which signup sends. */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super(RegistrationIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PrefsHelper mHelper = new PrefsHelper(this);
        mHelper.savePref("device_token", InstanceID.getInstance(this).getToken(getPackageName(), "GCM"));
        mHelper.savePref("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
    }
}
