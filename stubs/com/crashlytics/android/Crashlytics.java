// Stand-in for the Crashlytics crash-reporting service, which no registry here serves: it
// writes the exception to the log instead of sending it. Only the member that the app calls is here.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private Crashlytics() { }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", throwable);
    }
}
