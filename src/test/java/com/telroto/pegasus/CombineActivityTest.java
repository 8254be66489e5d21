/*
 * Tests CombineActivity as reached from the waypoint menu, and the file lists of CombineActivity
 * and SendActivity. Waypoint files are written through EditWptActivityTest.wptFile. The list is
 * read back as "name:count" from the adapter's FileItem rows, and picks and the combine button
 * drive the screen. Refusals are found by searching the window's views for the snackbar's text.
 * The last test puts mixed files in each folder to check that each list keeps only its own kind.
 */
package com.telroto.pegasus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.telroto.pegasus.PlotterBase.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telroto.pegasus.common.CommonUtil;
import com.telroto.pegasus.common.Const;
import com.telroto.pegasus.common.FileComm;
import com.telroto.pegasus.common.UserData;
import com.telroto.pegasus.struct.FileItem;
import com.telroto.pegasus.struct.struct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Combining two waypoint files, its refusals, and the file lists' filtering by type. */
@RunWith(PegasusTestRunner.class)
public class CombineActivityTest extends ServiceBase {

    /**
     * Every waypoint gets the same value in both coordinates, since only names and counts matter
     * here; returns the file's path.
     */
    private String wpt(String file, String... names) {
        int[] pos = new int[names.length];
        java.util.Arrays.fill(pos, 22000000);
        return EditWptActivityTest.wptFile(app, file, pos, pos, names);
    }

    /**
     * Opens CombineActivity through the menu's own button, so whatever extras WptActivity puts in
     * the intent reach the screen.
     */
    private CombineActivity fromWptMenu() {
        WptActivity menu = Robolectric.buildActivity(WptActivity.class).setup().get();
        idle();
        menu.findViewById(R.id.btnWptCombine).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        CombineActivity a = Robolectric.buildActivity(CombineActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /**
     * A row reads, for example, "ONE:2": the file name without extension and its waypoint count.
     */
    private static List<String> listed(Activity a) {
        ListView list = a.findViewById(R.id.fileListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FileItem item = (FileItem) list.getAdapter().getItem(i);
            names.add(item.getFileName() + ":" + item.getCount());
        }
        return names;
    }

    private static void pick(Activity a, int pos) {
        shadowOf((ListView) a.findViewById(R.id.fileListView)).performItemClick(pos);
        idle();
    }

    private static void combine(CombineActivity a, String name) {
        ((EditText) a.findViewById(R.id.editCombine)).setText(name);
        a.findViewById(R.id.btnCombine).performClick();
        idle();
    }

    /** Whether a view of the window shows this text (the snackbar's). */
    private static boolean shows(Activity a, int resId) {
        return shows(a.getWindow().getDecorView(), a.getString(resId));
    }

    /**
     * Depth-first search of the view tree that returns true at the first TextView whose whole text
     * equals the string, so a partial match does not count.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void combineTwoFilesIntoANewOne() {
        wpt("ONE", "A1", "A2");
        wpt("TWO", "B1", "B2", "B3");
        CombineActivity a = fromWptMenu();
        // The rows are expected in name order, which is why BOTH later comes first.
        assertEquals(List.of("ONE:2", "TWO:3"), listed(a));

        pick(a, 0);
        pick(a, 1);
        combine(a, "BOTH");
        // 500 ms lets delayed work after combining finish before the file is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        String both = CommonUtil.getSavePath(app)[Const.PHONE_USER_WPT] + "BOTH.mrk";
        List<String> names = new ArrayList<>();
        // The new file holds the first pick's waypoints, then the second's, in file order: 2 + 3 =
        // 5, while ONE keeps its 2.
        for (struct.struct_wpt w : UserData.getWptList(both)) names.add(new String(w.name));
        assertEquals(List.of("A1", "A2", "B1", "B2", "B3"), names);
        assertEquals(List.of("BOTH:5", "ONE:2", "TWO:3"), listed(a));
        assertEquals(2, UserData.getWptList(CommonUtil.getSavePath(app)[Const.PHONE_USER_WPT] + "ONE.mrk").size());
    }

    @Test
    public void combineRefusesFewerThanTwoPicksAnEmptyNameAndAnExistingFile() {
        wpt("ONE", "A1");
        wpt("TWO", "B1");
        File dir = new File(CommonUtil.getSavePath(app)[Const.PHONE_USER_WPT]);
        CombineActivity a = fromWptMenu();

        // With one pick the combine is refused; after a second pick, an empty name and then an
        // existing name are refused in turn.
        pick(a, 0);
        combine(a, "NEW");
        assertTrue(shows(a, R.string.not_select_file));

        pick(a, 1);
        combine(a, "");
        assertTrue(shows(a, R.string.combine_file_isnull));

        combine(a, "ONE");
        assertTrue(shows(a, R.string.file_exists));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Only ONE.mrk and TWO.mrk remain, and ONE still holds one waypoint, so the refused name
        // did not overwrite it.
        assertEquals(2, dir.list().length);
        assertEquals(1, UserData.getWptList(dir + "/ONE.mrk").size());
    }

    @Test
    public void fileListsShowOnlyDataOfTheirType() throws IOException {
        String wptPath = wpt("WAY", "A1", "A2");
        String[] dirs = CommonUtil.getSavePath(app);
        // a settings file as the plotter writes it, under each folder's extension
        for (String name : new String[]{dirs[Const.PHONE_USER_WPT] + "SET.mrk", dirs[Const.PHONE_USER_TRK] + "SET.dat", dirs[Const.PHONE_USER_SET] + "SET.dat"}) {
            try (FileWriter w = new FileWriter(name)) {
                w.write("{\"AIS\":{\"A\":1}}\n");
            }
        }
        // a one-point track
        ByteBuffer trk = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
        trk.put("STRK".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(1).putInt(1).putInt(2).put((byte) 1);
        Files.write(new File(dirs[Const.PHONE_USER_TRK] + "RUN.dat").toPath(), trk.array());
        // a waypoint file under the track and settings folders, and one with no extension
        FileComm.copyFile(wptPath, dirs[Const.PHONE_USER_TRK] + "WAY.dat");
        FileComm.copyFile(wptPath, dirs[Const.PHONE_USER_SET] + "WAY.dat");
        FileComm.copyFile(wptPath, dirs[Const.PHONE_USER_WPT] + "NOEXT");

        // Each list must keep only its own data: the waypoint lists show only WAY, leaving out the
        // JSON SET.mrk and NOEXT; the track list shows RUN; the settings list shows SET with count
        // 0 and not the WAY copy.
        assertEquals(List.of("WAY:2"), listed(fromWptMenu()));
        assertEquals(List.of("WAY:2"), listed(manager(Const.EDIT_USER_WPT)));
        assertEquals(List.of("RUN:1"), listed(manager(Const.DELETE_USER_TRK)));
        assertEquals(List.of("SET:0"), listed(manager(Const.DELETE_USER_SET)));
    }

    /**
     * Opens SendActivity in the given file-manager mode, set directly as the extra.
     */
    private SendActivity manager(int mode) {
        Intent intent = new Intent(app, SendActivity.class).putExtra(Const.EXTRA_SEND_MODE, mode);
        SendActivity a = Robolectric.buildActivity(SendActivity.class, intent).setup().get();
        idle();
        return a;
    }
}
