/*
 * Static helpers shared by the screens: fonts, email and keyboard helpers, alerts, date
 * reformatting and the request path to the customer API. A screen builds sessionParams, adds its
 * own keys, and calls postForData with a path. postForData checks the network, posts through
 * Volley, and on the main thread either passes response_data to the screen's listener or shows an
 * alert, so listeners only see accepted data.
 */
package caltanex.rider.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import caltanex.rider.R;

public class CommonMethods {

    /** The customer API server: the system property caltanex.server points the app at another one. */
    public static String serverUrl(String path) {
        // The path is appended as given, so it must start with a slash, as
        // "/admin/customerapi/chathistory" does; the property is read on every call.
        return System.getProperty("caltanex.server", "http://203.0.113.10") + path;
    }

    public static Typeface headerFont(Context context) {
        return Typeface.SANS_SERIF;
    }

    public static Typeface normalText(Context context) {
        return Typeface.DEFAULT;
    }

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void hideKeyboard(Activity activity) {
        // With no focused view there is no window token to hide from, so nothing happens.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Shows a message with an OK button; callable from any thread. */
    public static void showAlert(final Activity activity, final String title, final String message) {
        // Posting to the UI thread lets background threads call this. A null OK listener just
        // dismisses the dialog.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    /** "yyyy-MM-dd HH:mm:ss" as "dd-MM-yyyy hh:mm a". */
    public static String getConvertedDate(String date) {
        return convert(date, "dd-MM-yyyy hh:mm a");
    }

    /** "yyyy-MM-dd HH:mm:ss" with the month's name, as "dd MMMM yyyy". */
    public static String changedDateWithMonth(String date) {
        return convert(date, "dd MMMM yyyy");
    }

    /**
     * Parses with Locale.US so the digits read the same on every device, then formats in the
     * device locale. Both formats use the default time zone, so 13:05 prints as 01:05 PM under
     * hh:mm a, reformatted but not shifted. Text that doesn't parse comes back unchanged.
     */
    private static String convert(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault())
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    /** The signed-in customer's id and session token, as the customer API asks for them. */
    public static HashMap<String, String> sessionParams(Context context) {
        // Reads the saved id and token fresh on each call into a new mutable map, so callers can
        // add their own keys. Before sign-in both values are empty strings.
        PrefsHelper helper = new PrefsHelper(context);
        HashMap<String, String> params = new HashMap<>();
        params.put("customer_id", helper.getPref("customer_id", ""));
        params.put("session_token", helper.getPref("session_token", ""));
        return params;
    }

    /**
     * Posts params to the customer API and hands on the answer's response_data when its
     * response_status is 1;
     * a refusal shows its response_msg, a failure or no network an alert.
     */
    public static void postForData(final Activity activity, String path, final Map<String, String> params,
                                   final Response.Listener<JSONArray> onData) {
        // Offline, nothing is sent and onData is never called, so the waiting screen stays as it
        // was.
        if (!new ConnectionDetector(activity).isConnectingToInternet()) {
            showAlert(activity, activity.getString(R.string.no_internet), activity.getString(R.string.internet_toast));
            return;
        }
        StringRequest request = new StringRequest(Request.Method.POST, serverUrl(path), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // getInt accepts 1 or "1", and any other status shows response_msg. A non-JSON
                    // body, a missing key or a response_data that isn't an array falls to the
                    // catch.
                    if (object.getInt("response_status") == 1) {
                        onData.onResponse(object.getJSONArray("response_data"));
                    } else {
                        showAlert(activity, activity.getString(R.string.message), object.getString("response_msg"));
                    }
                } catch (JSONException e) {
                    showAlert(activity, activity.getString(R.string.attention), activity.getString(R.string.something_wrong));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and HTTP statuses outside 2xx arrive here and get the same alert
                // as an unreadable body.
                showAlert(activity, activity.getString(R.string.attention), activity.getString(R.string.something_wrong));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body; it is the caller's map itself,
                // read when the request is sent.
                return params;
            }
        };
        // Volley delivers both listeners on the main thread.
        Volley.newRequestQueue(activity).add(request);
    }
}
