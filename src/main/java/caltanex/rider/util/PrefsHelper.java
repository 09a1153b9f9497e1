/*
 * Reads and writes the app's private caltanex_rider preferences; every instance opens the same
 * file, so a value saved through one is seen by all.
 */
package caltanex.rider.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings and session. getPref gives back the type of its default value.
 */
public class PrefsHelper {
    private SharedPreferences mPrefs;

    public PrefsHelper(Context context) {
        mPrefs = context.getSharedPreferences("caltanex_rider", Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public <T> T getPref(String key, T defaultValue) {
        // getAll lets one method serve every type, but the cast is unchecked, so the default's
        // type must match the saved value's type or the caller's assignment throws
        // ClassCastException.
        Object value = mPrefs.getAll().get(key);
        return value == null ? defaultValue : (T) value;
    }

    public void savePref(String key, Object value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        // Only Boolean keeps its own type, and any other value is cast to String; apply writes in
        // the background.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.apply();
    }
}
