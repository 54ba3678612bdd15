/*
 * Wraps the app's default SharedPreferences in a lazily created singleton. It saves and reads the
 * chosen stream URI and reads the countdown timer setting, returning a fallback when a key is
 * unset.
 */
package com.nordeto.radionova.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class PreferencesHelper {

    private static final String TAG = PreferencesHelper.class.getSimpleName();

    private static PreferencesHelper mInstance;

    private final SharedPreferences mPrefs;

    private static final String PREF_KEY_STREAM_URI = "pref_stream_uri";
    public static final String PREF_KEY_STREAM_QUALITY = "pref_stream_quality";
    public static final String PREF_KEY_COUNTDOWN_TIMER = "pref_countdown_timer";

    /**
     * Synchronized so that concurrent first calls create only one instance. It keeps the
     * application context, so no Activity context is held by the static field.
     */
    public static synchronized PreferencesHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PreferencesHelper(context.getApplicationContext());
        }

        return mInstance;
    }

    private PreferencesHelper(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the high-quality stream URI until a URI has been saved.
     */
    public String getStreamUri() {
        return mPrefs.getString(PREF_KEY_STREAM_URI, AppKeys.RADIONOVA_HIGH_URI);
    }

    public boolean saveStreamUri(String streamUri) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREF_KEY_STREAM_URI, streamUri);
        // commit() writes synchronously and reports whether the write succeeded, which this method
        // passes back to the caller.
        return editor.commit();
    }

    public String getCountdownTimer() {
        // The value is stored as a string, so callers must parse it themselves.
        return mPrefs.getString(PREF_KEY_COUNTDOWN_TIMER, "900000");
    }
}
