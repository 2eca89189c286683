// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (crash reporting service): there
// is no service to report to, so logged exceptions go to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /** Writes the throwable to the log at error level. */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
