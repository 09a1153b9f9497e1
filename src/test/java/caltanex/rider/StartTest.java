/*
 * Checks that launching opens Register with country code +967, the field hints, the terms line and
 * the Sign up button, and that the Arabic language setting right-aligns both password fields.
 */
package caltanex.rider;

import android.view.Gravity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import caltanex.rider.util.PrefsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void launcherShowsTheSignUpForm() throws Exception {
        assertTrue(app.launch() instanceof Register);
        String screen = app.screen();
        // The strings expect app.screen() to show ids in brackets and hints in parentheses.
        for (String shown : new String[]{"[country_code] +967", "(Name)", "(Mobile number)", "(Password)", "(Confirm password)", "I agree to the Terms and Conditions", "[register_button] Sign up"}) {
            assertTrue(screen, screen.contains(shown));
        }
    }

    @Test
    public void arabicRightAlignsThePasswordFields() throws Exception {
        // The language is saved before launch so Register reads it when it is created.
        new PrefsHelper(RuntimeEnvironment.getApplication()).savePref("app_language", "ar");
        app.launch();
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, ((TextView) app.view("user_password")).getGravity());
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, ((TextView) app.view("confirm_password")).getGravity());
    }
}
