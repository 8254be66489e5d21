/*
 * Tests the start screen LoadingActivity together with its permission and overlay checks. With all
 * five permissions granted and overlays allowed, it subscribes to two push topics and stores the
 * default remote keys. After two seconds it finishes and opens the home screen with the push link,
 * which the home screen then opens for viewing. A refused permission shows a dialog whose button
 * closes the app, and nothing starts after the request. With overlays refused, the screen asks
 * again until they are allowed, then opens home, and a remote key stored beforehand is kept.
 */
package com.telroto.pegasus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;
import com.telroto.pegasus.common.Rmc;
import com.telroto.pegasus.preferance.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Arrays;

/** The start from LoadingActivity to the home screen. */
@RunWith(PegasusTestRunner.class)
public class StartUpTest extends PlotterBase {
    /**
     * The order matters, because the refusal test compares the requested permissions with this
     * array as a list.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS};
    private static final String LINK = "http://notice.example/board/7";

    @Test
    public void allowedStartOpensHomeAfterTwoSecondsWithThePushLink() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
        LoadingActivity loading = start(LoadingActivity.class,
                new Intent(app, LoadingActivity.class).putExtra("url", LINK));

        assertTrue(FirebaseMessaging.getInstance().getTopics().containsAll(
                Arrays.asList("Telroto_EN", "Telroto_OH")));
        for (int i = 0; i < Rmc.INIT_REMOTE_KEY.length; i++) {
            assertEquals(Rmc.INIT_REMOTE_KEY[i], PrefManager.getInstance(app).getRemoteKey(i));
        }
        // Nothing may start before the delay has run on the main looper.
        assertNull(shadowOf(app).getNextStartedActivity());
        // idleFor moves the looper clock ahead, running callbacks posted with delays up to two
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(loading.isFinishing());

        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(LINK, home.getStringExtra("EXTRA_LINK_URL"));
        start(MainActivity.class, home);
        // MainActivity starts the view intent for the link it was given.
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(LINK, link.getDataString());
    }

    @Test
    public void aRefusedPermissionEndsInTheDialogThatClosesTheApp() {
        ShadowSettings.setCanDrawOverlays(true);
        LoadingActivity loading = open(LoadingActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(loading).getLastRequestedPermission();
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(asked.requestedPermissions));

        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so only the third permission,
        // BLUETOOTH_ADVERTISE, is refused.
        loading.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0, -1, 0, 0});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(loading.getString(R.string.tst_request_permission), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(loading.isFinishing());
        // Three seconds is more than the two-second start delay, so a home screen started late
        // would show up here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // nothing opened after the permission request
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void drawingOverOtherAppsIsAskedUntilAllowedAndLaterRunsKeepTheKeys() {
        PrefManager.getInstance(app).setFirstRun(true);
        PrefManager.getInstance(app).setRemoteKey(0, 99);
        ShadowSettings.setCanDrawOverlays(false);
        LoadingActivity loading = open(LoadingActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(loading).getLastRequestedPermission();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // new int[5] is five zeros, i.e. all five permissions granted.
        loading.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[5]);

        // Both results are RESULT_CANCELED, so only the overlay setting decides whether the screen
        // asks again: refused the first time, allowed the second.
        for (boolean allowed : new boolean[] {false, true}) {
            ShadowActivity.IntentForResult overlay = shadowOf(loading).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
            ShadowSettings.setCanDrawOverlays(allowed);
            shadowOf(loading).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
            idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The key stored before start is still 99, so the defaults were not written over it.
        assertEquals(99, PrefManager.getInstance(app).getRemoteKey(0));
    }
}
