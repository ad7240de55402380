/*
 * Stand-in for Firebase Crashlytics (not served here): instead of sending crash reports to Firebase,
 * it writes each report to logcat under the tag "FirebaseCrashlytics". Only the members e-cko calls.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    public static final String TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, "log: " + message);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "exception: " + throwable);
    }

    public void setUserId(String id) {
        Log.i(TAG, "user: " + id);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "key: " + key + "=" + value);
    }

    public void setCustomKey(String key, int value) {
        setCustomKey(key, String.valueOf(value));
    }
}
