/*
 * Checks DeviceInfoActivity against the plotter's readings: each field shows its formatted value,
 * a depth change in fathoms updates all three depth units, and destroying the screen stops the
 * readings at the plotter.
 */
package com.telroto.pegasus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The plotter's live readings. */
@RunWith(PegasusTestRunner.class)
public class DeviceInfoTest extends PlotterBase {

    @Test
    public void readingsShowInEveryFieldAndLeavingStopsThem() {
        TrkActivity trk = open(TrkActivity.class);
        connect();
        ((NavigationView) trk.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_device, 0);
        ActivityController<DeviceInfoActivity> screen =
                Robolectric.buildActivity(DeviceInfoActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        DeviceInfoActivity info = screen.get();
        // "-" is the placeholder before data arrives; waiting on both latitude and the last field
        // covers readings that come in separate messages.
        waitFor(() -> !text(info, R.id.txtInfoWt2).equals("-") && !text(info, R.id.txtInfoLat).equals("-"));

        int[] ids = {R.id.Datum, R.id.txtInfoLat, R.id.txtInfoLon, R.id.txtInfoSpeed1, R.id.txtInfoSpeed2,
                R.id.txtInfoDirection1, R.id.txtInfoDirection2, R.id.txtInfoDow1, R.id.txtInfoDow2,
                R.id.txtInfoDow3, R.id.txtInfoWt1, R.id.txtInfoWt2};
        // shown[i] belongs to ids[i], so both arrays must keep the same order and length.
        String[] shown = {"WGS-84", "35°30.5000 N", "129°15.2500 E", "12.0 kt", "22.2 kmh", "45° T", "41° M",
                "30.5 m", "100.1 ft", "16.7 fm", "21.5°C", "70.7°F"};
        for (int i = 0; i < ids.length; i++) assertEquals(shown[i], text(info, ids[i]));

        // Depth 100 with unit 2 is expected to show 10.0 fm, with metres and feet derived from it.
        plotter.setDepth(100, 2); // the sounder set to fathoms
        waitFor(() -> text(info, R.id.txtInfoDow3).equals("10.0 fm"));
        assertEquals("18.3 m", text(info, R.id.txtInfoDow1));
        assertEquals("60.1 ft", text(info, R.id.txtInfoDow2)); // 18.315 m by the 0.546 factor

        // Destroying the screen must turn the readings off at the plotter.
        screen.pause().stop().destroy();
        waitFor(() -> !plotter.readingsOn());
    }
}
