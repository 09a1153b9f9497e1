package caltanex.rider;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void launcherShowsTheSignUpForm() throws Exception {
        assertTrue(app.launch() instanceof Register);
        String screen = app.screen();
        for (String shown : new String[]{"[country_code] +967", "(Name)", "(Mobile number)", "(Password)", "(Confirm password)", "I agree to the Terms and Conditions", "[register_button] Sign up"}) {
            assertTrue(screen, screen.contains(shown));
        }
    }
}
