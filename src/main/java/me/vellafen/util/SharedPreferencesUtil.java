/*
 * Saves the link from a pending dynamic link into private app preferences once and reads it back
 * later. Writing happens only while the key is absent, so the first call wins, and a missing
 * payload or link is saved as an empty string that still marks the key as taken. Reading returns
 * that empty string when nothing was saved, and null only for a null context.
 */
package me.vellafen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class SharedPreferencesUtil {
    public static final String SHARED_PREFERENCES_NAME = "NativeSharedPreferences";
    public static final String FIREBASE_DYNAMIC_LINK_KEY = "FirebaseDynamicLink";

    public static void insertDynamicLinkData(Context context, PendingDynamicLinkData pendingDynamicLinkData) {
        if (context == null)
            return;

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The contains check makes the value write-once: after any write, even an empty one, later
        // calls change nothing.
        if (sharedPreferences != null && !sharedPreferences.contains(FIREBASE_DYNAMIC_LINK_KEY)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (pendingDynamicLinkData != null) {
                Uri deepLink = pendingDynamicLinkData.getLink();
                if (deepLink != null) {
                    editor.putString(FIREBASE_DYNAMIC_LINK_KEY, deepLink.toString());
                } else {
                    editor.putString(FIREBASE_DYNAMIC_LINK_KEY, "");
                }
            } else {
                editor.putString(FIREBASE_DYNAMIC_LINK_KEY, "");
            }

            // apply updates the in-memory preferences at once and writes to disk asynchronously.
            editor.apply();
        }
    }

    public static String getDynamicLinkData(Context context) {
        if (context == null)
            return null;

        String dynamicLinkData = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Falls back to an empty string, so "never saved" and "saved without a link" read the
            // same.
            dynamicLinkData = sharedPreferences.getString(FIREBASE_DYNAMIC_LINK_KEY, "");
        }
        return dynamicLinkData;
    }
}
