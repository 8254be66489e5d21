/*
 * Runs the file manager behind each of three menu screens end to end. A plotter file is copied
 * into the app's save folder, and the menu's file-manager button opens SendActivity listing it.
 * The row is picked, then the third bottom button and a confirmation dialog delete the file and
 * empty the list. For a waypoint file the send button first hands the file's path to
 * EditWptActivity. A second test shows that delete with nothing picked opens no dialog, and that
 * cancelling the dialog keeps the file.
 */
package com.telroto.pegasus;

import static com.telroto.pegasus.HomeTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.telroto.pegasus.common.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import plotter.Plotter;

/** The file managers of the three menus delete their files; the waypoint one edits. */
@RunWith(PegasusTestRunner.class)
public class FileManagerTest extends PlotterBase {

    @Test
    public void eachManagerDeletesItsFileAndTheWaypointOneOpensTheEditor() throws Exception {
        // Each row holds the screen class, its file-manager button id and the file placed for it;
        // codes 10, 11 and 9 land in save folders 1, 2 and 0, so each manager's list sees only its
        // own file.
        Object[][] managers = {{TrkActivity.class, R.id.btnTrkFileNgr, place(plotter, 10, "TRACK.dat")},
                {UserSetActivity.class, R.id.btnSetFileMgr, place(plotter, 11, "NVRAM.dat")},
                {WptActivity.class, R.id.btnWptFileMgr, place(plotter, 9, "USER.mrk")}};
        for (Object[] manager : managers) {
            File file = (File) manager[2];
            // The Object cells are cast back: asSubclass makes the screen class usable by open,
            // and a row holding another type fails here.
            click(open(((Class<?>) manager[0]).asSubclass(android.app.Activity.class)), (Integer) manager[1]);
            SendActivity send = next(SendActivity.class);
            ListView list = send.findViewById(R.id.fileListView);
            // One row is expected because this folder holds only the file placed for this manager.
            assertEquals(1, list.getCount());
            shadowOf(list).performItemClick(0);
            // Only the waypoint manager's file ends in .mrk, so only that pass checks the editor
            // hand-off before deleting.
            if (file.getName().endsWith(".mrk")) {
                click(send, R.id.btnSend);
                assertEquals(file.getPath(), started(EditWptActivity.class).getStringExtra(EditWptActivity.EXTRA_WPT_FILE));
            }

            click(send, R.id.btnBtm03);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog is recognised by its message text, so a different dialog appearing here
            // fails the test.
            assertEquals(send.getString(R.string.dialog_userdata_del_msg), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The deletion and the list refresh are let run before the file and the list are
            // checked.
            idle();
            assertFalse(file.exists());
            // The same ListView instance is read again, so the refresh must update the view
            // already on screen.
            assertEquals(0, list.getCount());
        }
    }

    @Test
    public void cancellingOrNoPickKeepsTheFile() throws Exception {
        File file = place(plotter, 10, "TRACK.dat");
        click(open(TrkActivity.class), R.id.btnTrkFileNgr);
        SendActivity send = next(SendActivity.class);
        click(send, R.id.btnBtm03);
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // nothing picked: no delete dialog
        shadowOf((ListView) send.findViewById(R.id.fileListView)).performItemClick(0);
        click(send, R.id.btnBtm03);
        // The negative button is the cancel path; the file must still exist afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(file.exists());
    }

    /** A copy of the plotter's file (9 waypoints, 10 track, 11 settings) as the app saves it. */
    private static File place(Plotter plotter, int code, String name) throws IOException {
        // Subtracting 9 maps codes 9, 10 and 11 onto indexes 0, 1 and 2 of the save paths, so 10
        // gives index 1; mkdirs creates the folder on a fresh app directory, and Files.copy
        // without options throws if the target already exists.
        File file = new File(CommonUtil.getSavePath(RuntimeEnvironment.getApplication())[code - 9], name);
        file.getParentFile().mkdirs();
        Files.copy(plotter.file(code).toPath(), file.toPath());
        return file;
    }
}
