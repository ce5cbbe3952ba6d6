/*
 * Reads and writes values in the app's private SharedPreferences file festmap_app, looked up again
 * from MainApp's context on every call. When there is no context, writes return false and reads
 * return their default, zero for ints.
 */
package md.fest.maps.util;

import android.content.Context;
import android.content.SharedPreferences;

import md.fest.maps.MainApp;

public final class PreferenceUtils {
    public static boolean putInt(final String key, final int value) {
        final SharedPreferences preferences = getPreferences();
        if(preferences == null) {
            return false;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        // apply saves in the background, so true means the value is queued, not yet on disk.
        editor.apply();
        return true;
    }

    /**
     * Missing keys read as 0.
     */
    public static int getInt(final String key) {
        final SharedPreferences preferences = getPreferences();
        return preferences != null ? preferences.getInt(key, 0) : 0;
    }

    public static boolean putString(final String key, final String value) {
        final SharedPreferences.Editor editor = getEditor();
        if(editor == null) {
            return false;
        }
        editor.putString(key, value);
        editor.apply();
        return true;
    }


    public static String getString(final String key, final String defaultValue) {
        final SharedPreferences preferences = getPreferences();
        return preferences != null ? preferences.getString(key, defaultValue) : defaultValue;
    }

    public static SharedPreferences.Editor getEditor() {
        final SharedPreferences preferences = getPreferences();
        return preferences != null ? preferences.edit() : null;
    }

    public static SharedPreferences getPreferences() {
        final Context context = MainApp.getContext();
        // Null when the application context is not yet available.
        return context == null ? null : context.getSharedPreferences("festmap_app", Context.MODE_PRIVATE);
    }
}
