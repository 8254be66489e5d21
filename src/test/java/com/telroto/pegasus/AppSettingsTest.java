/*
 * Checks that the sound and vibration switches in SettingsActivity are saved and later obeyed by
 * AlertActivity. Every MediaPlayer created is collected in order, so sirens.get(0) belongs to the
 * first alarm and sirens.get(1) to the second.
 */
package com.telroto.pegasus;

import static com.telroto.pegasus.HomeTest.nav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The alarm's sound and vibration follow the choices saved in the app settings. */
@RunWith(PegasusTestRunner.class)
public class AppSettingsTest extends PlotterBase {

    @Test
    public void theAlarmFollowsTheSavedChoices() {
        // the host's part: Robolectric plays the siren only once it knows the resource
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName()
                + "/" + R.raw.siren), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> sirens = new ArrayList<>();
        // The create listener adds each new player as it is made, giving creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sirens.add(player));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        MainActivity main = open(MainActivity.class);
        nav(main, R.id.nav_settings);
        SettingsActivity settings = next(SettingsActivity.class);
        // Both switches start on, and one click turns sound off before the screen is finished.
        assertTrue(sound(settings).isChecked() && vibe(settings).isChecked());
        sound(settings).performClick();
        settings.finish();

        // reopened, the screen shows what was saved; the alarm vibrates without the siren
        nav(main, R.id.nav_settings);
        settings = next(SettingsActivity.class);
        // The reopened screen reads the saved state: sound off, vibration still on.
        assertFalse(sound(settings).isChecked());
        assertTrue(vibe(settings).isChecked());
        // With sound off, the first alarm's player is created but must not play, while the
        // vibrator runs.
        alarm();
        assertFalse(sirens.get(0).isPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());

        // Cancelling here keeps the first alarm's vibration from showing up in the second check.
        vibrator.cancel();
        sound(settings).performClick();
        vibe(settings).performClick();
        // Now sound is on and vibration off: the second player plays looping and the vibrator
        // stays off.
        alarm();
        assertTrue(sirens.get(1).isPlaying() && sirens.get(1).isLooping());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    private void alarm() {
        // The alarm screen is started directly with msg 0; a full second of idling lets both the
        // siren and the delayed vibration start.
        start(AlertActivity.class, new Intent(app, AlertActivity.class).putExtra("msg", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static SwitchCompat sound(SettingsActivity settings) {
        return settings.findViewById(R.id.switchSound);
    }

    private static SwitchCompat vibe(SettingsActivity settings) {
        return settings.findViewById(R.id.switchVibe);
    }
}
