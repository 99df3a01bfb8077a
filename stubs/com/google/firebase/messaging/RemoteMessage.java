// Stand-in for Firebase Cloud Messaging (Google services not available here): a message read from a Bundle laid out as FCM delivers it.
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private static final String NOTIFICATION = "gcm.notification.";
    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    // Keys "gcm.notification.title", ".body" and ".image" make the notification; other plain string extras are the data.
    public RemoteMessage(Bundle bundle) {
        from = bundle.getString("from");
        boolean hasNotification = false;
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (key.startsWith(NOTIFICATION)) {
                hasNotification = true;
            } else if (value instanceof String && !key.startsWith("gcm.") && !key.startsWith("google.")
                    && !Arrays.asList("from", "collapse_key", "message_type").contains(key)) {
                data.put(key, (String) value);
            }
        }
        notification = hasNotification ? new Notification(bundle) : null;
    }

    public String getFrom() { return from; }

    public Map<String, String> getData() { return data; }

    public Notification getNotification() { return notification; }

    public static class Notification {
        private final Bundle bundle;

        Notification(Bundle bundle) { this.bundle = bundle; }

        public String getTitle() { return bundle.getString(NOTIFICATION + "title"); }

        public String getBody() { return bundle.getString(NOTIFICATION + "body"); }

        public Uri getImageUrl() {
            String image = bundle.getString(NOTIFICATION + "image");
            return image != null ? Uri.parse(image) : null;
        }
    }
}
