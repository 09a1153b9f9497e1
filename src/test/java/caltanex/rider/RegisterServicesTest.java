/*
 * Checks the Register screen's terms link and back button, the calling code it takes from the
 * network country, and what sign-up sends from device services: the saved push token, the Android
 * id and the device location. It also covers the location permission and location settings
 * prompts. The PlayServicesOnDevice shadow makes every Play services availability check report
 * success. Each test builds its own context and location manager fields from the Robolectric
 * application, and shadows set on them before launch shape what the screens see.
 */
package caltanex.rider;

import android.Manifest;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import caltanex.rider.util.PrefsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Config on the class puts the shadow in force for every test here.
 */
@Config(shadows = RegisterServicesTest.PlayServicesOnDevice.class)
public class RegisterServicesTest extends AppTest {

    /** The host's part: this test device has Play services. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesOnDevice {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets this manager afresh.
     */
    private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    @Test
    public void termsLinkOpensTheTermsAndBackClosesEachScreen() throws Exception {
        app.launch();
        app.click("terms_condition_text");
        assertTrue(app.top() instanceof TermsAndConditions);
        // The terms text must begin with its heading, a blank line, then "By signing up".
        assertTrue(app.screen().contains("Terms and Conditions\n\nBy signing up"));
        app.back();
        assertTrue(app.top() instanceof Register);
        app.click("back");
        // Back on Register finishes it, and no activity is left on top.
        assertNull(app.top());
    }

    @Test
    public void networkCountryGivesItsCallingCode() throws Exception {
        Register register = (Register) app.launch();
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // "ye" must map to calling code 967, and a code with no country, "zz", to an empty string
        // rather than an exception.
        shadowOf(manager).setNetworkCountryIso("ye");
        assertEquals("967", register.GetCountryZipCode());
        shadowOf(manager).setNetworkCountryIso("zz");
        assertEquals("", register.GetCountryZipCode());
    }

    @Test
    public void signUpSendsThePushTokenAndDeviceIdThatRegistrationSaved() throws Exception {
        // The Android id is set before sign-up so the value sent is this one.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        signUp("777123456");
        Map<String, String> customer = server.customers.get("1");
        String token = new PrefsHelper(context).getPref("device_token", "");
        // Registration must have stored a non-empty token, and sign-up must send that same token.
        assertFalse(token.isEmpty());
        assertEquals(token, customer.get("device_token"));
        assertEquals("a1b2c3d4", customer.get("device_id"));
    }

    @Test
    public void signUpSendsTheDeviceLocation() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(15.35);
        here.setLongitude(44.21);
        here.setTime(System.currentTimeMillis());
        // The shadow takes this fix as the GPS provider's latest location; it is stamped now.
        shadowOf(locationManager).simulateLocation(here);
        signUp("777123456");
        // The coordinates are compared as the strings the server stored.
        assertEquals("15.35", server.customers.get("1").get("latitude"));
        assertEquals("44.21", server.customers.get("1").get("longitude"));
    }

    @Test
    public void deniedLocationIsAskedForOnceAndAnEmptyAnswerIsIgnored() throws Exception {
        Register register = (Register) app.launch();
        shadowOf(register.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location denied, resuming must ask for it.
        new Instrumentation().callActivityOnResume(register);
        ShadowActivity.PermissionsRequest asked = shadowOf(register).getLastRequestedPermission();
        // The answer is denied; the second resume must not ask again, so the last request must
        // still be the very same object.
        register.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        new Instrumentation().callActivityOnResume(register);
        assertSame(asked, shadowOf(register).getLastRequestedPermission());
        // An empty answer, with no permissions and no results, must be taken without throwing; the
        // test has no assertion after it.
        register.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
    }

    @Test
    public void locationOffOffersTheLocationSettings() throws Exception {
        // Location is switched off before launch so the first screen shows the alert.
        shadowOf(locationManager).setLocationEnabled(false);
        app.launch();
        assertEquals("Location is off. Please turn it on to find rides near you.", alert());
        app.click("Settings");
        // The intent the app starts outside itself must open the system's location source
        // settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, app.outside.intent.getAction());
    }
}
