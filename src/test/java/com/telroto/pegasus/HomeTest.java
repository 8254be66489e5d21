/*
 * Checks that the home screen's drawer items and floating buttons start the expected screens or
 * view intents, and that device info opens only once connected. The static helpers nav and started
 * are reused by other tests. nav fires a drawer item by id; started takes the next started intent
 * off the application's queue and checks its target. Because each call to started consumes one
 * intent, calls must follow the taps in order.
 */
package com.telroto.pegasus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home screen's drawer and floating buttons. */
@RunWith(PegasusTestRunner.class)
public class HomeTest extends PlotterBase {

    @Test
    public void drawerItemsAndFloatingButtonsOpenTheirScreens() {
        MainActivity main = open(MainActivity.class);
        // Items and screens are paired by index, so a new drawer item needs an entry in both
        // arrays.
        int[] items = {R.id.nav_wpt, R.id.nav_track, R.id.nav_set, R.id.nav_settings};
        Class<?>[] screens = {WptActivity.class, TrkActivity.class, UserSetActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            nav(main, items[i]);
            next(screens[i].asSubclass(Activity.class));
        }
        nav(main, R.id.nav_manual);
        // A null class means a view intent is expected; its data string is the manual address.
        assertEquals("http://manual-en.example/mediawiki", started(null).getDataString());

        click(main, R.id.fabHome);
        // The home button opens MainActivity again, even from MainActivity itself.
        next(MainActivity.class);
        click(main, R.id.fabRemote);
        next(RemoteActivity.class);
        click(main, R.id.fabMessage);
        // The message button's address comes from a string resource, so it is compared with that
        // resource rather than a literal.
        assertEquals(main.getString(R.string.mainbtn_notice), started(null).getDataString());
        click(main, R.id.fabYouTube);
        assertEquals("https://www.youtube.com/channel/CHANNEL_ID", started(null).getDataString());
    }

    @Test
    public void deviceInfoOpensOnlyWhenConnected() {
        MainActivity main = open(MainActivity.class);
        nav(main, R.id.nav_device);
        click(main, R.id.btnDeviceInfoLayout);
        // While disconnected neither the drawer item nor the layout tap starts any screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(main.getString(R.string.title_not_connected), ShadowToast.getTextOfLatestToast());
        // Two toasts are counted after these two actions taken while disconnected.
        assertEquals(2, ShadowToast.shownToastCount());

        connect();
        nav(main, R.id.nav_device);
        // Once connected the drawer item itself starts DeviceInfoActivity, and the layout tap
        // starts it a second time.
        started(DeviceInfoActivity.class);
        click(main, R.id.btnDeviceInfoLayout);
        started(DeviceInfoActivity.class);
    }

    static void nav(Activity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Runs pending main-thread work so the item's effects are in place when the caller checks
        // them.
        idle();
    }

    /** The intent that the last tap started: of that screen, or a browser view when null. */
    static Intent started(Class<?> screen) {
        // getNextStartedActivity removes the intent from the queue, so repeated calls see
        // successive starts; with nothing started it returns null, and the next line then fails.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (screen == null) assertEquals(Intent.ACTION_VIEW, intent.getAction());
        else assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
