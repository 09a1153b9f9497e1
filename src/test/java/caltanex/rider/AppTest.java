/*
 * Base for the app's Robolectric tests. Each test gets its own CustomerApiServer and points the
 * app at it through the caltanex.server property, which serverUrl reads on every request. The
 * helpers drive sign-up through AppStart by view name and read the OTP from the server's otps map.
 */
package caltanex.rider;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import customerapi.CustomerApiServer;

import static org.robolectric.Shadows.shadowOf;

/** Each test: the customer API stand-in on this machine, and the app started as a phone would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected CustomerApiServer server;
    protected AppStart app = new AppStart();

    @Before
    public void startServer() throws Exception {
        server = new CustomerApiServer(0);
        // Set before any launch, so the app's first request already goes to this test's server.
        System.setProperty("caltanex.server", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The message of the newest alert on screen. */
    protected String alert() {
        String message = "";
        // Keeps the last match in shown order, which is the newest; an empty result means no plain
        // alert is showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                message = shadowOf((AlertDialog) dialog).getMessage().toString();
            }
        }
        return message;
    }

    /** Fills the sign-up form with a valid customer. */
    protected void fillForm(String mobile) {
        app.type("user_name", "Ali Saleh");
        app.type("user_email", "ali@example.com");
        app.type("user_phone", mobile);
        app.type("user_password", "secret1");
        app.type("confirm_password", "secret1");
        app.click("terms_condition_check");
    }

    /** Sends the form and answers the OTP dialog with the OTP that the stand-in made. */
    protected void submitWithOtp(String mobile) {
        app.click("register_button");
        // The otps map is keyed by the number with that prefix added, so mobile is passed without
        // it.
        app.type("otp_text", server.otps.get("+967" + mobile));
        app.click("submit_otp");
    }

    /** Signs a new customer up from the app's start. */
    protected void signUp(String mobile) throws Exception {
        app.launch();
        fillForm(mobile);
        submitWithOtp(mobile);
    }
}
