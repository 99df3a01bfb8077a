// Stand-in for Firebase Cloud Messaging (Google services not available here): issues this device's token once and keeps topics, both in SharedPreferences.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class FirebaseMessaging {
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    private static final String TAG = "FirebaseMessaging";
    private static FirebaseMessaging instance;
    private final Context context;
    private final SharedPreferences prefs;

    private FirebaseMessaging(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    // Firebase gets the application from its own start-up; here the process's current application is asked for.
    public static synchronized FirebaseMessaging getInstance() {
        Context app = ActivityThread.currentApplication();
        if (instance == null || instance.context != app) instance = new FirebaseMessaging(app);
        return instance;
    }

    // A newly issued token is handed to the app's messaging service (declared for com.google.firebase.MESSAGING_EVENT).
    public synchronized Task<String> getToken() {
        // Unlike Firebase, whose token comes from the FCM servers, this stub makes the token a
        // random UUID on the device and keeps it in SharedPreferences.
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
            Log.i(TAG, "issued token " + token);
            Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
            if (!services.isEmpty()) {
                context.startService(intent.setAction(ACTION_NEW_TOKEN).setClassName(context, services.get(0).serviceInfo.name).putExtra("token", token));
            }
        }
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) { return setTopic(topic, true); }

    public Task<Void> unsubscribeFromTopic(String topic) { return setTopic(topic, false); }

    /**
     * Topics are only recorded on the device, and the task completes at once. Unlike Firebase,
     * nothing is sent to a server and the topic name is not checked.
     */
    private synchronized Task<Void> setTopic(String topic, boolean subscribed) {
        Set<String> topics = new HashSet<>(prefs.getStringSet("topics", Collections.emptySet()));
        if (subscribed) topics.add(topic); else topics.remove(topic);
        prefs.edit().putStringSet("topics", topics).apply();
        Log.i(TAG, "topics " + topics);
        return Tasks.forResult(null);
    }
}
