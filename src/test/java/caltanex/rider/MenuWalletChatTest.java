/*
 * Checks three parts of the signed-in app: the landing menu lists Wallet and Chat with their icons
 * and opens each screen; the wallet screen shows every transaction type with its sign, label and
 * date; and chat puts the driver's messages on the left and the customer's on the right, with
 * times in local time. Wallet and chat data get in through the server's HTTP endpoints for the
 * driver and admin side (post), always for customer id 1. Each screen is then read row by row
 * through the adapter of the first ListView on top.
 */
package caltanex.rider;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import caltanex.rider.util.PrefsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuWalletChatTest extends AppTest {

    /** What the driver app and the admin panel send to the customer API. */
    private void post(String path, String form) throws Exception {
        // Setting doOutput and writing a body makes HttpURLConnection send a POST with the form as
        // its body. Callers pass the pairs already encoded, so a value holding '&' or '=' would
        // split into other fields.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request and waits for the reply, so a refused path
        // (404) or a server error (500) fails the test here, before the app reads anything.
        assertEquals(200, connection.getResponseCode());
    }

    /**
     * Looks the list up again on each call, so it follows whichever screen is on top. Asking the
     * adapter for a fresh view with no recycled one builds the row even when it is not laid out on
     * screen.
     */
    private View row(int position) {
        ListView list = (ListView) AppStart.find(app.top().getWindow().getDecorView(), view -> view instanceof ListView);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        // The id must name a TextView in the row, or the cast throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void menuListsItsEntriesWithIconsAndOpensWalletAndChat() throws Exception {
        signUp("777123456");
        assertEquals("Wallet", text(row(0), R.id.text));
        assertEquals("Chat with the driver", text(row(1), R.id.text));
        // The Robolectric shadow records which drawable resource an image was loaded from, so this
        // checks the icon's resource rather than its pixels.
        assertEquals(R.drawable.ic_wallet, shadowOf(((ImageView) row(0).findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_chat, shadowOf(((ImageView) row(1).findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        app.item(0);
        // Entry 0 must open the wallet, and after going back the menu must be on top again for
        // entry 1 to open chat.
        assertTrue(app.top() instanceof WalletActivity);
        app.back();
        app.item(1);
        assertTrue(app.top() instanceof ChatActivity);
    }

    @Test
    public void walletListsEachTypeWithItsSignLabelAndDate() throws Exception {
        signUp("777123456");
        // Each row holds transaction_type, user_type, transfered_to_user_type,
        // transfered_to_user_id, the expected amount text and the expected label. For type 4 the
        // table expects a plus sign only when the receiver is user type 2 with id 1, this
        // customer: {4,2,2,7} goes to customer 7 and {4,2,1,3} to user type 1, so both show -YER
        // 100. Type 3 is always negative.
        String[][] rows = {
                {"1", "2", "", "", "YER 100", "Recharged through a voucher"},
                {"2", "2", "", "", "YER 100", "Cash paid to the driver"},
                {"3", "2", "", "", "-YER 100", "Paid for a ride"},
                {"4", "1", "2", "1", "YER 100", "Transfer"},
                {"4", "2", "2", "1", "YER 100", "Transfer"},
                {"4", "2", "2", "7", "-YER 100", "Transfer"},
                {"4", "2", "1", "3", "-YER 100", "Transfer"},
                {"5", "2", "", "", "YER 100", "Points for kilometres"},
                {"6", "2", "", "", "YER 100", "Points for a ride"}};
        for (String[] row : rows) {
            // Empty cells are sent as empty values. The loop below expects the wallet list in the
            // same order as these posts.
            post("/admin/adminapi/wallettransaction", "customer_id=1&payment_amount=100&transaction_type=" + row[0]
                    + "&user_type=" + row[1] + "&transfered_to_user_type=" + row[2] + "&transfered_to_user_id=" + row[3]);
        }
        app.item(0);
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][4], text(row(i), R.id.balance));
            assertEquals(rows[i][5], text(row(i), R.id.through_voucher));
        }
        // English dates are expected as day-month-year with a 12-hour clock, such as 05-03-2024
        // 09:07 PM in form.
        assertTrue(text(row(0), R.id.redeem_date).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d [AP]M"));

        // The activity is not restarted here; row() builds the row again, so the check expects the
        // adapter to read the language preference each time it builds a row. \p{L}+ matches a
        // month name written in any letters, Arabic included.
        new PrefsHelper(app.top()).savePref("app_language", "ar");
        assertTrue(text(row(0), R.id.redeem_date).matches("\\d\\d \\p{L}+ \\d{4}"));
    }

    @Test
    public void chatShowsTheDriverLeftAndTheCustomerRightInLocalTime() throws Exception {
        // Asia/Aden is three hours ahead of UTC with no daylight saving, which is where the
        // plusHours(3) below comes from.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Aden"));
        signUp("777123456");
        post("/admin/driverapi/sendmessage", "customer_id=1&driver_name=Salem&message=Coming");
        app.item(1);
        app.type("Type a message", "Where are you?");
        app.click("Send");

        // The driver's message was posted before the customer typed, so it is row 0 and the
        // customer's own message is row 1.
        View driver = row(0), own = row(1);
        assertEquals(View.GONE, driver.findViewById(R.id.right_layout).getVisibility());
        assertEquals("Salem", text(driver, R.id.left_user_name));
        assertEquals("Coming", text(driver, R.id.left_message));
        // The first stored message is the driver's; its chat_time is the server's stamp.
        Map<String, String> sent = server.messages.get(0);
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // The UTC stamp plus three hours, in the US 12-hour form; for example, a stamp of 09:05:00
        // must show as 12:05 PM.
        assertEquals(LocalDateTime.parse(sent.get("chat_time"), format).plusHours(3).format(DateTimeFormatter.ofPattern("hh:mm a", Locale.US)),
                text(driver, R.id.left_message_date));
        assertEquals(View.GONE, own.findViewById(R.id.left_layout).getVisibility());
        // Ali Saleh is the name the sign-up helper fills in.
        assertEquals("Ali Saleh", text(own, R.id.user_name));
        assertEquals("Where are you?", text(own, R.id.right_message));
        // The app's own message must go out as user type 2, the customer side, where driver
        // messages are stored as 1.
        assertEquals("2", server.messages.get(1).get("user_type"));
    }
}
