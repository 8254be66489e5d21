/*
 * Posts the high-priority alert notification that reopens the alert screen, and removes it on
 * request. Each start command creates the channel on API 26 and later, posts notification id 1
 * from the intent's "msg" and "notice" extras, and registers a receiver for the remove action.
 * That receiver cancels all of the app's notifications and leaves foreground state. START_STICKY
 * lets the system restart the service after it is killed, which brings a null intent. Binding is
 * not supported, so the service is only ever started.
 */
package com.telroto.pegasus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class AlertNotifyService extends Service {
    /**
     * The field is assigned here and read only in createNotification, after the service is
     * attached.
     */
    public AlertNotifyService() {
        context = this;
    }

    private Context context;
    private final String DEFAULT = "DEFAULT";
    private NotificationManager nManager;
    public static final String Action_Notification_Remove = "Action_Notification_Remove";
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Action_Notification_Remove)) {
                // remove the alert notification
                destroyNotification();
                // The service keeps running after this; the alert screen's close receiver is what
                // stops it.
                stopForeground(true);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        nManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        // Runs on every start command, reposting notification id 1 with the new extras. A restart
        // after the service was killed brings no intent, and the posted notification stays.
        if (intent != null) createNotification(intent);

        IntentFilter mIntentFilter;
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Action_Notification_Remove);
        registerReceiver(mReceiver, mIntentFilter);
        // A sticky restart delivers a null intent, which the check above skips.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    /**
     * The id "1" must match the channel id given to the builder on API 26 and later; creating a
     * channel that already exists does not change its importance.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.default_notification_channel_name);
            String id = "1";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // create the channel
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * Needs an intent with extras: getExtras() is dereferenced for both strings.
     */
    private void createNotification(Intent intent){
        nManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        String msg = intent.getExtras().getString("msg");
        String notice = intent.getExtras().getString("notice");
        // FLAG_UPDATE_CURRENT replaces the extras on an existing matching PendingIntent, so the
        // notification opens with the latest message.
        // It opens the alert screen with this intent's extras and flags; on top already, the screen
        // is not started again.
        Intent alert = new Intent(intent).setClass(this, AlertActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with the same target makes each call reuse one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, alert, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The full-screen intent lets the alert screen open directly, for example over the
            // lock screen, rather than only as a tap target.
            builder =  new NotificationCompat.Builder(this, "1")
                    .setFullScreenIntent(pendingIntent, true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentTitle(notice)
                    .setContentText(msg)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.loud)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        }else{
            // Below API 26 the channel id is ignored, and no full-screen intent is set on this
            // path.
            builder =  new NotificationCompat.Builder(this, "location_notification_channel")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentTitle(notice)
                    .setContentText(msg)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.loud)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        }
        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 1 means a new alert replaces the previous notification instead of stacking
        // beside it.
        manager.notify( 1, notification );
    }

    public void destroyNotification(){
        // cancelAll removes every notification this app has posted, not only id 1.
        nManager.cancelAll();
    }

}
