/*
 * Tests sending phone files to the plotter through the send screens of the three menus. It writes
 * a one-waypoint file, a three-point track and a settings file under HYData. The waypoints are
 * first combined with the plotter's file, which must keep its old records and append the phone's.
 * Each kind is then sent as an overwrite, and the test waits until the plotter's file equals the
 * phone's. Every send picks the first list item, presses a button, and waits for the send_finish
 * dialog.
 */
package com.telroto.pegasus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.dalsanex.StellaJNI;
import com.telroto.pegasus.struct.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Sending waypoint (combined or overwriting), track and settings files to the plotter. */
@RunWith(PegasusTestRunner.class)
public class SendTest extends PlotterBase {

    @Test
    public void thePlotterHoldsWhatWasSent() throws Exception {
        connect();
        // the phone's files: one waypoint of its own, a three-point track, a settings file
        byte[] held = Files.readAllBytes(plotter.file(9).toPath());
        // Keeps the plotter file's first 12 bytes and one 68-byte record, then sets byte 8 to 1,
        // just as the track below keeps three 10-byte records and sets byte 8 to 3.
        byte[] wpt = Arrays.copyOf(held, 12 + 68);
        wpt[8] = 1;
        // Writes PHONE1 at offset 44, i.e. 32 bytes into the record, so this waypoint can be told
        // apart from the copied one.
        System.arraycopy("PHONE1".getBytes(StandardCharsets.US_ASCII), 0, wpt, 12 + 32, 6);
        byte[] trk = Arrays.copyOf(Files.readAllBytes(plotter.file(10).toPath()), 12 + 3 * 10);
        trk[8] = 3;
        byte[] set = "{\"AIS\":{\"Alarm\":0}}\n".getBytes(StandardCharsets.US_ASCII);
        write("Wpt/PHONE.mrk", wpt);
        write("Trk/PHONE.dat", trk);
        write("Set/PHONE.dat", set);

        send(WptActivity.class, R.id.btnWptSend, R.id.btnCombine, () -> count(plotter.file(9)) == 4);
        byte[] combined = Files.readAllBytes(plotter.file(9).toPath());
        // Bytes from offset 12 to held.length must be unchanged; the phone's record, without its
        // first 4 bytes (wpt 16..80, 64 bytes), must follow 4 bytes after the old data.
        assertArrayEquals(Arrays.copyOfRange(held, 12, held.length), Arrays.copyOfRange(combined, 12, held.length));
        assertArrayEquals(Arrays.copyOfRange(wpt, 16, 80), Arrays.copyOfRange(combined, held.length + 4, held.length + 68));

        send(WptActivity.class, R.id.btnWptSend, R.id.btnSend, () -> holds(9, wpt));
        send(TrkActivity.class, R.id.btnTrkSend, R.id.btnSend, () -> holds(10, trk));
        send(UserSetActivity.class, R.id.btnSetSend, R.id.btnSend, () -> holds(11, set));
    }

    private void send(Class<? extends Activity> menu, int item, int button, BooleanSupplier held) {
        click(open(menu), item);
        SendActivity send = next(SendActivity.class);
        shadowOf((ListView) send.findViewById(R.id.fileListView)).performItemClick(0);
        click(send, button);
        // Both the finish dialog and the plotter-side check must hold, since each comes from the
        // link's threads.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && held.getAsBoolean());
        assertEquals(send.getString(R.string.send_finish),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Clearing the latest dialog makes the next send wait for its own dialog, not this one.
        ShadowAlertDialog.reset();
    }

    private boolean holds(int code, byte[] bytes) {
        try {
            // Any read failure, e.g. the file not existing yet, counts as not held, so the wait
            // keeps polling.
            return Arrays.equals(bytes, Files.readAllBytes(plotter.file(code).toPath()));
        } catch (Exception e) {
            return false;
        }
    }

    private static int count(File file) {
        StellaJNI stella = new StellaJNI();
        FileItem item = new FileItem();
        // Returns -1 when StellaJNI cannot load the file, which keeps the combined-count wait from
        // passing early.
        if (!stella.FindLoadData(0, file.getPath())) return -1;
        stella.GetLoadDataInfo(item);
        return item.getCount();
    }

    private void write(String name, byte[] bytes) throws Exception {
        File file = new File(app.getFilesDir(), "HYData/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }
}
