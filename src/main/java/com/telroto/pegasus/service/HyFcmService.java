/*
 * Receives Firebase Cloud Messaging callbacks and turns incoming notification messages into a
 * system notification. onMessageReceived logs the sender and any data payload, and only messages
 * that carry a notification part reach sendNotification. There, the tap action is chosen from the
 * data payload: a "url" entry opens that link with ACTION_VIEW, and otherwise LoadingActivity is
 * brought up. onNewToken hands each refreshed registration token to sendRegistrationToServer.
 */
package com.telroto.pegasus.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telroto.pegasus.LoadingActivity;
import com.telroto.pegasus.R;

/**
 * Firebase 통신 Service
 * */
public class HyFcmService extends FirebaseMessagingService {

    private static final String TAG = "MyFcmService";

    /**
     * 토큰이 업데이트되면 자동 호출
     *
     * @param token refreshed token.
     * 새 토큰 : 1) 새로운 앱 설치 2) 기존 설치된 제거 3) 재설치 4) 데이터 초기화
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "MyFmc Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    /**
     * Fcm Message를 받았을 때 호출
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "MyFmc From: " + remoteMessage.getFrom());

        // 수신한 메시지가 메시지(data)를 담고 있는지 확인
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());
        }


        // 수신한 메시지가 알림(notification)을 담고 있는지 확인
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "MyFmc Message Notification Body: " + remoteMessage.getNotification().getBody());

            /**
             * 알림을 사용자 monitor에 보여준다.
             */
            sendNotification(remoteMessage);
        }
    }

    private void scheduleJob() {

    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    //FCM token 서버로 전송
    private void sendRegistrationToServer(String token) {

    }


    // 알림 핸들링 (notification)
    private void sendNotification(RemoteMessage remoteMessage) {
        PendingIntent pendingIntent;
        // Without a "url" key, a tap reopens LoadingActivity; SINGLE_TOP with CLEAR_TOP reuses an
        // existing instance and removes the activities above it instead of stacking a new copy.
        if(!remoteMessage.getData().containsKey("url")) {
            Intent intent = new Intent(this, LoadingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);
        } else {
            String url = remoteMessage.getData().get("url");
            // The url string is parsed exactly as received, so the scheme it carries decides which
            // app handles the ACTION_VIEW intent.
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                    PendingIntent.FLAG_ONE_SHOT);
            Log.e(TAG, "MyFmc RcvMsg : " + remoteMessage.getNotification().getTitle() + ", link url : " + url);
        }

        // Reading the channel id from one string resource keeps the builder and the registered
        // channel in agreement.
        String channelId = getString(R.string.default_notification_channel_id);
        String title = remoteMessage.getNotification().getTitle();
        String message = remoteMessage.getNotification().getBody();

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // setAutoCancel removes the notification once it is tapped; the builder's sound applies
        // only below Android O, where the channel settings do not govern it.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every message; creating a channel whose id already exists does not
            // reset settings the user has changed.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // A fixed notification id means each new message replaces the one still shown rather than
        // adding another.
        notificationManager.notify(4712 /* ID of notification */, notificationBuilder.build());
    }
}
