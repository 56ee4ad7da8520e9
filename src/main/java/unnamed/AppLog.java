/*
 * Sends all app logging through android.util.Log under the one tag "UCheck". String.valueOf turns
 * a null message into the text null, so a null never reaches Log.
 */
package unnamed;

import android.util.Log;

/**
 * The app's log, at four levels, under one tag.
 */
public class AppLog {

    private static final String TAG = "UCheck";

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
