/*
 * Stand-in for an analytics SDK that no registry serves, under the name the app calls. It sends
 * nothing: each call is written to the log, so the app's tracking calls run.
 */
package mobi.anasutil.anay.lite;

import android.util.Log;

public class b_2 {
    private static final String TAG = "Analytics";

    /** The "app really active" ping. */
    public static void a() {
        Log.d(TAG, "active");
    }

    /** One event: category, action, label, value, extra and tracker id. */
    public static void a(String category, String action, String label, String val, String extra, String trackerId) {
        Log.d(TAG, category + " " + action + " " + label + " " + val + " " + extra + " " + trackerId);
    }
}
