/*
 * Shows a full-screen warning, plays a looping siren and a repeating vibration according to the
 * saved sound and vibration settings, and waits for the user to confirm. On create it binds to the
 * Bluetooth communication service, listens for a close broadcast and picks the warning text. It
 * then posts a task that starts the notification service with that text and starts the alert.
 * Confirming, pressing Back or receiving the close broadcast each stop the looping and the
 * vibration, ask the notification service to drop its notification, and finish the screen.
 * Confirming also sends an acknowledgement when the service is connected, and onDestroy undoes the
 * receiver and the binding and releases the player.
 */
package com.telroto.pegasus;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telroto.pegasus.preferance.PrefManager;
import com.telroto.pegasus.service.BTCommService;

public class AlertActivity extends AppCompatActivity {

    private final static String TAG = "AlertActivity";
    private Context context;
    private TextView btn_msg, btn_confirm;
    private MainActivity.MsgHandler mMsgHandler;
    private BTCommService mBTCommService;
    private Intent intent, serviceIntent;
    private boolean isBind;
    private String warningMsg;
    private int msgIndex;
    private String[] warning;
    /**
     * Broadcast action that closes this screen from elsewhere; the receiver below matches on it.
     */
    public static final String Action_Alert_Close = "Action_Alert_Close";
    private MediaPlayer mediaPlayer;
    private PrefManager pref;
    private boolean isSound, isVibe;
    private AudioManager mAudioManager;
    private Vibrator viber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_alert);

        context = this;

        isSound = false;
        isVibe = false;

        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        viber = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        pref = PrefManager.getInstance(context);
        intent = getIntent();

        // isBind is false on a new instance and is set only in the connection callback, so every
        // creation binds; BIND_AUTO_CREATE creates the service if it is not running.
        if(!isBind) {
            serviceIntent = new Intent(context, BTCommService.class);
            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter mIntentFilter;
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(AlertActivity.Action_Alert_Close);
        registerReceiver(mReceiver, mIntentFilter);

        // For example, an extra of 2 shows warning[2].
        msgIndex = intent.getIntExtra("msg", -1);
        warning = context.getResources().getStringArray(R.array.warning_msg);
        // The "msg" extra is an index into the warning_msg array; reopened from the notification it
        // holds the warning's text itself (getIntExtra then gives -1).
        warningMsg = msgIndex < 0 ? intent.getStringExtra("msg") : warning[msgIndex];

        btn_msg = findViewById(R.id.btn_msg);
        btn_msg.setText(warningMsg);

        btn_confirm = findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AlertNotifyService's receiver handles this broadcast by cancelling the app's
                // notifications.
                intent = new Intent(AlertNotifyService.Action_Notification_Remove);
                sendBroadcast(intent);

                if(mBTCommService != null)
                    mBTCommService.BT_Receive_Alert_Confirm_ACK();

                // Turning looping off lets the current siren pass finish instead of cutting it;
                // onDestroy then releases the player when that pass completes.
                mediaPlayer.setLooping(false);
                viber.cancel();
                finish();
            }
        });

        // A delay of 0 still defers the task until onCreate has returned and the layout is set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent toService = new Intent(context, AlertNotifyService.class);
                String notice = getResources().getText(R.string.alert_Notice).toString();
                toService.putExtra("msg", warningMsg);
                toService.putExtra("notice", notice);
                toService.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(toService);

                //alert sound play
                SoundPlay();

            }
        }, 0);


    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        unbindService(mConnection);
        if (mediaPlayer != null) {
            // the siren's current pass ends on its own, then the player is released
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            // A player that is not playing never reaches completion, so it is released at once.
            if (!mediaPlayer.isPlaying()) mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Leaving with Back does what the confirm button does.
        btn_confirm.performClick();
    }

    /**
     * Creates a new player on each call, and the settings are read at the moment of playing, so a
     * change made before the alert takes effect.
     */
    public void SoundPlay(){
        // siren
        mediaPlayer = MediaPlayer.create(this, R.raw.siren);

        isSound = pref.getSound();
        isVibe = pref.getVibe();

        if(isVibe ) {
            // The vibration starts 500 ms after the siren.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                        // confirmed within the delay: the vibration was already cancelled
                        if (isFinishing()) return;
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // vibrate sequence
                            long[] sequenceSiren = {0, 500, 200, 200, 500, 200, 200};
                            // The pattern alternates off and on times in ms: 0 off, 500 on, 200
                            // off, 200 on, 500 off, 200 on, 200 off; repeat index 0 loops the
                            // whole pattern until cancel().
                            viber.vibrate(sequenceSiren, 0);
                        } else {
                            // vibrate sequence
                            long[] sequenceSiren = {0, 500, 200, 200, 500, 200, 200};
                            viber.vibrate(sequenceSiren,0);
                        }
                }
            }, 500);
        }

        if(isSound){
            mediaPlayer.start();
            // Looping keeps the siren going until confirm, the close broadcast or onDestroy turns
            // it off.
            mediaPlayer.setLooping(true);
        }
    }


    /**
     * On connection it keeps the service, gives it this screen's handler and starts it again when
     * its state is LISTEN or NONE.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            BTCommService.MyBinder b = (BTCommService.MyBinder) service;
            mBTCommService = b.getService();
            mBTCommService.setmHandler(mMsgHandler);
            if (mBTCommService.getState()==BTCommService.STATE_LISTEN||mBTCommService.getState()==BTCommService.STATE_NONE)
                mBTCommService.start();
            isBind = true;
            Log.e("LOG", "onServiceConnected()");
        }

        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the confirm button skip the acknowledgement.
            mBTCommService = null;
            Log.e("LOG", "onServiceDisconnected()");
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlike confirming, this path also stops AlertNotifyService itself and sends no
            // acknowledgement.
            if (intent.getAction().equals(Action_Alert_Close)) {
                mediaPlayer.setLooping(false);
                viber.cancel();
                Intent mIntent = new Intent(AlertNotifyService.Action_Notification_Remove);
                sendBroadcast(mIntent);
                Intent service = new Intent(context, AlertNotifyService.class);
                stopService(service);
                finish();
            }
        }
    };

    protected static class MsgHandler extends android.os.Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){

            }
        }
    }
}
