/*
 * Tests EditWptActivity, reached from the waypoint file manager, and the older EditWptActivityOrg.
 * Additions, changes, deletions and sorting are checked against the file, and the coordinate
 * fields are held to their ranges, with the hemisphere labels setting the sign. Pages wrap around,
 * and empty files and cleared fields are handled. Files are written by wptFile through StellaJNI
 * and read back with UserData.getWptList, so each check compares the screen with what is stored. A
 * position is a whole number: degrees times 600000, plus minutes times 10000, plus a four-digit
 * fraction, negative for south or west.
 */
package com.telroto.pegasus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.telroto.pegasus.PlotterBase.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanex.StellaJNI;
import com.telroto.pegasus.common.CommonUtil;
import com.telroto.pegasus.common.Const;
import com.telroto.pegasus.common.UserData;
import com.telroto.pegasus.struct.struct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Waypoint editing from the waypoint file manager, and the rules it rests on. */
@RunWith(PegasusTestRunner.class)
public class EditWptActivityTest extends ServiceBase {

    /** A waypoint file in the app's Wpt folder, written with the calls the app makes. */
    static String wptFile(Application app, String file, int[] ns, int[] we, String... names) {
        CommonUtil.checkDir(app.getFilesDir().getAbsolutePath() + Const.HYDATA);
        // The path is the Wpt folder plus the name and ".mrk"; it is returned so callers read back
        // the same file.
        String path = CommonUtil.getSavePath(app)[Const.PHONE_USER_WPT] + file + ".mrk";
        StellaJNI jni = new StellaJNI();
        struct.struct_time time = new struct().new struct_time();
        time.year = 2024;
        time.month = 3;
        time.day = 4;
        // Waypoint i gets hour i and shape and colour i % 16, so from the seventeenth on they
        // repeat; ns and we must be at least as long as names.
        for (int i = 0; i < names.length; i++) {
            time.hour = (byte) i;
            // The native call takes the longitude before the latitude.
            jni.PegasusAddWpt(path, we[i], ns[i], names[i].toCharArray(), i % 16, i % 16, 0, time, false);
        }
        return path;
    }

    private EditWptActivity open(Intent intent) {
        ActivityController<EditWptActivity> c = Robolectric.buildActivity(EditWptActivity.class, intent).setup();
        idle();
        return c.get();
    }

    private Intent editIntent(String path) {
        return new Intent(app, EditWptActivity.class).putExtra(EditWptActivity.EXTRA_WPT_FILE, path);
    }

    /**
     * Row names come from the adapter's struct_wpt hanname, trimmed of padding.
     */
    private static List<String> rows(EditWptActivity a) {
        ListView list = a.findViewById(R.id.wptList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((struct.struct_wpt) list.getAdapter().getItem(i)).hanname.trim());
        }
        return names;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void pickRow(EditWptActivity a, int pos) {
        shadowOf((ListView) a.findViewById(R.id.wptList)).performItemClick(pos);
        idle();
    }

    @Test
    public void addChangeDeleteAndSortReachTheFileAndShowOnReopening() {
        String path = wptFile(app, "EDIT", new int[]{22200000, 21000000}, new int[]{75000000, 76000000}, "ZULU", "MIKE");

        // waypoint menu -> file manager (SendActivity mode 6) -> pick the file -> Edit
        WptActivity menu = Robolectric.buildActivity(WptActivity.class).setup().get();
        idle();
        menu.findViewById(R.id.btnWptFileMgr).performClick();
        // The menu's intent is built into SendActivity, so the mode it starts in is the one
        // WptActivity chose.
        SendActivity send = Robolectric.buildActivity(SendActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        idle();
        // Row 0 is the only file; the send button then starts the editor with that file's path as
        // the extra.
        shadowOf((ListView) send.findViewById(R.id.fileListView)).performItemClick(0);
        send.findViewById(R.id.btnSend).performClick();
        Intent edit = shadowOf(send).getNextStartedActivity();
        assertEquals(path, edit.getStringExtra(EditWptActivity.EXTRA_WPT_FILE));

        EditWptActivity a = open(edit);
        assertEquals(List.of("ZULU", "MIKE"), rows(a));

        // add: a numbered waypoint at the end, selected in the editor
        click(a, R.id.btnBtm01);
        assertEquals(3, rows(a).size());

        // change the new one: name, position, hemispheres, date, time, shape, colour
        ((EditText) a.findViewById(R.id.editWptName)).setText("alpha");
        ((EditText) a.findViewById(R.id.editLat1)).setText("0");
        ((EditText) a.findViewById(R.id.editLat2)).setText("1");
        ((EditText) a.findViewById(R.id.editLat3)).setText("1300");
        ((EditText) a.findViewById(R.id.editLon1)).setText("129");
        ((EditText) a.findViewById(R.id.editLon2)).setText("2");
        ((EditText) a.findViewById(R.id.editLon3)).setText("5000");
        // Each click flips the label, so the new waypoint becomes south and west, as the negative
        // saved values show.
        click(a, R.id.txtLat4);
        click(a, R.id.txtLon4);
        click(a, R.id.txtDate);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 11 is December and is read back as month 12.
        date.updateDate(2021, 11, 24);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(a, R.id.txtTime);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(18, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(a, R.id.btnShape);
        // The two layouts picked here are stored as shape 4 and colour 8, as asserted after
        // reopening.
        ShadowDialog.getLatestDialog().findViewById(R.id.Layout05).performClick();
        click(a, R.id.btnColor);
        ShadowDialog.getLatestDialog().findViewById(R.id.Layout09).performClick();
        click(a, R.id.btnSave);

        // delete ZULU
        pickRow(a, 0);
        // Delete asks first; the positive button confirms, and the idle lets the list refresh.
        click(a, R.id.btnBtm02);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("MIKE", "alpha"), rows(a));

        // sort by name: sort, then name
        click(a, R.id.btnBtm03);
        click(a, R.id.btnBtm01);
        // "alpha" sorts before "MIKE" although 'a' comes after 'M' in character code, so the name
        // order ignores case.
        assertEquals(List.of("alpha", "MIKE"), rows(a));

        // reopened: the file holds the change and no ZULU
        a.finish();
        EditWptActivity b = open(editIntent(path));
        // Reopening shows file order, MIKE then alpha, so the sort is expected to change only the
        // list on screen.
        assertEquals(List.of("MIKE", "alpha"), rows(b));
        struct.struct_wpt w = UserData.getWptList(path).get(1);
        assertEquals(-(1 * 10000 + 1300), w.ns);  // whole numbers: no 11299 from 1.13 * 10000
        // 129 degrees, 2 minutes, fraction 5000: 77400000 + 20000 + 5000 = 77425000, negated for
        // west.
        assertEquals(-(129 * 600000 + 2 * 10000 + 5000), w.we);
        assertEquals(2021, w.time.year);
        assertEquals(12, w.time.month);
        assertEquals(24, w.time.day);
        assertEquals(18, w.time.hour);
        assertEquals(30, w.time.min);
        assertEquals(4, w.shape);
        assertEquals(8, w.color);

        // the editor shows it again as entered
        pickRow(b, 1);
        assertEquals("alpha", text(b, R.id.editWptName));
        // The minutes typed as "1" come back padded as "01".
        assertEquals("0,01,1300,S", text(b, R.id.editLat1) + "," + text(b, R.id.editLat2) + ","
                + text(b, R.id.editLat3) + "," + text(b, R.id.txtLat4));
        assertEquals("W", text(b, R.id.txtLon4));
        assertEquals("2021.12.24", text(b, R.id.txtDate));
        assertEquals("18:30", text(b, R.id.txtTime));
    }

    private static void type(EditWptActivity a, int id, String keys) {
        EditText field = a.findViewById(id);
        field.setText("");
        for (char key : keys.toCharArray()) field.getText().append(key);
    }

    @Test
    public void coordinatesAreEnteredInRangeAndTheHemisphereSetsTheSign() {
        // 33*600000 + 51*10000 + 3500 = 20313500, negated for south, shown as "33 51 3500 S"; the
        // longitude fraction 120 shows padded as "0120".
        String path = wptFile(app, "SOUTH", new int[]{-(33 * 600000 + 51 * 10000 + 3500)},
                new int[]{-(70 * 600000 + 39 * 10000 + 120)}, "RIO");
        EditWptActivity a = open(editIntent(path));
        assertEquals("33 51 3500 S", text(a, R.id.editLat1) + " " + text(a, R.id.editLat2) + " "
                + text(a, R.id.editLat3) + " " + text(a, R.id.txtLat4));
        assertEquals("70 39 0120 W", text(a, R.id.editLon1) + " " + text(a, R.id.editLon2) + " "
                + text(a, R.id.editLon3) + " " + text(a, R.id.txtLon4));

        // each part keeps to its range: degrees 0..90 / 0..180, minutes 0..59, fraction 0..9999
        type(a, R.id.editLat1, "91");
        type(a, R.id.editLat2, "60");
        type(a, R.id.editLat3, "10000");
        type(a, R.id.editLon1, "181");
        assertEquals("9 6 1000 18", text(a, R.id.editLat1) + " " + text(a, R.id.editLat2) + " "
                + text(a, R.id.editLat3) + " " + text(a, R.id.editLon1));

        // Both labels flip to N and E; the unchanged longitude minutes and fraction stay, giving
        // 18*600000 + 390000 + 120.
        click(a, R.id.txtLat4);
        click(a, R.id.txtLon4);
        assertEquals("N E", text(a, R.id.txtLat4) + " " + text(a, R.id.txtLon4));
        click(a, R.id.btnSave);
        struct.struct_wpt w = UserData.getWptList(path).get(0);
        assertEquals(9 * 600000 + 6 * 10000 + 1000, w.ns);
        assertEquals(18 * 600000 + 39 * 10000 + 120, w.we);

        // One more flip makes the latitude south again, which changes only the sign of ns.
        click(a, R.id.txtLat4);
        click(a, R.id.btnSave);
        assertEquals(-(9 * 600000 + 6 * 10000 + 1000), UserData.getWptList(path).get(0).ns);
    }

    @Test
    public void pagesHoldTheRowsThatFitAndWrapAround() {
        String[] names = new String[30];
        int[] pos = new int[30];
        for (int i = 0; i < 30; i++) names[i] = String.format("W%02d", i);
        EditWptActivity a = open(editIntent(wptFile(app, "MANY", pos, pos, names)));
        // Rows per page come from the list's children after layout, so the count depends on screen
        // size; pages is the rounded-up division, for example 8 per page gives 4.
        int perPage = ((ListView) a.findViewById(R.id.wptList)).getChildCount();
        int pages = (30 + perPage - 1) / perPage;
        String title = a.getString(R.string.edit_wpt_page) + " ";
        assertTrue(pages > 1);
        assertEquals(title + "1/" + pages, text(a, R.id.txtPageTitle));

        // Next opens page 2 and selects its first row, names[perPage].
        click(a, R.id.btnNext);
        assertEquals(title + "2/" + pages, text(a, R.id.txtPageTitle));
        assertEquals(names[perPage], text(a, R.id.editWptName));

        // Two Prev clicks go from page 2 to page 1 and then wrap to the last page.
        click(a, R.id.btnPrev);
        click(a, R.id.btnPrev);
        assertEquals(title + pages + "/" + pages, text(a, R.id.txtPageTitle));
        assertEquals(names[(pages - 1) * perPage], text(a, R.id.editWptName));

        // Next from the last page wraps to page 1.
        click(a, R.id.btnNext);
        assertEquals(title + "1/" + pages, text(a, R.id.txtPageTitle));
        assertEquals(names[0], text(a, R.id.editWptName));
    }

    @Test
    public void anEmptyFileHasNothingToEditAndAClearedFieldCountsAsZero() {
        String path = wptFile(app, "EMPTY", new int[0], new int[0]);
        EditWptActivity a = open(editIntent(path));
        // With no rows, each of these clicks must do nothing and not throw.
        for (int id : new int[]{R.id.btnSave, R.id.btnBtm02, R.id.txtDate, R.id.txtTime, R.id.btnShape, R.id.btnColor}) {
            click(a, id);
        }
        assertTrue(rows(a).isEmpty());

        // rows added to a list that fits on screen share one page
        click(a, R.id.btnBtm01);
        click(a, R.id.btnBtm01);
        assertEquals(a.getString(R.string.edit_wpt_page) + " 1/1", text(a, R.id.txtPageTitle));

        ((EditText) a.findViewById(R.id.editLat3)).setText("");
        click(a, R.id.btnSave);
        assertEquals(37 * 600000 + 31 * 10000, UserData.getWptList(path).get(1).ns);
    }

    @Test
    public void aSelectedValueIsOverwrittenAndDigitsGoInWhereTyped() {
        EditWptActivity a = open(editIntent(wptFile(app, "MID", new int[]{9 * 600000}, new int[]{33 * 600000}, "MID")));
        EditText lat1 = a.findViewById(R.id.editLat1), lon1 = a.findViewById(R.id.editLon1);
        // Inserting 8 before 9 gives 89, which is in range; replacing the two digits of 33 with 5
        // leaves 5.
        lat1.getText().insert(0, "8");
        lon1.getText().replace(0, 2, "5");
        assertEquals("89 5", lat1.getText() + " " + lon1.getText());
    }

    @Test
    public void theOlderEditorPagesSavesAndDeletesOnAnEmptyOrClearedList() {
        String path = wptFile(app, "ORG", new int[0], new int[0]);
        EditWptActivityOrg a = Robolectric.buildActivity(EditWptActivityOrg.class,
                new Intent(app, EditWptActivityOrg.class).putExtra(EditWptActivityOrg.EXTRA_WPT_FILE, path)).setup().get();
        // The older editor gets the same empty-list clicks, plus Prev, which must not fail with no
        // page.
        for (int id : new int[]{R.id.btnPrev, R.id.btnSave, R.id.btnBtm02, R.id.txtDate, R.id.txtTime, R.id.btnShape, R.id.btnColor}) {
            click(a, id);
        }
        click(a, R.id.btnBtm01);
        ((EditText) a.findViewById(R.id.editLat1)).setText("0");
        ((EditText) a.findViewById(R.id.editLat2)).setText("1");
        ((EditText) a.findViewById(R.id.editLat3)).setText("1300");
        ((EditText) a.findViewById(R.id.editLon3)).setText("");
        // No hemisphere click here, so the values stay positive: 1*10000 + 1300 = 11300, and the
        // cleared longitude fraction gives 126*600000 + 45*10000.
        click(a, R.id.btnSave);
        struct.struct_wpt w = UserData.getWptList(path).get(0);
        assertEquals(1 * 10000 + 1300, w.ns);
        assertEquals(126 * 600000 + 45 * 10000, w.we);

        // A confirmed delete of the only waypoint leaves the file with no waypoints.
        click(a, R.id.btnBtm02);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(UserData.getWptList(path).isEmpty());
    }
}
