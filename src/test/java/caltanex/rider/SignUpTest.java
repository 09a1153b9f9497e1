/*
 * Covers sign-up from the Register form: the full path with the OTP saves the customer on the
 * server and the login state in preferences; each form check shows its own alert, in field order;
 * and the OTP dialog handles an empty entry, a resend, a wrong code and a cancel. submitForm types
 * one value, presses Sign up and returns the alert's text, so each check starts from a form that
 * is otherwise valid.
 */
package caltanex.rider;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import caltanex.rider.util.PrefsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AppTest {

    /**
     * Returns the text of the alert that the click raised.
     */
    private String submitForm(String name, String value) {
        app.type(name, value);
        app.click("register_button");
        return alert();
    }

    @Test
    public void signUpWithTheOtpSavesTheCustomerAndOpensLanding() throws Exception {
        signUp("777123456");

        assertTrue(app.top() instanceof LandingActivity);
        Map<String, String> customer = server.customers.get("1");
        PrefsHelper prefs = new PrefsHelper(app.top());
        assertEquals("Ali Saleh", customer.get("name"));
        // As the first customer, the id is 1. The session token must be the server's sess_tok, the
        // channel must be customer_ followed by the id, and msg must be the vehicle type's Taxi
        // label.
        assertEquals(true, prefs.getPref("user_login", false));
        assertEquals("1", prefs.getPref("customer_id", ""));
        assertEquals(customer.get("sess_tok"), prefs.getPref("session_token", ""));
        assertEquals("customer_1", prefs.getPref("pubnub_channel", ""));
        assertEquals("Taxi", prefs.getPref("msg", ""));
    }

    @Test
    public void eachFormCheckShowsItsAlert() throws Exception {
        app.launch();
        fillForm("777123456");
        // The form starts fully filled, so only the field blanked here fails. Each field is then
        // set valid before the next check, which is why the alerts come out in form order.
        assertEquals("Please enter your name", submitForm("user_name", ""));
        app.type("user_name", "Ali");
        assertEquals("Please enter your mobile number", submitForm("user_phone", ""));
        // "77712" has five digits, one short of the six needed.
        assertEquals("The mobile number must have at least 6 digits", submitForm("user_phone", "77712"));
        app.type("user_phone", "777123456");
        assertEquals("Please enter country code", submitForm("country_code", ""));
        app.type("country_code", "+967");
        assertEquals("Please enter a password", submitForm("user_password", ""));
        // "12345" has five characters, one short of the six needed.
        assertEquals("The password must have at least 6 characters", submitForm("user_password", "12345"));
        app.type("user_password", "secret1");
        assertEquals("Please confirm your password", submitForm("confirm_password", ""));
        assertEquals("The passwords do not match", submitForm("confirm_password", "secret2"));
        app.type("confirm_password", "secret1");
        // The box was ticked by the fill, so this click unticks it and the second click below
        // ticks it again.
        app.click("terms_condition_check");
        app.click("register_button");
        assertEquals("Please agree to the terms and conditions", alert());
        app.click("terms_condition_check");

        assertEquals("Please enter a valid email address", submitForm("user_email", "ali@"));
        // A bad email must stop before any OTP is asked for, so none is stored under
        // +967777123456.
        assertFalse(server.otps.containsKey("+967777123456"));
        app.type("user_email", "ali@example.com");

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        app.click("register_button");
        assertEquals("Please check your internet connection and try again", alert());
    }

    @Test
    public void otpDialogResendsRefusesAndCancels() throws Exception {
        app.launch();
        fillForm("777123456");
        app.click("register_button");
        app.click("submit_otp");
        // An empty OTP gives a toast, not an alert.
        assertEquals("Please enter the OTP", ShadowToast.getTextOfLatestToast());

        String first = server.otps.get("+967777123456");
        app.click("resend_otp");
        // assertNotSame compares references, so it passes when the stored OTP was replaced, even
        // if the new code has the same digits.
        assertNotSame(first, server.otps.get("+967777123456"));

        app.type("otp_text", "wrong");
        app.click("submit_otp");
        // The server refuses the code, and the user stays on Register.
        assertEquals("The OTP is not correct", alert());
        assertTrue(app.top() instanceof Register);

        // The dialog is opened again so that cancelling it can be checked.
        app.click("register_button");
        app.click("cancel_otp");
        assertFalse(app.screen().contains("submit_otp"));
    }
}
