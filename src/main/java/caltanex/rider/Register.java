/*
 * Collects a rider's sign-up details, confirms the phone number with a server-issued OTP, then
 * creates the account and stores the returned profile and session in PrefsHelper before opening
 * LandingActivity. Tapping register validates the form into the String fields, generateOTP posts
 * the mobile, email and country code, and on success showOtpDialog collects the code. Submitting
 * the code picks one of two sign-up paths: registerUser sends a Volley form POST when no photo was
 * chosen, and the RegisterUser task sends a Unirest multipart POST with the cropped image file.
 * Photos flow from the gallery or camera into mFileTemp, through CropImage, and end up in
 * imagePath. onResume starts the device-token service and fills latitude and longitude, which
 * travel with the sign-up request.
 */
package caltanex.rider;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import caltanex.rider.util.ConnectionDetector;
import caltanex.rider.util.GPSTracker;
import caltanex.rider.util.LocationUtils;
import caltanex.rider.util.PrefsHelper;

import org.json.JSONException;
import org.json.JSONObject;

import static caltanex.rider.util.CommonMethods.headerFont;
import static caltanex.rider.util.CommonMethods.hideKeyboard;
import static caltanex.rider.util.CommonMethods.isEmailValid;
import static caltanex.rider.util.CommonMethods.normalText;
import static caltanex.rider.util.CommonMethods.serverUrl;
import static caltanex.rider.util.CommonMethods.showAlert;

/**
 * One click handler serves the back arrow, the profile image, the register button and the terms
 * text, told apart by view id.
 */
public class Register extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = Register.class.getName();
    private ImageView back, userImage;
    private TextView title, termsAndConditionText;
    private EditText userName, userEmail, userMobile, userPassword, confirmPassword;
    private Button registerButton;
    private CheckBox termsAndConditionCheck;
    private TextView countryCode;
    /**
     * Snapshots of the form taken when register is tapped, so the OTP dialog, the resend and both
     * sign-up paths send these values even if the text boxes change later; otpNumber is set only
     * by the OTP dialog's submit button.
     */
    private String name, mobile, password, cPassword, otpNumber, deviceToken, cCode = "";

    private PrefsHelper mHelper;
    private ProgressDialog mDialog;
    private ConnectionDetector detector;

    /**
     * Stay 0.0 until GPSTracker returns a fix, so without location they are sent as the strings
     * "0.0".
     */
    private double latitude, longitude;
    /**
     * An empty imagePath means no photo was cropped, and the OTP submit uses it to choose the
     * plain form sign-up over the multipart one.
     */
    private String imagePath = "", email = "";

    /*For getting Image From Gallery*/
    private File mFileTemp;
    /**
     * Request codes that route picker, camera and cropper results in onActivityResult.
     */
    private static final int REQUEST_CODE_TAKE_PICTURE = 11;
    private static final int REQUEST_CODE_GALLERY = 12;
    private static final int REQUEST_CODE_CROP_IMAGE = 13;

    /**
     * Request code for the location permission; onRequestPermissionsResult reads a fix when this
     * one is granted.
     */
    private static final int PERMISSION_FOR_LOCATION = 112;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 113;
    /**
     * Keeps the location permission from being requested more than once per activity instance;
     * without it the request would repeat, because closing the permission dialog resumes the
     * activity and onResume runs again.
     */
    private boolean locationAsked;
    /**
     * Created on first use and shared by the OTP and sign-up requests.
     */
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // All view lookups, listeners and helpers are set up here, so every later callback depends
        // on init having run.
        init();
    }

    /**
     * Builds the helpers before the views, because the language preference read from mHelper
     * decides the gravity of the password fields.
     */
    @SuppressLint("SetTextI18n")
    private void init() {

        // Show Location enable dialog
        LocationUtils locationUtils = new LocationUtils(this);
        // Asks the user to turn on location before the form is shown, so onResume has a better
        // chance of getting a fix to send.
        locationUtils.showSettingDialog();

        mHelper = new PrefsHelper(this);
        mDialog = new ProgressDialog(this);
        detector = new ConnectionDetector(this);

        // Uses external storage when it is mounted and falls back to app-private storage, so
        // mFileTemp always points somewhere writable.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(), "temp.png");
        } else {
            mFileTemp = new File(getFilesDir(), "temp.png");
        }

        //Initializing all the text fields
        back = findViewById(R.id.back);
        title = findViewById(R.id.title);
        userName = findViewById(R.id.user_name);
        userEmail = findViewById(R.id.user_email);
        userImage = findViewById(R.id.user_image);
        userMobile = findViewById(R.id.user_phone);
        countryCode = findViewById(R.id.country_code);
        userPassword = findViewById(R.id.user_password);
        registerButton = findViewById(R.id.register_button);
        confirmPassword = findViewById(R.id.confirm_password);
        termsAndConditionText = findViewById(R.id.terms_condition_text);
        termsAndConditionCheck = findViewById(R.id.terms_condition_check);

        // A non-cancelable progress dialog stays up until a response or error callback dismisses
        // it, which stops the user from repeating a request meanwhile.
        mDialog.setCancelable(false);


        String terms_check = getString(R.string.terms_check);
        String terms_condition = getString(R.string.terms_text);

        // The flags overload of Html.fromHtml exists only from API 24 (N), so older devices use
        // the single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            termsAndConditionText.setText(Html.fromHtml(terms_check + terms_condition, Html.FROM_HTML_MODE_LEGACY));
        } else {
            termsAndConditionText.setText(Html.fromHtml(terms_check + terms_condition));
        }

        /*For changing the gravity when language arabic*/

        String lang = mHelper.getPref("app_language", "");
        // For Arabic the password fields are aligned right to match right-to-left text.
        if (lang.equals("ar")) {
            userPassword.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            confirmPassword.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
        //Setting typeface for all the text fields
        title.setTypeface(headerFont(this));
        userName.setTypeface(headerFont(this));
        userEmail.setTypeface(headerFont(this));
        userMobile.setTypeface(headerFont(this));
        countryCode.setTypeface(headerFont(this));
        userPassword.setTypeface(headerFont(this));
        registerButton.setTypeface(headerFont(this));
        confirmPassword.setTypeface(headerFont(this));
        termsAndConditionText.setTypeface(headerFont(this));

        // Prefills the country code; the user can still change it, and an empty value fails
        // validation.
        countryCode.setText("+967");

        // Logs only the locale's country; the value is not used anywhere else.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Log.d(TAG, getResources().getConfiguration().getLocales().get(0).getCountry());
        } else {
            Log.d(TAG, getResources().getConfiguration().locale.getCountry());
        }

        back.setOnClickListener(this);
        userImage.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        termsAndConditionText.setOnClickListener(this);
    }


    /**
     * Maps the SIM network's ISO country to a dialing code from R.array.countryCodes, whose
     * entries are split on commas as "code,ISO". For example, with an entry "44,GB" and a network
     * ISO of "gb", the ISO is upper-cased to "GB", matches g[1], and "44" is returned. Returns an
     * empty string when nothing matches.
     */
    public String GetCountryZipCode() {
        String CountryID = "";
        String CountryZipCode = "";

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        CountryID = manager.getNetworkCountryIso().toUpperCase();
        String[] rl = this.getResources().getStringArray(R.array.countryCodes);
        //loop to find the country code
        Log.d(TAG + "Zip Code", "" + rl.length);
        for (int i = 0; i < rl.length; i++) {
            String[] g = rl[i].split(",");
            // g[1] needs at least one comma in every array entry, or an
            // ArrayIndexOutOfBoundsException is thrown.
            if (g[1].trim().equals(CountryID.trim())) {
                CountryZipCode = g[0];
                break;
            }
        }
        return CountryZipCode;
    }

    @Override
    public void onClick(View view) {

        // The id checks are separate ifs rather than else-ifs; each view matches at most one of
        // them.
        if (view.getId() == R.id.back) {
            finish();
        }

        if (view.getId() == R.id.user_image) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(R.string.select_photo_from);
            alertDialog.setPositiveButton(R.string.gallery, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    takePictureFromGallery();

                }
            });

            alertDialog.setNegativeButton(R.string.camera, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The camera path first needs write-storage (request 102), and takePicture
                    // then checks the camera permission (request 100), so a fresh install can see
                    // two prompts in a row.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    } else {
                        takePicture();
                    }

                }
            });

            alertDialog.show();
        }

        if (view.getId() == R.id.register_button) {
            name = userName.getText().toString().trim();
            email = userEmail.getText().toString().trim();
            cCode = countryCode.getText().toString().trim();
            mobile = userMobile.getText().toString().trim();
            password = userPassword.getText().toString().trim();
            cPassword = confirmPassword.getText().toString().trim();

            // Email is optional and is checked only when filled in. Checks run in order and only
            // the first failure is shown; for example, a mobile of "12345" passes the empty check
            // but fails the length check with minimum_phone_number.
            if (!email.isEmpty() && !isEmailValid(email)) {
                showAlert(this, getString(R.string.attention), getString(R.string.valid_email));
            } else if (name.isEmpty()) {
                showAlert(this, getString(R.string.attention), getString(R.string.valid_name));
            } else if (mobile.isEmpty()) {
                showAlert(this, getString(R.string.attention), getString(R.string.valid_phone));
            } else if (mobile.length() < 6) {
                showAlert(this, getString(R.string.attention), getString(R.string.minimum_phone_number));
            } else if (cCode.isEmpty()) {
                showAlert(this, getString(R.string.attention), "Please enter country code");
            } else if (password.isEmpty()) {
                showAlert(this, getString(R.string.attention), getString(R.string.valid_password));
            } else if (password.length() < 6) {
                showAlert(this, getString(R.string.attention), getString(R.string.valid_password_lenght));
            } else if (cPassword.isEmpty()) {
                showAlert(this, getString(R.string.attention), getString(R.string.confirm_valid_password));
            } else if (cPassword.length() < 6) {
                showAlert(this, getString(R.string.attention), getString(R.string.valid_password_lenght));
            } else if (!cPassword.equals(password)) {
                showAlert(this, getString(R.string.attention), getString(R.string.password_not_match));
            } else if (!termsAndConditionCheck.isChecked()) {


                showAlert(this, getString(R.string.attention), getString(R.string.aggree_terms));
            } else {


                // The device token is read when register is tapped, so whatever
                // RegistrationIntentService has stored by then is what gets sent.
                deviceToken = mHelper.getPref("device_token", "");
                generateOTP();
            }

        }

        if (view.getId() == R.id.terms_condition_text) {
            Intent intent = new Intent(this, TermsAndConditions.class);
            startActivity(intent);
            overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
        }
    }

    /**
     * Launches the camera so it writes the full image into mFileTemp through a FileProvider Uri,
     * whose authority string must match the provider in the manifest.
     */
    private void takePicture() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
        } else {

            Intent cameraIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri mImageCaptureUri = null;
            try {
                String state = Environment.getExternalStorageState();
                // The Uri is built only when external storage is mounted; otherwise EXTRA_OUTPUT
                // is put as null.
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    mImageCaptureUri = FileProvider.getUriForFile(Register.this, "caltanex.rider.provider", mFileTemp);
                }
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                cameraIntent.putExtra("return-data", true);
                startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_PICTURE);

            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Asks for write-storage first (request 101), then opens a picker limited to image MIME types.
     */
    private void takePictureFromGallery() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        } else {

            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the permission request was interrupted, and grantResults[0]
        // below would otherwise throw.
        if (grantResults.length == 0) {
            return;
        }

        // Each granted code repeats the action that asked for it. For example, 102 granted calls
        // takePicture, which may ask for the camera under 100, and that grant calls takePicture
        // again to open the camera.
        if (requestCode == 100 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePicture();
        }
        if (requestCode == 102 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePicture();
        }

        if (requestCode == 101 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePictureFromGallery();
        }

        // Reads a fix right after the location permission is granted instead of waiting for the
        // next onResume.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == PERMISSION_FOR_LOCATION) {
            GPSTracker gpsTracker = new GPSTracker(this);
            if (gpsTracker.canGetLocation()) {
                latitude = gpsTracker.getLatitude();
                longitude = gpsTracker.getLongitude();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Cancelled or failed picks, shots and crops are ignored, so imagePath and the preview
        // keep their previous values.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_CODE_GALLERY) {
                if (imageReturnedIntent != null) {
                    try {
                        // The picked content Uri is copied into mFileTemp because CropImage is
                        // given a file path, not a Uri.
                        InputStream inputStream = getContentResolver().openInputStream(imageReturnedIntent.getData());
                        FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
                        copyStream(inputStream, fileOutputStream);
                        fileOutputStream.close();
                        inputStream.close();
                        startCropImage();

                    } catch (Exception e) {
                        Log.d(TAG, "you don`t pic any image");
                    }
                } else {
                    Log.d(TAG, "you don`t pic any image");
                }
            }  else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {

                // The camera has already written to mFileTemp through EXTRA_OUTPUT, so cropping
                // can start at once.
                startCropImage();

            } else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
                // CropImage returns the cropped file's location in the "image-path" extra, and
                // that path is what the multipart sign-up uploads.
                imagePath = imageReturnedIntent.getStringExtra("image-path");

                if (imagePath != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    userImage.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1, writing only the bytes actually read; for
     * example, 2500 bytes go out as 1024, 1024 and 452. The caller opens and closes both streams.
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }


    /**
     * Opens the cropper on mFileTemp with a 4:4 (square) aspect and scaling on; its result comes
     * back under REQUEST_CODE_CROP_IMAGE.
     */
    private void startCropImage() {

        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra(CropImage.IMAGE_PATH, mFileTemp.getPath());
        intent.putExtra(CropImage.SCALE, true);
        intent.putExtra(CropImage.ASPECT_X, 4);
        intent.putExtra(CropImage.ASPECT_Y, 4);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    /**
     * Sign-up without a photo: a form-encoded POST carrying the OTP, the snapshot fields and an
     * empty profile_pic.
     */
    private void registerUser() {

        // With no connection only an alert is shown and no request is queued.
        if (detector.isConnectingToInternet()) {
            if (mDialog != null) {
                mDialog.setMessage(getString(R.string.singing_up));
                mDialog.show();
            }

            StringRequest mRequest = new StringRequest(Request.Method.POST, serverUrl("/admin/customerapi/signup"), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    Log.d(TAG, response);

                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }

                    // Every value is read before any preference is saved, so a missing key throws
                    // JSONException before anything is written and leaves the stored session
                    // untouched.
                    try {
                        JSONObject mObject = new JSONObject(response);
                        int responseStatus = mObject.getInt("response_status");
                        String responseMessage = mObject.getString("response_msg");

                        // Only response_status 1 is success; any other value shows the server's
                        // response_msg.
                        if (responseStatus == 1) {
                            String data = mObject.getString("response_data");
                            // response_data, user_info and the vehicle object are parsed from the
                            // strings returned by getString, one nesting level at a time.
                            JSONObject mObjData = new JSONObject(data);
                            String userInfo = mObjData.getString("user_info");
                            JSONObject mUserObj = new JSONObject(userInfo);
                            String customerID = mUserObj.getString("customer_id");
                            String name = mUserObj.getString("name");
                            String email = mUserObj.getString("email");
                            String mobile = mUserObj.getString("mobile");
                            String profilePic = mUserObj.getString("profile_pic");
                            String bookingStatus = mUserObj.getString("booking_status");
                            String country_code = mUserObj.getString("country_code");
                            // The key "vehilce_type" is read with exactly this spelling.
                            String vehicle = mObjData.getString("vehilce_type");
                            JSONObject mVehicleObj = new JSONObject(vehicle);
                            String type = mVehicleObj.getString("type");
                            String vehMsg = mVehicleObj.getString("msg");
                            String tp = mVehicleObj.getString("tp");
                            String dri = mVehicleObj.getString("dri");
                            String walletBalance = mUserObj.getString("wallet_balance");
                            String sessionToken = mObjData.getString("sess_tok");
                            String pubNubChannel = mObjData.getString("pub_chn");
                            String serverChannel = mObjData.getString("ser_chn");

                            mHelper.savePref("name", name);
                            mHelper.savePref("email", email);
                            mHelper.savePref("customer_id", customerID);
                            mHelper.savePref("mobile", mobile);
                            mHelper.savePref("profile_pic", profilePic);
                            mHelper.savePref("country_code", country_code);
                            mHelper.savePref("booking_status", bookingStatus);
                            mHelper.savePref("type", type);
                            mHelper.savePref("tp", tp);
                            mHelper.savePref("dri", dri);
                            mHelper.savePref("msg", vehMsg);
                            mHelper.savePref("pubnub_channel", pubNubChannel);
                            mHelper.savePref("server_channel", serverChannel);
                            mHelper.savePref("session_token", sessionToken);
                            mHelper.savePref("wallet_balance", walletBalance);

                            // The user_login flag is written last, after the profile, channels and
                            // session token are all stored.
                            mHelper.savePref("user_login", true);

                            startActivity(new Intent(Register.this, LandingActivity.class));
                            overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                            // Finishing removes this screen from the back stack, so back from
                            // LandingActivity does not return to registration.
                            finish();

                        } else {
                            showAlert(Register.this, getString(R.string.message), responseMessage);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showAlert(Register.this, getString(R.string.attention), getString(R.string.something_wrong));
                    }


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }

                    Log.d(TAG, error.toString());
                    showAlert(Register.this, getString(R.string.attention), getString(R.string.something_wrong));
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String, String> mParams = new HashMap<>();
                    mParams.put("email", email);
                    mParams.put("mobile", mobile);
                    mParams.put("device_id", mHelper.getPref("device_id", ""));
                    mParams.put("device_token", deviceToken);
                    mParams.put("device_type", "1");
                    mParams.put("name", name);
                    mParams.put("otp", otpNumber);
                    mParams.put("profile_pic", "");
                    mParams.put("password", password);
                    mParams.put("language", mHelper.getPref("app_language", ""));
                    mParams.put("latitude", latitude + "");
                    mParams.put("longitude", longitude + "");
                    mParams.put("country_code", cCode);
                    // Only the keys are logged, the values hold the password and OTP
                    Log.d(TAG, mParams.keySet().toString());
                    return mParams;
                }
            };

            // Sets a zero initial timeout with Volley's default retry count and backoff
            // multiplier; the same policy is used for the OTP request.
            mRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            if (mQueue == null) {
                mQueue = Volley.newRequestQueue(this);
            }
            mQueue.add(mRequest);
        } else {
            showAlert(this, getString(R.string.no_internet), getString(R.string.internet_toast));
        }

    }

    /**
     * Asks the server to send an OTP for the snapshot mobile, email and country code; the Resend
     * link in the OTP dialog calls it again.
     */
    private void generateOTP() {

        if (detector.isConnectingToInternet()) {
            if (mDialog != null) {
                mDialog.setMessage(getString(R.string.generate_otp));
                mDialog.show();
            }

            StringRequest mRequest = new StringRequest(Request.Method.POST, serverUrl("/admin/customerapi/generateotp"), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    Log.d(TAG, response);

                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }

                    try {
                        JSONObject mObject = new JSONObject(response);
                        int responseStatus = mObject.getInt("response_status");
                        String responseMessage = mObject.getString("response_msg");

                        // A new OTP dialog is opened only when the server reports success.
                        if (responseStatus == 1) {
                            showOtpDialog();
                        } else {
                            showAlert(Register.this, getString(R.string.message), responseMessage);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showAlert(Register.this, getString(R.string.attention), getString(R.string.something_wrong));
                    }


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.d(TAG, error.toString());

                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }

                    showAlert(Register.this, getString(R.string.attention), getString(R.string.something_wrong));
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String, String> mHashMap = new HashMap<>();
                    mHashMap.put("mobile", mobile);
                    mHashMap.put("email", email);
                    mHashMap.put("country_code", cCode);
                    mHashMap.put("language", mHelper.getPref("app_language", ""));
                    // The whole map is logged.
                    Log.d(TAG, mHashMap.toString());
                    return mHashMap;
                }
            };

            mRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            if (mQueue == null) {
                mQueue = Volley.newRequestQueue(this);
            }
            mQueue.add(mRequest);
        } else {
            showAlert(this, getString(R.string.no_internet), getString(R.string.internet_toast));
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including after permission dialogs and after returning from the
        // camera, picker or cropper.
        super.onResume();

        /**For getting Device Token*/
        if (checkPlayServices()) {
            // Start IntentService to register this application.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);

        }
        /*For getting latitude and longitude*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!locationAsked) {
                locationAsked = true;
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_FOR_LOCATION);
            }
        } else {
            GPSTracker gpsTracker = new GPSTracker(this);
            if (gpsTracker.canGetLocation()) {
                latitude = gpsTracker.getLatitude();
                longitude = gpsTracker.getLongitude();
            }
        }
    }

    /**
     * Shows a non-cancelable OTP dialog, so it closes only through its submit, resend or cancel
     * buttons.
     */
    private void showOtpDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.otp_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.show();

        Button submitOtp = dialog.findViewById(R.id.submit_otp);
        Button cancelOtp = dialog.findViewById(R.id.cancel_otp);
        final EditText otpText = dialog.findViewById(R.id.otp_text);
        TextView resendOtp = dialog.findViewById(R.id.resend_otp);
        TextView enterOtpText = dialog.findViewById(R.id.enter_otp_text);

        String dont_receive = getString(R.string.dont_receive);
        String resend = getString(R.string.resend_otp);

        // Same API 24 split for Html.fromHtml as in init.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            resendOtp.setText(Html.fromHtml(dont_receive + resend, Html.FROM_HTML_MODE_LEGACY));
        } else {
            resendOtp.setText(Html.fromHtml(dont_receive + resend));
        }

        otpText.setHint(getString(R.string.enter_otp));

        otpText.setTypeface(normalText(this));
        cancelOtp.setTypeface(normalText(this));
        resendOtp.setTypeface(normalText(this));
        submitOtp.setTypeface(normalText(this));
        enterOtpText.setTypeface(normalText(this));

        // Resend closes this dialog before requesting a new code; a successful response opens a
        // fresh dialog.
        resendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                generateOTP();
            }
        });

        submitOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Storing the code in the otpNumber field is what makes it visible to
                // registerUser's getParams and to the RegisterUser task.
                otpNumber = otpText.getText().toString().trim();
                if (otpNumber.equals("") && otpNumber.isEmpty()) {
                    Toast.makeText(Register.this, getString(R.string.enter_valid_otp), Toast.LENGTH_SHORT).show();
                } else {
                    dialog.dismiss();


                    // The path depends on imagePath: empty goes to the form POST, anything else
                    // goes to the multipart upload of that file.
                    if (imagePath.equals("")) {
                        hideKeyboard(Register.this);
                        registerUser();
                    } else {

                        hideKeyboard(Register.this);
                        // The multipart task does not show the progress dialog itself, so it is
                        // shown here; registerUser shows its own.
                        if (mDialog != null) {
                            mDialog.setMessage(getString(R.string.signing_up));
                            mDialog.show();
                        }
                        new RegisterUser().execute(imagePath);
                    }

                }
            }
        });

        // Cancel only closes the dialog; the form stays filled, and tapping register again
        // requests a new OTP.
        cancelOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }


    /**
     * Multipart sign-up that uploads the cropped image. Passing a File to Unirest's field makes
     * the body multipart, and the request blocks, so it runs in doInBackground off the main
     * thread.
     */
    private class RegisterUser extends AsyncTask<String, String, String> {

        /**
         * Holds the response body text; it stays null when the request throws.
         */
        String response;

        @Override
        protected String doInBackground(String... strings) {

            Log.d(TAG, strings[0] + " -- " + mobile + " -- " + email + " -- " + name + " -- " + latitude + " -- " + longitude + " -- " + mHelper.getPref("app_language", "") + " -- " + mHelper.getPref("device_id", ""));

            try {
                HttpResponse<JsonNode> httpResponse = Unirest.post(serverUrl("/admin/customerapi/signup"))
                        .field("mobile", mobile)
                        .field("otp", otpNumber)
                        .field("email", email)
                        .field("name", name)
                        .field("otp", otpNumber)
                        .field("device_type", "1")
                        .field("password", password)
                        .field("language", mHelper.getPref("app_language", ""))
                        .field("latitude", latitude + "")
                        .field("longitude", longitude + "")
                        .field("profile_pic", new File(strings[0]))
                        .field("device_token", deviceToken)
                        .field("country_code", cCode)
                        .field("device_id", mHelper.getPref("device_id", ""))
                        .asJson();

                // The JSON body is turned back into text so onPostExecute can parse it the same
                // way registerUser does.
                response = httpResponse.getBody().toString();

            } catch (Exception e) {
                e.printStackTrace();
                showAlert(Register.this, getString(R.string.attention), getString(R.string.something_wrong));
            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            Log.d(TAG, "" + s);

            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            try {
                JSONObject mObject = new JSONObject(response);
                int responseStatus = mObject.getInt("response_status");
                String responseMessage = mObject.getString("response_msg");

                // As in registerUser, every value is read before any preference is saved, so a
                // missing key writes nothing.
                if (responseStatus == 1) {
                    String data = mObject.getString("response_data");
                    JSONObject mObjData = new JSONObject(data);
                    String userInfo = mObjData.getString("user_info");
                    JSONObject mUserObj = new JSONObject(userInfo);
                    String customerID = mUserObj.getString("customer_id");
                    String name = mUserObj.getString("name");
                    String email = mUserObj.getString("email");
                    String mobile = mUserObj.getString("mobile");
                    String profilePic = mUserObj.getString("profile_pic");
                    String country_code = mUserObj.getString("country_code");
                    String bookingStatus = mUserObj.getString("booking_status");
                    String vehicle = mObjData.getString("vehilce_type");
                    JSONObject mVehicleObj = new JSONObject(vehicle);
                    String type = mVehicleObj.getString("type");
                    String vehMsg = mVehicleObj.getString("msg");
                    String walletBalance = mUserObj.getString("wallet_balance");
                    String sessionToken = mObjData.getString("sess_tok");
                    String pubNubChannel = mObjData.getString("pub_chn");
                    String serverChannel = mObjData.getString("ser_chn");

                    mHelper.savePref("name", name);
                    mHelper.savePref("email", email);
                    mHelper.savePref("customer_id", customerID);
                    mHelper.savePref("mobile", mobile);
                    mHelper.savePref("profile_pic", profilePic);
                    mHelper.savePref("country_code", country_code);
                    mHelper.savePref("booking_status", bookingStatus);
                    mHelper.savePref("type", type);
                    mHelper.savePref("msg", vehMsg);
                    mHelper.savePref("pubnub_channel", pubNubChannel);
                    mHelper.savePref("server_channel", serverChannel);
                    mHelper.savePref("session_token", sessionToken);
                    mHelper.savePref("wallet_balance", walletBalance);

                    // After the user_login flag is saved, LandingActivity is opened.
                    mHelper.savePref("user_login", true);

                    startActivity(new Intent(Register.this, LandingActivity.class));
                    overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);


                } else {
                    showAlert(Register.this, getString(R.string.message), responseMessage);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Called directly on mDialog after the guarded dismiss above.
                mDialog.dismiss();
                showAlert(Register.this, getString(R.string.attention), getString(R.string.something_wrong));
            } catch (NullPointerException e) {
                e.printStackTrace();
                mDialog.dismiss();
                showAlert(Register.this, getString(R.string.attention), getString(R.string.something_wrong));
            }

        }
    }


    /**
     * Returns true only when Play services is ready. A resolvable problem shows Google's fix-it
     * dialog under request 113, and any other problem closes this screen; both of those cases
     * return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

}
