package com.telroto.pegasus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/** Job 13: an alarm raised by the plotter. */
@RunWith(PegasusTestRunner.class)
public class AlertTest extends PlotterBase {

    @Test
    public void theAlarmShowsUntilConfirmedAndThePlotterHearsTheConfirmation() {
        // the host's part: MediaPlayer plays the siren only once its data source is known
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.siren),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        open(TrkActivity.class);
        connect();
        String[] warnings = app.getResources().getStringArray(R.array.warning_msg);

        plotter.raiseAlarm(3);
        AlertActivity alert = alertScreen();
        assertEquals(warnings[3], text(alert, R.id.btn_msg));
        Intent notice; // the screens' bindings are listed too
        do notice = shadowOf(app).getNextStartedService();
        while (!notice.getComponent().getClassName().equals(AlertNotifyService.class.getName()));
        Robolectric.buildService(AlertNotifyService.class, notice).create().startCommand(0, 1);
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(warnings[3], shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        click(alert, R.id.btn_confirm);
        waitFor(() -> plotter.acks() == 1);
        assertTrue(alert.isFinishing());
        assertEquals(-1, plotter.alarm());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());

        // cleared at the plotter: the screen closes by itself
        plotter.raiseAlarm(0);
        AlertActivity second = alertScreen();
        plotter.clearAlarm();
        waitFor(second::isFinishing);
    }

    private AlertActivity alertScreen() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertTrue((started[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return start(AlertActivity.class, started[0]);
    }
}
