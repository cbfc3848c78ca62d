// Stand-in for the Crashlytics crash-report SDK, which no registry here serves: it logs the
// exception instead of sending it.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
