/*
 * Checks the app's push service by handing it message intents directly instead of going through a
 * real delivery. The manifest must resolve the messaging action to HyFcmService. Each delivery
 * creates, starts and destroys its own service instance. Three messages are walked through: data
 * alone posts nothing; a title and body post notice 4712, whose tap opens LoadingActivity with
 * single-top and clear-top; and a message with a url replaces that notice with one whose tap views
 * the link.
 */
package com.telroto.pegasus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.telroto.pegasus.service.HyFcmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A push message delivered to the app's messaging service shows its notice, whose tap
 * opens the app or the message's link. Delivery is an intent as stubs/.../FirebaseMessagingService
 * describes it.
 */
@RunWith(PegasusTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void aNoticeShowsTitleAndBody_itsTapOpensTheAppOrItsLink_dataAloneShowsNothing() {
        // Resolving the action inside this package shows the manifest registers the service for
        // it; without that registration messaging is null and the next line fails.
        ResolveInfo messaging = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(HyFcmService.class.getName(), messaging.serviceInfo.name);

        deliver(message().putExtra("sale", "10%"));  // data only: no notice
        assertEquals(0, shadowOf(notifications).size());

        deliver(message().putExtra("notification.title", "New chart").putExtra("notification.body", "Update ready"));
        // Both notice messages are looked up under this same id, which is what lets the third one
        // replace the second.
        Notification notice = shadowOf(notifications).getNotification(4712);
        assertEquals("New chart", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Update ready", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(LoadingActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, tap.getFlags());

        deliver(message().putExtra("notification.title", "Manual").putExtra("notification.body", "Read it")
                .putExtra("url", "https://example.com/manual"));
        // Posting again under the same id replaces the earlier notice, so the count stays at one.
        notice = shadowOf(notifications).getNotification(4712);  // replaces the earlier one
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Read it", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(Uri.parse("https://example.com/manual"), tap.getData());
        // With no component, the tap goes to whatever handles the link rather than to a screen of
        // this app.
        assertNull(tap.getComponent());
    }

    private Intent message() {
        // Every message comes from the same topic; the notification fields travel as flat extras
        // named notification.title and notification.body.
        return new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, HyFcmService.class)
                .putExtra("from", "/topics/Telroto_OH");
    }

    private static void deliver(Intent message) {
        // startCommand(0, 1) passes no flags and start id 1; destroying afterwards means the next
        // delivery gets a fresh service.
        Robolectric.buildService(HyFcmService.class, message).create().startCommand(0, 1).destroy();
    }
}
