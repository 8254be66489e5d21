/*
 * Checks the alarm path from the plotter to the phone. A raised alarm opens AlertActivity in a new
 * task, and the started AlertNotifyService posts the matching notification. Confirming by button
 * or by back sends one acknowledgement to the plotter and stops the siren, the vibration and the
 * notification. Setup registers the siren's media info and connects before each test. alertScreen
 * and notifyAlert take the started activity and service intents from the shadow application in
 * start order. The last test checks that the notification's content intent reopens the alarm after
 * a restart.
 */
package com.telroto.pegasus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** An alarm raised by the plotter. */
@RunWith(PegasusTestRunner.class)
public class AlertTest extends PlotterBase {

    /**
     * Runs before each test. The siren resource must be registered with ShadowMediaPlayer before
     * any player asks for it, or Robolectric cannot prepare it; MediaInfo gives a 1000 ms duration
     * and no preparation delay. After that the track screen opens and the link comes up.
     */
    @Before
    public void connectWithSiren() {
        // the host's part: MediaPlayer plays the siren only once its data source is known
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.siren),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        open(TrkActivity.class);
        connect();
    }

    @Test
    public void theAlarmShowsUntilConfirmedAndThePlotterHearsTheConfirmation() {
        // The alarm number raised at the plotter indexes this array, so alarm 3 is expected to
        // show warning_msg[3] both on the screen and in the notification text.
        String[] warnings = app.getResources().getStringArray(R.array.warning_msg);

        plotter.raiseAlarm(3);
        AlertActivity alert = alertScreen().get();
        assertEquals(warnings[3], text(alert, R.id.btn_msg));
        // The notification exists only once the service is built from its started intent, so the
        // count of one depends on this call coming first.
        notifyAlert();
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(warnings[3], shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        click(alert, R.id.btn_confirm); // before the vibration's delay has passed
        waitFor(() -> plotter.acks() == 1);
        assertTrue(alert.isFinishing());
        // Idling 600 ms passes the point where the vibration would start, as the back-button test
        // shows, so this proves confirming early cancelled it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // -1 is read as no alarm pending at the plotter after the acknowledgement.
        assertEquals(-1, plotter.alarm());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());

        // cleared at the plotter: the screen closes by itself
        plotter.raiseAlarm(0);
        // A second alarm opens a fresh screen, and clearing it at the plotter must finish that
        // screen without any click.
        AlertActivity second = alertScreen().get();
        plotter.clearAlarm();
        waitFor(second::isFinishing);
    }

    @Test
    public void backConfirmsAsTheButtonDoes() throws Exception {
        plotter.raiseAlarm(7);
        ActivityController<AlertActivity> screen = alertScreen();
        AlertActivity alert = screen.get();
        notifyAlert();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the vibration starts after the siren
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The player is read from the private field mediaPlayer by reflection, so renaming that
        // field breaks this test.
        Field field = AlertActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer siren = (MediaPlayer) field.get(alert);
        assertTrue(siren.isLooping());

        alert.onBackPressed();
        waitFor(() -> plotter.acks() == 1);
        assertTrue(alert.isFinishing());
        assertFalse(siren.isLooping());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());

        // once gone, it holds no receiver, binding or player
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // bound is counted before destroying, so exactly one connection must go whatever else is
        // bound, and no receiver for Action_Alert_Close may remain.
        screen.pause().stop().destroy();
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(AlertActivity.Action_Alert_Close)).size());
        assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());
        // 1100 ms is longer than the 1000 ms siren registered in setup, so a player that has
        // stopped looping finishes its pass and is expected to reach END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the siren's last pass
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(siren).getState());
    }

    @Test
    public void theNotificationReopensTheAlarmAlsoAfterARestart() {
        plotter.raiseAlarm(3);
        alertScreen();
        // A null intent with START_FLAG_RETRY is how Android restarts a killed service; the
        // notification must still be single and carry the alarm's message.
        notifyAlert().onStartCommand(null, Service.START_FLAG_RETRY, 2); // restarted after it was killed
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertTrue(shadowOf(shown.get(0).contentIntent).isActivityIntent());
        // The saved intent is started as an activity to prove it reopens the alarm with message 3.
        AlertActivity again = start(AlertActivity.class, open);
        assertEquals(app.getResources().getStringArray(R.array.warning_msg)[3], text(again, R.id.btn_msg));
    }

    /** The alert screen's notification, as the host starts AlertNotifyService for it. */
    private AlertNotifyService notifyAlert() {
        // The started-service list also holds the screens' bindings and BTCommService, so the loop
        // skips ahead to the first AlertNotifyService intent; with none left, notice is null and
        // the call fails.
        Intent notice; // the screens' bindings and BTCommService are listed too
        do notice = shadowOf(app).getNextStartedService();
        while (!notice.getComponent().getClassName().equals(AlertNotifyService.class.getName()));
        // startCommand(0, 1) is a normal first start, flags 0 and start id 1, unlike the retry
        // start above.
        return Robolectric.buildService(AlertNotifyService.class, notice).create().startCommand(0, 1).get();
    }

    private ActivityController<AlertActivity> alertScreen() {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda both poll for the next started activity and keep
        // the intent it found.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The alarm screen is expected to be started in a new task.
        assertTrue((started[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActivityController<AlertActivity> screen = Robolectric.buildActivity(AlertActivity.class, started[0]).setup();
        // Idling after setup lets work the screen posted while starting run before the caller
        // reads it.
        idle();
        return screen;
    }
}
