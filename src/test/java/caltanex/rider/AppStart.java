/*
 * Drives the app's real activities in Robolectric through a stack of screens, with the newest on
 * top. Each command acts on the top activity or a dialog over it. settle then runs the main looper
 * until the app is quiet, and follow moves started activities, services and results into place.
 * Views are found by id name, text or hint across the dialog windows and the top activity, and
 * screen prints those windows in the same order.
 */
package caltanex.rider;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the phone would, under Robolectric: the manifest's launcher activity, then the
 * app's activities and services as they are started, with results handed back to their callers.
 * run() takes a user's commands on standard input and prints the screen after each; the tests
 * drive the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * The top activity receives input. follow pushes the app's new activities and drops finishing
     * ones, and an empty stack means the app has closed.
     */
    private final Deque<Activity> screens = new ArrayDeque<>();
    /** The newest start of an activity outside the app. */
    ShadowActivity.IntentForResult outside;
    /**
     * Text of the last toast printed, so that screen shows each toast only once.
     */
    private CharSequence toast;

    @Test
    public void run() throws Exception {
        launch();
        System.out.print(screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Stops when the app closes, input ends, or the user types quit.
        for (String line; !screens.isEmpty() && (line = in.readLine()) != null && !line.equals("quit"); ) {
            // Splits off only the command word, so "type user_name=a b" keeps the space in the
            // text, and "=" then splits name from text once.
            String[] words = line.trim().split(" ", 2);
            try {
                switch (words[0]) {
                    case "type": type(words[1].split("=", 2)[0], words[1].split("=", 2)[1]); break;
                    case "click": click(words[1]); break;
                    case "item": item(Integer.parseInt(words[1])); break;
                    case "pick": pick(new File(words[1])); break;
                    case "back": back(); break;
                    default: System.out.println("commands: type NAME=TEXT, click NAME, item N, pick FILE, back, quit");
                }
            } catch (Exception | AssertionError e) {
                System.out.println("! " + e);
            }
            System.out.print(screen());
        }
    }

    /** Starts the launcher activity on a phone with its storage mounted, the app's permissions granted. */
    public Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Grants exactly the permissions the manifest requests.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through its lifecycle until it is visible, so settle starts
        // from a drawn launcher screen.
        screens.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get());
        settle();
        return top();
    }

    public Activity top() {
        return screens.peek();
    }

    public void type(String name, String text) {
        ((TextView) view(name)).setText(text);
    }

    public void click(String name) {
        view(name).performClick();
        settle();
    }

    public void item(int position) {
        ((AdapterView<?>) find(top().getWindow().getDecorView(), view -> view instanceof AdapterView)).performItemClick(null, position, position);
        settle();
    }

    public void back() {
        // Back usually finishes the activity, and settle's call to follow then drops it from the
        // stack.
        top().onBackPressed();
        settle();
    }

    /** Answers the gallery or the camera that the app asked for with a picture file. */
    public void pick(File picture) throws Exception {
        Intent data = new Intent().setData(Uri.fromFile(picture));
        // Needs an earlier start outside the app held in outside. For a capture, the picture's
        // bytes are also written to the app's EXTRA_OUTPUT uri, where a camera result leaves its
        // image.
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(outside.intent.getAction())) {
            try (OutputStream out = top().getContentResolver().openOutputStream(outside.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                out.write(Files.readAllBytes(picture.toPath()));
            }
        }
        // The result reaches the top activity as the answer to the intent it started.
        shadowOf(top()).receiveResult(outside.intent, Activity.RESULT_OK, data);
        settle();
    }

    /** Lets the app work until its main thread has been idle for a while with no progress showing. */
    public void settle() {
        // quiet marks the last moment the app was busy; the loop ends after 600 ms with no work
        // and no progress dialog, or after 20 s in all.
        long quiet = System.currentTimeMillis(), end = quiet + 20000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quiet < 600) {
            // A showing ProgressDialog counts as busy, so settle waits out requests that run off
            // the main looper and only post their answers back.
            if (!shadowOf(Looper.getMainLooper()).isIdle() || dialogs().stream().anyMatch(d -> d instanceof ProgressDialog)) {
                quiet = System.currentTimeMillis();
            }
            // idle runs every task due now, and the 20 ms sleep gives background threads time to
            // post their results.
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts what the app started: its own activities and services; an outside one waits in outside. */
    private void follow() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains every start the top activity recorded. An intent with no component, or one from
        // another package, goes into outside instead, so only the newest one is kept.
        for (ShadowActivity.IntentForResult started; !screens.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
            if (started.intent.getComponent() == null || !started.intent.getComponent().getPackageName().equals(app.getPackageName())) {
                outside = started;
                continue;
            }
            Activity next = Robolectric.buildActivity(classOf(started.intent).asSubclass(Activity.class), started.intent).setup().get();
            // An activity started for a result that finished during setup hands its result code
            // and data straight back to its caller and is never pushed.
            if (started.requestCode >= 0 && next.isFinishing()) {
                shadowOf(top()).receiveResult(started.intent, shadowOf(next).getResultCode(), shadowOf(next).getResultIntent());
            } else {
                screens.push(next);
            }
        }
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            // Each started service runs right here, created and then given its intent, before
            // follow returns.
            Robolectric.buildIntentService(classOf(service).asSubclass(IntentService.class), service).create().handleIntent();
        }
        // Removes every finishing activity, not only the top one, so finishing a screen reveals
        // the one beneath it.
        screens.removeIf(Activity::isFinishing);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.add(dialog);
            }
        }
        // Shown dialogs come oldest first, and reversing the list puts the newest, the one
        // covering the rest, first.
        Collections.reverse(showing);
        return showing;
    }

    /** The windows on screen, the newest dialog first. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        for (Dialog dialog : dialogs()) {
            windows.add(dialog.getWindow().getDecorView());
        }
        if (!screens.isEmpty()) {
            windows.add(top().getWindow().getDecorView());
        }
        return windows;
    }

    /** The visible view whose id name, text or hint is name. */
    public View view(String name) {
        // Dialogs are searched before the activity, so a name present in both matches the dialog's
        // view.
        for (View window : windows()) {
            View found = find(window, view -> name.equals(idName(view)) || view instanceof TextView
                    && (name.equals(((TextView) view).getText().toString()) || name.equals(String.valueOf(((TextView) view).getHint()))));
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no view " + name + " on screen");
    }

    /** The first visible view, depth first, that matches. */
    public static View find(View view, Predicate<View> match) {
        // An invisible or gone view hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String idName(View view) {
        try {
            // Views with no id, or with an id that has no resource entry, give null.
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** What the screen shows: texts, hints, checks and pictures of the visible views, and a new toast. */
    public String screen() {
        if (screens.isEmpty()) {
            return "(the app has closed)\n";
        }
        StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
        for (View window : windows()) {
            print(window, out);
        }
        // Printed only when the latest toast's text differs from the last one printed, so a toast
        // isn't repeated after each later command.
        if (ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast() != toast) {
            toast = ShadowToast.getTextOfLatestToast();
            out.append("toast: ").append(toast).append('\n');
        }
        return out.toString();
    }

    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view) == null ? "" : "[" + idName(view) + "] ";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // CheckBoxes show (x) or ( ) before their text, and password fields print one * per
            // character in place of the text.
            out.append(id).append(view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "(x) " : "( ) ") : "")
                    .append(text.getTransformationMethod() instanceof PasswordTransformationMethod ? "*".repeat(text.length()) : text.getText())
                    .append(text.getHint() == null ? "" : " (" + text.getHint() + ")").append('\n');
        } else if (view instanceof ImageView && !id.isEmpty()) {
            out.append(id).append("(picture)\n");
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            // Rows come from the adapter rather than from the child views, so every row is printed
            // with its index, including rows not laid out; that index is what item takes.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                out.append("- ").append(i).append('\n');
                print(adapter.getView(i, null, (ViewGroup) view), out);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
