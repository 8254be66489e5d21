// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage: a delivered push message,
// read from the delivery intent's extras as FirebaseMessagingService describes.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Other "notification." keys and non-String extras are dropped, so they reach neither getData nor
 * getNotification.
 */
public class RemoteMessage {
    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    RemoteMessage(Bundle extras) {
        from = extras.getString("from");
        String title = extras.getString("notification.title"), body = extras.getString("notification.body");
        notification = title == null && body == null ? null : new Notification(title, body);
        for (String key : extras.keySet()) {
            if (!key.equals("from") && !key.startsWith("notification.") && extras.get(key) instanceof String)
                data.put(key, extras.getString(key));
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title, body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
