// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (messages come
// from Google's push server through Play services). Here a message is delivered as an intent to
// the service (startService / onStartCommand), its String extras being:
//   "from"                                   the sender (RemoteMessage.getFrom()),
//   "notification.title", "notification.body" the notice (getNotification(); null when neither),
//   any other key                            a data entry (getData()).
// The service turns it into a RemoteMessage and calls onMessageReceived on the main thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
