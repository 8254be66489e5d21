/*
 * Tests receiving plotter files through the receive screens of the three menus over the connected
 * link. The first test lets the plotter answer each kind (waypoints 9, tracks 10, settings 11) and
 * compares each saved file with the plotter's own. It then receives waypoints again under a name
 * that is already taken and confirms the overwrite question. The second test feeds hand-built
 * transfers through the socket: a wrong size or a wrong checksum ends in an error dialog with no
 * file kept. A good transfer, sent after noise in 7-byte pieces, is saved byte for byte and the
 * temporary file is gone.
 */
package com.telroto.pegasus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/** Receiving the plotter's waypoint, track and settings files. */
@RunWith(PegasusTestRunner.class)
public class ReceiveTest extends PlotterBase {

    @Test
    public void eachKindIsSavedToItsFileAndAnExistingNameIsAskedFor() throws Exception {
        connect();
        receive(WptActivity.class, R.id.btnWptReceive, "Wpt/WPT.mrk", 9);
        receive(TrkActivity.class, R.id.btnTrkRecive, "Trk/TRACK.dat", 10);
        receive(UserSetActivity.class, R.id.btnSetReceive, "Set/NVRAM.dat", 11);

        // the same name again: overwrite is asked first
        ReceiveActivity again = receiveScreen(WptActivity.class, R.id.btnWptReceive);
        // Replacing the saved file with three bytes means the final comparison passes only if the
        // plotter's data really overwrote it.
        Files.write(saved(again, "Wpt/WPT.mrk").toPath(), new byte[]{1, 2, 3});
        click(again, R.id.btnReceive);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(again.getString(R.string.dialog_msg_save2), message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The finish dialog follows the question, so waiting for a different latest dialog waits
        // out the transfer.
        waitFor(() -> ShadowDialog.getLatestDialog() != ask);
        assertEquals(again.getString(R.string.receive_finish), message(ShadowDialog.getLatestDialog()));
        assertArrayEquals(Files.readAllBytes(plotter.file(9).toPath()), Files.readAllBytes(saved(again, "Wpt/WPT.mrk").toPath()));
    }

    @Test
    public void framesSplitAcrossReadsAndANoisyStartStillMakeTheFile_aMismatchKeepsNone() throws Exception {
        connect();
        plotter.file(11).delete(); // the plotter has no settings: the test plays its side of the link
        ReceiveActivity receive = receiveScreen(UserSetActivity.class, R.id.btnSetReceive);
        byte[] data = "{\"AIS\":{\"Alarm\":0}}\nScreen 2\n".getBytes(StandardCharsets.US_ASCII);
        // The checksum is the plain sum of the bytes; all of them are ASCII, so e.g. the first
        // two, '{' and '"', contribute 123 + 34.
        int sum = 0;
        for (byte b : data) sum += b;

        name(receive, "BADSIZE");
        click(receive, R.id.btnReceive);
        // Declaring 30 bytes for a 29-byte piece breaks only the size check, so the message must
        // name the size error and not the checksum one.
        feed(new byte[0], transfer(data.length + 1, data, sum));
        // Passing null as the earlier dialog means any dialog counts.
        Dialog error = awaitDialog(null);
        assertTrue(message(error).contains(receive.getString(R.string.error_file_size)));
        assertFalse(message(error).contains(receive.getString(R.string.error_checksum)));
        assertFalse(saved(receive, "Set/BADSIZE.dat").exists());

        name(receive, "BADSUM");
        click(receive, R.id.btnReceive);
        // The size is right but the checksum is off by one, so only the checksum error may be
        // shown.
        feed(new byte[0], transfer(data.length, data, sum + 1));
        error = awaitDialog(error);
        assertEquals(receive.getString(R.string.error_checksum), message(error));
        assertFalse(saved(receive, "Set/BADSUM.dat").exists());

        name(receive, "GOOD");
        click(receive, R.id.btnReceive);
        // The noise ends with the same three bytes that open a start frame, so the reader must
        // find the real start frame that follows.
        feed(new byte[]{0x55, 0x1A, 0x07, 0x1A, 0x02, 0x50}, transfer(data.length, data, sum));
        error = awaitDialog(error);
        assertEquals(receive.getString(R.string.receive_finish), message(error));
        assertArrayEquals(data, Files.readAllBytes(saved(receive, "Set/GOOD.dat").toPath()));
        // The transfer passes through the file named by phTmpFile, which must be removed after
        // success.
        assertFalse(new File(ReceiveActivity.phTmpFile).exists());
    }

    private void receive(Class<? extends Activity> menu, int item, String file, int code) throws Exception {
        ReceiveActivity receive = receiveScreen(menu, item);
        click(receive, R.id.btnReceive);
        File saved = saved(receive, file);
        // Receiving runs on the link's threads, so the test polls for the saved file instead of
        // asserting at once.
        waitFor(saved::exists);
        assertEquals(receive.getString(R.string.receive_finish), message(ShadowDialog.getLatestDialog()));
        // a waypoint file comes encoded and is decoded on the phone: the same waypoints
        assertArrayEquals(Files.readAllBytes(plotter.file(code).toPath()), Files.readAllBytes(saved.toPath()));
    }

    private ReceiveActivity receiveScreen(Class<? extends Activity> menu, int item) {
        click(open(menu), item);
        return next(ReceiveActivity.class);
    }

    private static void name(Activity receive, String name) {
        ((EditText) receive.findViewById(R.id.editFileName)).setText(name);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Dialog awaitDialog(Dialog before) {
        // Comparing by identity with the previous dialog tells a new message apart from the one
        // still shown from the step before.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before);
        assertNotSame(before, ShadowDialog.getLatestDialog());
        return ShadowDialog.getLatestDialog();
    }

    /** What the plotter sends for a file: start (size), one piece, end (checksum). */
    private static byte[] transfer(int size, byte[] data, int sum) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Start frame: kind 0x50, b3 11 (the settings code used with plotter.file), and the
        // declared size in v1, e.g. 29 gives bytes 6..9 = 00 00 00 1D.
        out.write(frame(0x50, 11, size), 0, 16);
        // The piece frame carries the piece length; the raw data follows it with no framing.
        out.write(frame(0x51, 0, data.length), 0, 16);
        out.write(data, 0, data.length);
        // The checksum travels only in b3, and the (byte) cast keeps its low eight bits, so sum
        // and sum + 256 would send the same frame.
        out.write(frame(0x52, sum, 0), 0, 16);
        return out.toByteArray();
    }

    private static byte[] frame(int kind, int b3, int v1) {
        // Every frame is 16 bytes: 1A 02, the kind, b3, two zeros, v1 big-endian in four bytes,
        // four zeros, then 1A 03.
        return new byte[]{0x1A, 0x02, (byte) kind, (byte) b3, 0, 0, (byte) (v1 >> 24), (byte) (v1 >> 16),
                (byte) (v1 >> 8), (byte) v1, 0, 0, 0, 0, 0x1A, 0x03};
    }

    /** Writes noise and then the bytes in small pieces, as a radio link may hand them over. */
    private void feed(byte[] noise, byte[] bytes) throws Exception {
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        toApp.write(noise);
        // Writing 7 bytes at a time splits every 16-byte frame across reads, and the 2 ms pause
        // gives the reader thread time to take each piece on its own.
        for (int at = 0; at < bytes.length; at += 7) {
            toApp.write(bytes, at, Math.min(7, bytes.length - at));
            toApp.flush();
            Thread.sleep(2);
        }
    }
}
