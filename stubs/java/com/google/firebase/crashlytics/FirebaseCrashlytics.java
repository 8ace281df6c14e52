/*
 * Every call, even the collection switch, is ignored.
 */
package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics (a crash-reporting service, not rebuilt here): keeps the calls
 * the app makes and sends nothing anywhere.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
    }

    public void recordException(Throwable throwable) {
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }
}
