/*
 * Signs up with a gallery picture: a 60×40 PNG written to a temp file is picked, cropped square
 * and shown in the form. After the OTP is submitted, the saved profile_pic preference must match
 * the name the server stored, and that file must decode to 40×40.
 */
package caltanex.rider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import caltanex.rider.util.PrefsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PictureSignUpTest extends AppTest {

    @Test
    public void galleryPictureIsCroppedShownAndSentWithSignUp() throws Exception {
        app.launch();
        fillForm("777123456");
        app.click("user_image");
        app.click("Gallery");
        File picture = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app.pick(picture);
        // A square crop of a 60×40 image keeps the shorter side, so the shown bitmap is 40 wide.
        assertEquals(40, ((BitmapDrawable) ((ImageView) app.view("user_image")).getDrawable()).getBitmap().getWidth());

        submitWithOtp("777123456");

        assertTrue(app.top() instanceof LandingActivity);
        String profilePic = new PrefsHelper(app.top()).getPref("profile_pic", "");
        assertEquals(server.customers.get("1").get("profile_pic"), profilePic);
        // Reading the server's copy checks that the cropped image, not the original, was uploaded.
        Bitmap sent = BitmapFactory.decodeFile(server.media.resolve("customer/" + profilePic).toString());
        assertEquals(40, sent.getWidth());
        assertEquals(40, sent.getHeight());
    }
}
