/*
 * Checks the Bluetooth link held by BTCommService. Picking the paired plotter from
 * DeviceListActivity connects, the toolbar action then disconnects, and the action's title follows
 * the state. States are read both from the service and from PrefManager. The last test records the
 * state messages to show that a lost link and a failed reconnect both end in STATE_LISTEN.
 */
package com.telroto.pegasus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.telroto.pegasus.preferance.PrefManager;
import com.telroto.pegasus.service.BTCommService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Connecting to the plotter from a menu screen, and the link's states. */
@RunWith(PegasusTestRunner.class)
public class ConnectTest extends PlotterBase {

    @Test
    public void pickingThePlotterConnectsAndTheActionDisconnects() {
        // once created, the service has started itself: the screens unbind in onPause, and the link outlives them
        Intent self = shadowOf(app).getNextStartedService(); // (before any screen binds; bindings are listed too)
        // The null check turns a missing start into a failed equality rather than a
        // NullPointerException.
        assertEquals(BTCommService.class.getName(), self == null ? null : self.getComponent().getClassName());
        TrkActivity trk = open(TrkActivity.class);
        Menu menu = ((Toolbar) trk.findViewById(R.id.toolbar)).getMenu();
        // Item 0 is the connect action; its title names the action now available.
        assertEquals(trk.getString(R.string.action_connect), menu.getItem(0).getTitle().toString());

        menu.performIdentifierAction(R.id.action_connect, 0);
        // The action starts DeviceListActivity for a result, and the test plays the round trip by
        // hand: start it from the saved intent, click the row, and pass the list's result back to
        // the track screen.
        ShadowActivity.IntentForResult pick = shadowOf(trk).getNextStartedActivityForResult();
        DeviceListActivity list = start(DeviceListActivity.class, pick.intent);
        ListView paired = list.findViewById(R.id.paired_devices);
        // A paired row is the device name, a newline, then its address.
        assertEquals("Plotter\n" + ADDRESS, paired.getItemAtPosition(0));
        shadowOf(paired).performItemClick(0);
        assertTrue(list.isFinishing());
        shadowOf(trk).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        waitFor(() -> service.getState() == BTCommService.STATE_CONNECTED);
        assertEquals(trk.getString(R.string.action_disconnect), menu.getItem(0).getTitle().toString());
        assertEquals(BTCommService.STATE_CONNECTED, PrefManager.getInstance(app).getBtState());

        // The same menu id now disconnects, so state returns to NONE in both the service and the
        // saved preferences, and the title reverts.
        menu.performIdentifierAction(R.id.action_connect, 0);
        idle();
        assertEquals(BTCommService.STATE_NONE, service.getState());
        assertEquals(BTCommService.STATE_NONE, PrefManager.getInstance(app).getBtState());
        assertEquals(trk.getString(R.string.action_connect), menu.getItem(0).getTitle().toString());
    }

    @Test
    public void withNothingPairedTheListPicksNothing() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        DeviceListActivity list = open(DeviceListActivity.class);
        ListView paired = list.findViewById(R.id.paired_devices);
        // With no bonded devices the only row is the none_paired text, and clicking it must not
        // finish the screen.
        assertEquals(list.getString(R.string.none_paired), paired.getItemAtPosition(0));
        shadowOf(paired).performItemClick(0);
        assertFalse(list.isFinishing());
    }

    @Test
    public void aLostLinkAndAFailedConnectReturnToListen() throws Exception {
        TrkActivity trk = open(TrkActivity.class);
        connect();
        // the readings screen keeps the plotter talking; then it is switched off
        ((NavigationView) trk.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_device, 0);
        next(DeviceInfoActivity.class);
        waitFor(plotter::readingsOn);
        List<Integer> states = new ArrayList<>();
        // Messages with what 1 are taken as state changes carrying the state in arg1; the
        // replacement handler records them in order.
        service.setmHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) states.add(msg.arg1);
            }
        });
        plotter.detach();
        waitFor(() -> service.getState() == BTCommService.STATE_LISTEN);
        assertEquals(BTCommService.STATE_LISTEN, PrefManager.getInstance(app).getBtState());

        // Connecting while the plotter is detached is expected to post LISTEN from the loss, then
        // CONNECTING, then LISTEN again.
        service.connect(device); // the plotter is still off: this attempt fails
        waitFor(() -> states.size() == 3);
        assertEquals(Arrays.asList(BTCommService.STATE_LISTEN, BTCommService.STATE_CONNECTING, BTCommService.STATE_LISTEN), states);
        assertEquals(BTCommService.STATE_LISTEN, service.getState());
    }
}
