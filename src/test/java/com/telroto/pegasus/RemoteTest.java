/*
 * Drives the remote control screen opened from the track menu. Before connecting, a tapped key
 * only shows the not-connected toast; after connecting, Enter and key 1 reach the plotter in that
 * order. In edit mode the first user key is bound to the sixth entry of the list screen, and its
 * next tap sends that entry's key code. A newly built remote screen shows the new name, and
 * destroying it releases one service binding.
 */
package com.telroto.pegasus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.ListView;

import com.telroto.pegasus.common.Rmc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The remote control. */
@RunWith(PegasusTestRunner.class)
public class RemoteTest extends PlotterBase {

    @Test
    public void keysReachThePlotterAndANewAssignmentPersists() {
        click(open(TrkActivity.class), R.id.fabRemote);
        RemoteActivity remote = next(RemoteActivity.class);
        click(remote, R.id.enterButton);
        assertEquals(remote.getString(R.string.title_not_connected), ShadowToast.getTextOfLatestToast());

        connect();
        click(remote, R.id.enterButton);
        click(remote, R.id.btnNum1);
        // Keys travel over the link's threads, so the test waits until both have arrived before
        // comparing them.
        waitFor(() -> plotter.keys().size() == 2);
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_ENTER, Rmc.RMC_KEY_1), plotter.keys());

        // edit mode: the first user key gets the sixth function
        click(remote, R.id.btnSetting);
        click(remote, R.id.rmcButton1);
        ShadowActivity.IntentForResult pick = shadowOf(remote).getNextStartedActivityForResult();
        ListViewActivity list = start(ListViewActivity.class, pick.intent);
        // Item 5 is the sixth entry, matching arrKeyValues[5] checked below.
        shadowOf((ListView) list.findViewById(R.id.remotelist)).performItemClick(5);
        // Hands the list screen's result code and intent back to the remote as if the list had
        // returned.
        shadowOf(remote).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        click(remote, R.id.btnSetting);
        click(remote, R.id.rmcButton1);
        waitFor(() -> plotter.keys().size() == 3);
        assertEquals(Rmc.arrKeyValues[5].getKeyCode(), (int) plotter.keys().get(2));

        ActivityController<RemoteActivity> reopened = Robolectric.buildActivity(RemoteActivity.class).setup();
        assertEquals(Rmc.arrKeyValues[5].getKeyName(), text(reopened.get(), R.id.rmcButton1));
        int bound = shadowOf(app).getBoundServiceConnections().size();
        reopened.pause().stop().destroy(); // its binding ends with it
        assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());
    }
}
