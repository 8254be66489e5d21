/*
 * Checks which menu actions need the plotter link. Receive and send on the waypoint, track and
 * settings screens start nothing until connected; after that they start ReceiveActivity or
 * SendActivity with mode 0, 1 or 2. Combine works without a link. A second test walks the toolbar
 * connect action on each screen and feeds a device address back to one screen. It then checks that
 * every screen shows disconnect, and that using it returns the service to STATE_NONE. The MENUS
 * table drives the loops of the first test by index.
 */
package com.telroto.pegasus;

import static com.telroto.pegasus.HomeTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.telroto.pegasus.service.BTCommService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The menu screens: what needs the plotter link (state 3) and what doesn't. */
@RunWith(PegasusTestRunner.class)
public class MenuTest extends PlotterBase {

    // screen, its receive and send buttons, and the mode both hand on
    private static final Object[][] MENUS = {
            {WptActivity.class, R.id.btnWptReceive, R.id.btnWptSend, 0},
            {TrkActivity.class, R.id.btnTrkRecive, R.id.btnTrkSend, 1},
            {UserSetActivity.class, R.id.btnSetReceive, R.id.btnSetSend, 2}};

    @Test
    public void receiveAndSendOpenOnlyWhenConnected() {
        // pressed before the screen's service has connected: not connected either
        click(Robolectric.buildActivity(TrkActivity.class).create().start().get(), R.id.btnTrkRecive);
        // No screen is started by a receive press made in that state.
        assertNull(shadowOf(app).getNextStartedActivity());
        Activity[] screens = new Activity[MENUS.length];
        for (int i = 0; i < MENUS.length; i++) {
            screens[i] = open(((Class<?>) MENUS[i][0]).asSubclass(Activity.class));
            for (int b = 1; b <= 2; b++) {
                click(screens[i], (Integer) MENUS[i][b]);
                // Neither button starts anything before connect is called.
                assertNull(shadowOf(app).getNextStartedActivity());
            }
        }
        click(screens[0], R.id.btnWptCombine); // the phone's own files need no link
        // Checks that CombineActivity started even though no link exists yet.
        started(CombineActivity.class);
        connect();
        for (int i = 0; i < MENUS.length; i++) {
            click(screens[i], (Integer) MENUS[i][1]);
            // The mode from MENUS is compared boxed with the extra; a missing extra reads as -1
            // and fails.
            assertEquals(MENUS[i][3], started(ReceiveActivity.class).getIntExtra("EXTRA_REC_MODE", -1));
            click(screens[i], (Integer) MENUS[i][2]);
            assertEquals(MENUS[i][3], started(SendActivity.class).getIntExtra("EXTRA_SEND_MODE", -1));
        }
    }

    @Test
    public void theConnectActionPicksAPlotterOrDisconnects() {
        // the link's socket can't be reopened in one test: one connect, from the home screen
        Class<?>[] types = {WptActivity.class, UserSetActivity.class, TrkActivity.class, MainActivity.class};
        // screen and pick outlive the loop, so the result goes to the last screen opened,
        // MainActivity.
        Activity screen = null;
        ShadowActivity.IntentForResult pick = null;
        for (Class<?> type : types) {
            screen = open(type.asSubclass(Activity.class));
            // With no link the first toolbar item reads as the connect action.
            assertEquals(app.getString(R.string.action_connect), action(screen).getTitle().toString());
            menu(screen).performIdentifierAction(R.id.action_connect, 0);
            // The pick request is taken off the queue, so each screen's request is checked on its
            // own.
            pick = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(DeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());
        }
        // Only this one screen gets a device result, so exactly one connection is made.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS));
        // The link comes up on its own schedule, so the test waits for STATE_CONNECTED rather than
        // checking at once.
        waitFor(() -> service.getState() == BTCommService.STATE_CONNECTED);
        assertEquals(app.getString(R.string.action_disconnect), action(screen).getTitle().toString());

        for (Class<?> type : types) {
            // a screen opened while connected shows the disconnect action, which disconnects
            screen = open(type.asSubclass(Activity.class));
            assertEquals(app.getString(R.string.action_disconnect), action(screen).getTitle().toString());
        }
        // The same action id now disconnects, here from MainActivity, the last screen opened.
        menu(screen).performIdentifierAction(R.id.action_connect, 0);
        idle();
        // Pending work is let run, so the disconnect has been handled before the state is read.
        assertEquals(BTCommService.STATE_NONE, service.getState());
        assertEquals(app.getString(R.string.action_connect), action(screen).getTitle().toString());
    }

    private static Menu menu(Activity screen) {
        // The actions sit on the toolbar's menu, not the options menu.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static MenuItem action(Activity screen) {
        // Item 0 is the connect/disconnect action whose title the tests read.
        return menu(screen).getItem(0);
    }
}
