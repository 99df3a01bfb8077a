// Stand-in for Firebase Crashlytics (Google services not available here): keeps and logs custom keys, the user id and recorded exceptions.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final Map<String, String> customKeys = new HashMap<>();
    /**
     * Exceptions stay in this list and the log, while Crashlytics reports them to its service and
     * offers no getters for them.
     */
    private final List<Throwable> recordedExceptions = new ArrayList<>();
    private String userId;

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
        Log.i(TAG, "key " + key + "=" + value);
    }

    public synchronized void setUserId(String id) {
        userId = id;
        Log.i(TAG, "user id " + id);
    }

    public synchronized void recordException(Throwable throwable) {
        recordedExceptions.add(throwable);
        Log.w(TAG, "non-fatal", throwable);
    }

    public synchronized Map<String, String> getCustomKeys() { return new HashMap<>(customKeys); }

    public synchronized List<Throwable> getRecordedExceptions() { return new ArrayList<>(recordedExceptions); }

    public synchronized String getUserId() { return userId; }
}
