/*
 * Edits a waypoint file through native calls. onCreate loads each waypoint record with a nonzero
 * year into wptAllList and shows it ten rows per page in a ListView. While drawing the selected
 * row, the adapter copies that waypoint into selWpt and fills the edit form. Taps, pickers and
 * dialogs change selWpt and set isChange, which stops later redraws from overwriting the form, and
 * Save writes selWpt back through the native update and into wptAllList. Paging, adding, deleting
 * and sorting all rebuild the page through getPageList, so currPage, selPos and m_nWptCount must
 * agree before it runs. In one mode three bottom buttons add, delete and switch mode, and in the
 * other all four pick a sort key.
 */
package com.telroto.pegasus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telroto.pegasus.common.CommonUtil;
import com.telroto.pegasus.common.InputFilterMinMax;
import com.telroto.pegasus.dialog.WptDialog;
import com.telroto.pegasus.struct.struct;
import com.telroto.pegasus.struct.struct.struct_wpt;
import com.dalsanex.StellaJNI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;

/**
 * Registers itself as the click, touch, long-click and item-click listener, so onClick can
 * dispatch on view id for each control. onTouch and onLongClick together give Prev and Next a
 * press-and-hold repeat.
 */
public class EditWptActivityOrg extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "EditWptActivity";
    private Context context;
    /**
     * LoadWptStruct calls InitWayPoint on it with the file name before the first waypoint read.
     */
    private StellaJNI jni;

    private TextView txtTitle;
    private ImageButton btnPrev, btnNext;
    private TextView txtPageTitle;
    private EditText editWptName, editLat1, editLat2, editLat3, editLon1, editLon2, editLon3;
    private TextView txtLat4, txtLon4, txtDate, txtTime, txtColor;
    private ImageButton btnShape, btnColor;
    private ImageView imgShape;
    private Button btnSave;
    private Button btnBtm01, btnBtm02, btnBtm03, btnBtm04;
    /**
     * Rows per page, used by getTotPage, getPageList, saveWpt and the add and delete selection
     * math. The literal 9 used for the last row of a page equals PAGE_CNT - 1.
     */
    private static final int PAGE_CNT = 10;
    private ListView wptListView;
    private WptAdapter wptAdapter;
    /**
     * currPage counts from 1. totPage is 0 when m_nWptCount is 0, and the Prev wrap in onClick
     * checks for that case.
     */
    private int currPage, totPage;

    private String wptFileName;
    /**
     * Waypoint count as the native layer reports it, re-read after each add and delete. getTotPage
     * uses it rather than wptAllList.size().
     */
    private int m_nWptCount;
    /**
     * Holds the shown waypoints in display order, and sortWpt reorders it in place.
     */
    private ArrayList<struct_wpt> wptAllList;
    /**
     * A slice of wptAllList that getPageList rebuilds as a new list; its elements are the same
     * objects.
     */
    private ArrayList<struct_wpt> pageList;
    /**
     * Editable copy of the selected row, made by setSelectWpt with its time cloned separately.
     * Form and picker changes go here until saveWpt stores it in the list.
     */
    private struct_wpt selWpt;
    /**
     * Row index within the current page, normally 0 to PAGE_CNT - 1. The matching list index is
     * (currPage - 1) * PAGE_CNT + selPos.
     */
    private int selPos;
    private final int shape = 0, color = 0;
    /**
     * The list entry itself behind the selected row, not the copy, so deleteWpt can remove that
     * exact object from wptAllList.
     */
    private struct_wpt delWpt;
    /**
     * mMode decides what the bottom buttons do. sortMode records the last sort key chosen.
     */
    private int mMode = 0, sortMode = 0;
    /**
     * isChange marks unsaved edits in selWpt, and while it is true getView does not reload the
     * selected row into the form. isLongClick is true from touch-down until release and keeps
     * clickRun repeating.
     */
    private boolean isChange, isLongClick = false;

    private View clickView;
    /**
     * Non-null only while a repeat is running, which tells onTouch whether there is one to cancel.
     */
    private Handler clickHandler;

    /**
     * Repeats the held button's click every 50 ms. onLongClick posts it once, each run re-posts
     * itself while isLongClick stays true, and onTouch clears the flag and removes the pending
     * post on release.
     */
    private final Runnable clickRun = new Runnable() {
        @Override
        public void run() {
            clickView.performClick();
            if (isLongClick) {
                clickHandler.postDelayed(this, 50);
            }
        }
    };

    /**
     * Values of mMode; changeMode toggles between them.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_SORT = 1;

    /**
     * Keys passed to sortWpt. SORT_NONE matches no case there, so it leaves the order unchanged.
     */
    private static final int SORT_NONE = 0;
    private static final int SORT_NAME = 1;
    private static final int SORT_TIME = 2;
    private static final int SORT_SHAPE = 3;
    private static final int SORT_COLOR = 4;

    private static final int ADD_WPT = 0;
    private static final int ADD_NAV_POINT = 1;
    private static final int IS_WPT_POS = 2;
    private static final int ADD_WPT2 = 3;
    private static final int ADD_NAV_POINT2 = 4;
    private static final int ADD_WPT3 = 5;
    private static final int ADD_NAV_POINT3 = 6;
    private static final int ADD_WPT_FISH = 7;
    private static final int ADD_PEGASUS_WPT = 8;

    /**
     * Intent extra carrying the waypoint file name. LoadWptStruct reads it, and the same name goes
     * to the native init, add, update and delete calls.
     */
    public static final String EXTRA_WPT_FILE = "EXTRA_WPT_FILE";

    /**
     * Tests the whole inserted chunk against letters and digits. A failing chunk is replaced with
     * nothing, while null keeps the input as typed, so pasting "AB-1" drops all four characters. A
     * deletion has an empty source and also fails the test, but an empty replacement still removes
     * the text.
     */
    protected InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
            if (!ps.matcher(source).matches()) {
                return "";
            }
            return null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_wpt);
        context = this;

        // Created before InitLayout, because LoadWptStruct reads the waypoints through it.
        jni = new StellaJNI();

        InitLayout();
        // Runs after InitLayout has set currPage and totPage. isChange starts false, so the first
        // getView fills the form from row 0.
        setPageText();
        isChange = false;
    }

    /**
     * Binds views and listeners, then loads the data and shows page 1. Only Prev and Next get
     * touch and long-click listeners, so only they repeat while held.
     */
    private void InitLayout() {
        txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.edit_wpt_title);
        btnPrev = findViewById(R.id.btnPrev);
        btnPrev.setOnTouchListener(this);
        btnPrev.setOnLongClickListener(this);
        btnPrev.setOnClickListener(this);
        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnTouchListener(this);
        btnNext.setOnLongClickListener(this);
        btnNext.setOnClickListener(this);
        txtPageTitle = findViewById(R.id.txtPageTitle);
        editWptName = findViewById(R.id.editWptName);
        // The name allows letters and digits only, up to 8 characters; saveWpt uppercases it.
        editWptName.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(8)});
        editLat1 = findViewById(R.id.editLat1);
        // Each coordinate part gets an InputFilterMinMax with the bounds given here: degrees,
        // minutes 0-59 and a four-digit fraction, the parts saveWpt packs.
        editLat1.setFilters(new InputFilter[]{new InputFilterMinMax("0", "90")});
        editLat2 = findViewById(R.id.editLat2);
        editLat2.setFilters(new InputFilter[]{new InputFilterMinMax("0", "59")});
        editLat3 = findViewById(R.id.editLat3);
        editLat3.setFilters(new InputFilter[]{new InputFilterMinMax("0", "9999")});
        // onClick toggles the hemisphere letter on tap, and saveWpt reads it to pick the sign.
        txtLat4 = findViewById(R.id.txtLat4);
        txtLat4.setOnClickListener(this);

        editLon1 = findViewById(R.id.editLon1);
        editLon1.setFilters(new InputFilter[]{new InputFilterMinMax("0", "180")});
        editLon2 = findViewById(R.id.editLon2);
        editLon2.setFilters(new InputFilter[]{new InputFilterMinMax("0", "59")});
        editLon3 = findViewById(R.id.editLon3);
        editLon3.setFilters(new InputFilter[]{new InputFilterMinMax("0", "9999")});
        txtLon4 = findViewById(R.id.txtLon4);
        txtLon4.setOnClickListener(this);
        txtDate = findViewById(R.id.txtDate);
        txtDate.setOnClickListener(this);
        txtTime = findViewById(R.id.txtTime);
        txtTime.setOnClickListener(this);
        btnShape = findViewById(R.id.btnShape);
        btnShape.setOnClickListener(this);
        btnColor = findViewById(R.id.btnColor);
        btnColor.setOnClickListener(this);
        imgShape = findViewById(R.id.imgShape);
        txtColor = findViewById(R.id.txtColor);
        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
        btnBtm01 = findViewById(R.id.btnBtm01);
        btnBtm02 = findViewById(R.id.btnBtm02);
        btnBtm03 = findViewById(R.id.btnBtm03);
        btnBtm04 = findViewById(R.id.btnBtm04);
        btnBtm01.setOnClickListener(this);
        btnBtm02.setOnClickListener(this);
        btnBtm03.setOnClickListener(this);
        btnBtm04.setOnClickListener(this);
        // The edit fields listen for clicks only so that onClick can set isChange.
        editWptName.setOnClickListener(this);
        editLat1.setOnClickListener(this);
        editLat2.setOnClickListener(this);
        editLat3.setOnClickListener(this);
        editLon1.setOnClickListener(this);
        editLon2.setOnClickListener(this);
        editLon3.setOnClickListener(this);

        // Loads wptAllList and m_nWptCount before the pages are computed. Page 1 then gets up to
        // PAGE_CNT entries, fewer for a shorter list, and none for an empty one.
        LoadWptStruct();
        currPage = 1;
        totPage = getTotPage();
        selPos = 0;

        pageList = new ArrayList<>();
        for (int i = 0; i < PAGE_CNT && i < wptAllList.size(); i++) pageList.add(wptAllList.get(i));
        wptListView = findViewById(R.id.wptList);
        wptListView.setOnItemClickListener(this);
        // The adapter gets pageList itself; getPageList later swaps in a new list through
        // setPageList.
        wptAdapter = new WptAdapter(R.layout.wpt_item, pageList);
        wptListView.setAdapter(wptAdapter);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Ceiling division of m_nWptCount by PAGE_CNT: 25 waypoints give 2 + 1 = 3 pages, 20 give 2,
     * and 0 gives 0.
     */
    private int getTotPage() {
        return m_nWptCount / PAGE_CNT + ((m_nWptCount % PAGE_CNT != 0) ? 1 : 0);
    }

    /**
     * Reads the file name from the launching intent and initialises the native waypoint data with
     * it. It then probes slot indices 0 to 100019 and keeps those setWptStruct accepts. Returns
     * and stores the count the native layer reports.
     */
    public int LoadWptStruct() {
        wptFileName = getIntent().getStringExtra(EXTRA_WPT_FILE);
        Log.d(TAG, "wptFilename : " + wptFileName);

        jni.InitWayPoint(wptFileName);

        wptAllList = new ArrayList<>();

        for (int i = 0; i < 100020; i++) {
            setWptStruct(i, 0);
        }

        m_nWptCount = jni.GetWPTintField(StellaJNI.GET_WPT_CNT);

        Log.d(TAG, "m_nWptCount : " + m_nWptCount);
        return m_nWptCount;

    }

    /**
     * Builds one waypoint from slot id. GetWptStructData_I takes a field code: 0 number, 1 we, 2
     * ns, 3 depth, 4 to 10 the time parts, 11 shape, 12 color, 13 route, 14 hide. Name and ftemp
     * have their own calls. Accepted records are appended, so LoadWptStruct yields slot order and
     * addWpt puts the new slot last.
     */
    private void setWptStruct(int id, int undo) {
        struct element = new struct();
        struct_wpt wpt = element.new struct_wpt();

        wpt.number = jni.GetWptStructData_I(0, id, undo);

        // GetWPTName fills the char array in place. String.trim drops leading and trailing
        // characters up to U+0020, which covers spaces and NUL padding.
        jni.GetWPTName(id, wpt.name, undo);
        String name = new String(wpt.name).trim();
        wpt.name = name.toCharArray();

        wpt.we = jni.GetWptStructData_I(1, id, undo);
        wpt.ns = jni.GetWptStructData_I(2, id, undo);

        wpt.depth = jni.GetWptStructData_I(3, id, undo);

        // Narrowing casts: the year to short and the other time parts to byte.
        wpt.time.year = (short) jni.GetWptStructData_I(4, id, undo);
        wpt.time.month = (byte) jni.GetWptStructData_I(5, id, undo);
        wpt.time.day = (byte) jni.GetWptStructData_I(6, id, undo);
        wpt.time.hour = (byte) jni.GetWptStructData_I(7, id, undo);
        wpt.time.min = (byte) jni.GetWptStructData_I(8, id, undo);
        wpt.time.sec = (byte) jni.GetWptStructData_I(9, id, undo);
        wpt.time.xx = (byte) jni.GetWptStructData_I(10, id, undo);

        wpt.ftemp = jni.ftemp(id, undo);

        wpt.shape = jni.GetWptStructData_I(11, id, undo);
        wpt.color = jni.GetWptStructData_I(12, id, undo);

        wpt.route = jni.GetWptStructData_I(13, id, undo);
        wpt.hide = jni.GetWptStructData_I(14, id, undo);

        // Only undo == 0 records are shown here, and a zero year marks an unused slot.
        if (undo == 0 && wpt.time.year != 0) {
            //EditWpt에서는 Wpt데이터만 쓴다.
            wptAllList.add(wpt);
        }

    }

    /**
     * Shows the label and "current/total"; an empty list reads 1/0.
     */
    private void setPageText() {
        txtPageTitle.setText(getResources().getText(R.string.edit_wpt_page) + " " + currPage + "/" + totPage);
    }

    /**
     * Rebuilds pageList as indices fromIndex up to but not including toIndex of wptAllList; page 3
     * of 25 entries takes indices 20 to 24. The adapter is then redrawn, and that redraw loads the
     * selected row into the form when isChange is false.
     */
    private void getPageList() {
        int fromIndex = (currPage - 1) * PAGE_CNT;
        int toIndex = fromIndex + PAGE_CNT;
        if (toIndex >= wptAllList.size()) {
            // 마지막 페이지일 경우 남은 만큼만 출력
            toIndex = wptAllList.size();
        }

        pageList = new ArrayList<>();
        for (int i = fromIndex; i < toIndex; i++) {
            pageList.add(wptAllList.get(i));
        }

        // Keeps the selection on a shorter last page: selPos 7 on a 5-row page becomes 4. An empty
        // page sets it to -1.
        if (selPos >= pageList.size()) selPos = pageList.size() - 1;

        wptAdapter.setPageList(pageList);
        wptAdapter.notifyDataSetChanged();
        setPageText();
    }

    /**
     * ACTION_DOWN arms isLongClick, and release, hover-move or cancel disarms it and stops any
     * repeat. These return false so the view still runs its click and long-click handling; other
     * actions return true and are consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isLongClick = true;
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_CANCEL:
                isLongClick = false;
                if (clickHandler != null) {
                    // Stops the repeat loop on release or cancel; otherwise clickRun keeps paging
                    // forever.
                    clickHandler.removeCallbacks(clickRun);
                    clickHandler = null;
                }
                return false;
        }
        return true;
    }

    /**
     * Posts clickRun at once on a new Handler bound to the current thread's looper. Returning
     * false lets the normal click still fire on release.
     */
    @Override
    public boolean onLongClick(View view) {
        clickView = view;
        clickHandler = new Handler();
        clickHandler.post(clickRun);
        return false;
    }

    /**
     * Dispatches by view id. Prev and Next first drop pending edits so the redraw reloads the
     * selected row on the new page. selPos is kept, and getPageList clamps it.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnPrev:
                isChange = false;
                requestFocus();
                // Paging wraps around: Prev on page 1 goes to the last page, if there is one.
                if (currPage > 1) currPage--;
                else if (totPage > 0) currPage = totPage;
                getPageList();
                break;
            case R.id.btnNext:
                isChange = false;
                requestFocus();
                // Next wraps from the last page back to page 1; with zero pages currPage stays 1.
                if (currPage < totPage) currPage++;
                else currPage = 1;
                getPageList();
                break;
            case R.id.btnBtm01:
                requestFocus();
                if (mMode == MODE_NONE) {
                    // After a successful add the new waypoint is last, so the view jumps to the
                    // last page and its last row. 23 waypoints give selPos 23 % 10 - 1 = 2, and 30
                    // give -1, which becomes row 9.
                    if (addWpt() >= 0) {
                        totPage = getTotPage();
                        currPage = totPage;
                        selPos = m_nWptCount % PAGE_CNT - 1;
                        if (selPos < 0) selPos = 9;
                        getPageList();
                    } else {
                        // On a negative result, from a full list or a failed native add, only the
                        // page text is refreshed.
                        setPageText();
                    }
                } else {
                    sortMode = SORT_NAME;
                    sortWpt(sortMode);
                }
                break;
            case R.id.btnBtm02:
                requestFocus();
                if (mMode == MODE_NONE) {
                    // Delete asks for confirmation first; the dialog's positive button does the
                    // work.
                    if (!wptAllList.isEmpty()) deleteDlg().show();
                } else {
                    sortMode = SORT_TIME;
                    sortWpt(sortMode);
                }
                break;
            case R.id.btnBtm03:
                requestFocus();
                // Switches the bottom buttons to sort keys; changeMode receives the current mode
                // and flips mMode itself.
                if (mMode == MODE_NONE) changeMode(mMode);
                else {
                    sortMode = SORT_SHAPE;
                    sortWpt(sortMode);
                }
                break;
            case R.id.btnBtm04:
                requestFocus();
                if (mMode == MODE_NONE) {

                } else {
                    sortMode = SORT_COLOR;
                    sortWpt(sortMode);
                }
                break;
            case R.id.btnSave:
                requestFocus();
                // Save and the pickers below work on the selected waypoint, and an empty list has
                // none.
                if (wptAllList.isEmpty()) break;
                isChange = false;
                saveWpt();
                saveDlg().show();
                break;
            case R.id.btnShape:
                requestFocus();
                if (wptAllList.isEmpty()) break;
                // Opens on the current shape. A negative index means nothing was chosen, and the
                // result is reduced modulo 16 so it indexes struct.symbolPtr as setSelectWpt does.
                new WptDialog(context, WptDialog.DLG_SHAPE, selWpt.shape, new WptDialog.OnSelectListener() {
                    @Override
                    public void onSelect(int index) {
                        if (index < 0) return;
                        selWpt.shape = index % 16;
                        imgShape.setImageDrawable(getDrawable(struct.symbolPtr[selWpt.shape]));
                        isChange = true;
                    }
                }).show();
                break;
            case R.id.btnColor:
                requestFocus();
                if (wptAllList.isEmpty()) break;
                // Same flow for color, indexing struct.getPalette() modulo 16.
                new WptDialog(context, WptDialog.DLG_COLOR, selWpt.color, new WptDialog.OnSelectListener() {
                    @Override
                    public void onSelect(int index) {
                        if (index < 0) return;
                        selWpt.color = index % 16;
                        txtColor.setBackgroundColor(struct.getPalette()[selWpt.color].getColor());
                        isChange = true;
                    }
                }).show();
                break;
            case R.id.txtDate:
                requestFocus();
                if (wptAllList.isEmpty()) break;
                // The picker's month counts from 0 and the stored month from 1, so it goes in as
                // month - 1 and comes out as month + 1. A stored month of 3 opens the picker on
                // index 2, and picking index 2 stores 3.
                new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        txtDate.setText(String.format("%04d.%02d.%02d", year, month + 1, day));
                        selWpt.time.year = (short) year;
                        selWpt.time.month = (byte)(month + 1);
                        selWpt.time.day = (byte) day;
                        isChange = true;
                    }
                }, selWpt.time.year, selWpt.time.month - 1, selWpt.time.day).show();
                break;
            case R.id.txtTime:
                requestFocus();
                if (wptAllList.isEmpty()) break;
                // 24-hour picker. Only hour and minute change; the seconds in selWpt.time stay as
                // they were.
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int min) {
                        txtTime.setText(String.format("%02d:%02d", hour, min));
                        selWpt.time.hour = (byte) hour;
                        selWpt.time.min = (byte) min;
                        isChange = true;
                    }
                }, selWpt.time.hour, selWpt.time.min, true).show();
                break;
            case R.id.txtLat4:
                requestFocus();
                // A toggle counts as an edit, so the next redraw keeps the letter instead of
                // reloading it. Any text other than "N" becomes "N".
                isChange = true;
                if (txtLat4.getText().toString().equals("N")) txtLat4.setText("S");
                else txtLat4.setText("N");
                break;
            case R.id.txtLon4:
                requestFocus();
                isChange = true;
                if (txtLon4.getText().toString().equals("W")) txtLon4.setText("E");
                else txtLon4.setText("W");
                break;
            case R.id.editWptName:
            case R.id.editLat1:
            case R.id.editLat2:
            case R.id.editLat3:
            case R.id.editLon1:
            case R.id.editLon2:
            case R.id.editLon3:
                // Tapping a field marks the form as changed, so redraws don't replace what is
                // typed.
                isChange = true;
                break;
        }
    }

    /**
     * Moves focus to the page title, taking it off any edit field before a button acts.
     */
    private void requestFocus() {
        txtPageTitle.requestFocus();
    }

    /**
     * Packs the form into selWpt and sends it to the native update, keyed by selWpt.number. It
     * then replaces the list entry at the selected index and redraws, so setSelectWpt must already
     * have run for the current row.
     */
    private void saveWpt() {
        selWpt.name = editWptName.getText().toString().toUpperCase().toCharArray();
        // A cleared field counts as 0.
        int lat1 = Integer.valueOf("0" + editLat1.getText().toString());
        int lat2 = Integer.valueOf("0" + editLat2.getText().toString());
        int lat3 = Integer.valueOf("0" + editLat3.getText().toString());
        // Stores coordinates as integer ten-thousandths of a minute: degrees times 600000 plus
        // minutes times 10000 plus the four-digit fraction, in whole numbers. For example
        // 37° 30.5000' gives 37*600000 + 30*10000 + 5000 = 22505000. The sign carries the
        // hemisphere and is applied after the magnitude.
        selWpt.ns = lat1 * 600000 + lat2 * 10000 + lat3;
        // 10° 0.0000' S packs to 10 * 600000 = 6000000, which then becomes -6000000.
        if (txtLat4.getText().toString().equals("S")) selWpt.ns *= -1;
        int lon1 = Integer.valueOf("0" + editLon1.getText().toString());
        int lon2 = Integer.valueOf("0" + editLon2.getText().toString());
        int lon3 = Integer.valueOf("0" + editLon3.getText().toString());
        // Longitude packs the same way: 127° 5.0000' W gives -(127 * 600000 + 5 * 10000) =
        // -76250000.
        selWpt.we = lon1 * 600000 + lon2 * 10000 + lon3;
        if (txtLon4.getText().toString().equals("W")) selWpt.we *= -1;

        // Copies each non-NUL character to the same index of a WPT_NAME_LEN buffer. Positions
        // holding NUL or past the name stay zero, and a longer name is cut at the buffer length.
        char[] name = new char[struct.WPT_NAME_LEN];
        for (int i = 0; i < name.length; i++) {
            if (i < selWpt.name.length && selWpt.name[i] != 0x00) {
                name[i] = selWpt.name[i];
            }
        }

        jni.PegasusUpdateWpt(wptFileName, selWpt.number, selWpt.we, selWpt.ns, name, selWpt.color, selWpt.shape, selWpt.time);
        // List index of the edited row: page 3, row 4 gives 2 * 10 + 4 = 24.
        int fPos = (currPage - 1) * PAGE_CNT + selPos;
        // The list entry becomes selWpt itself. The following redraw, with isChange false, clones
        // it into a new selWpt.
        wptAllList.set(fPos, selWpt);
        getPageList();
    }

    /**
     * Only informs; its button does nothing more, since the save has already happened.
     */
    private AlertDialog saveDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_userdata_edit).setMessage(R.string.dialog_userdata_edit_msg)
                .setPositiveButton(R.string.comm_config, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        return builder.create();
    }

    /**
     * Cancel just closes the dialog. The positive button deletes the selected waypoint, then moves
     * currPage and selPos before redrawing.
     */
    private AlertDialog deleteDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_userdata_del).setMessage(R.string.dialog_userdata_del_msg)
                .setNegativeButton(R.string.comm_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).setPositiveButton(R.string.comm_config, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // deleteWpt re-reads m_nWptCount, so totPage and the checks below use the
                        // count after the removal.
                        deleteWpt(selWpt.number);
                        totPage = getTotPage();
                        // Equality means the removed item was the last one overall, so the
                        // selection moves back one row, or to the last row of the previous page.
                        // Page 1 has none before it, so its only row leaves the selection at -1.
                        if (m_nWptCount == (currPage - 1) * PAGE_CNT + selPos) {
                            // Example: with 21 waypoints and page 3 row 0 selected, the count
                            // drops to 20, which equals 2 * 10 + 0, so the selection moves to page
                            // 2 row 9.
                            if (selPos == 0 && currPage > 1) {
                                selPos = 9;
                                currPage--;
                            } else {
                                selPos--;
                            }
                        } else {
                            // On the last page, if the selection now lies past the last remaining
                            // row, it steps back one row. The final test skips this when the count
                            // fills whole pages, since the remainder minus 1 is then -1. With 15
                            // left, page 2 and selPos 6: 15 % 10 - 1 = 4 and 6 > 4, so selPos
                            // becomes 5, and getPageList clamps it to 4.
                            if (currPage >= totPage && selPos > m_nWptCount % PAGE_CNT - 1 && m_nWptCount % PAGE_CNT - 1 >= 0) {
                                selPos--;
                                if (selPos < 0) {
                                    selPos = 9;
                                    currPage = totPage;
                                }
                            }
                        }
                        getPageList();
                    }
                });
        return builder.create();
    }

    /**
     * Deletes by waypoint number in the native file. On success it removes delWpt, the list object
     * behind the selection; on failure it shows a toast with the selected name. The count is
     * re-read either way.
     */
    private boolean deleteWpt(int number) {
        boolean result = jni.PegasusDeleteWpt(wptFileName, number);

        if(result) {
            wptAllList.remove(delWpt);
        } else {
            Toast.makeText(context, getResources().getText(R.string.tst_delete_fail) + new String(selWpt.name), Toast.LENGTH_SHORT).show();
        }

        m_nWptCount = jni.GetWPTintField(StellaJNI.GET_WPT_CNT);

        return result;
    }

    /**
     * Refuses once the native count reaches struct.WPT_MAX. Otherwise it adds a waypoint with
     * fixed default coordinates, color 0, shape 0, a null name and the current local date and
     * time. Returns the new slot index, or a negative value on failure.
     */
    private int addWpt() {
        if (jni.Get_m_nWptCount() < struct.WPT_MAX) {

        } else {
            Toast.makeText(context, R.string.tst_wpt_full, Toast.LENGTH_SHORT).show();
            return -1;
        }

        struct element = new struct();
        struct_wpt wpt = element.new struct_wpt();
        wpt.we = 76057510;
        wpt.ns = 22511030;
        wpt.color = 0;
        wpt.shape = 0;

        Calendar now = Calendar.getInstance();
        wpt.time.year = (short) now.get(Calendar.YEAR);
        wpt.time.month = (byte)(now.get(Calendar.MONTH) + 1);  //month zero base
        wpt.time.day = (byte) now.get(Calendar.DAY_OF_MONTH);
        wpt.time.hour = (byte) now.get(Calendar.HOUR_OF_DAY);
        wpt.time.min = (byte) now.get(Calendar.MINUTE);

        int newIndex = jni.PegasusAddWpt(wptFileName, wpt.we, wpt.ns, null, wpt.color, wpt.shape, 0, wpt.time, false);

        if(newIndex > -1) {
            // Reads the stored record back by its new slot, so the list holds what the native
            // layer saved rather than the local wpt.
            setWptStruct(newIndex, 0);
        }

        m_nWptCount = jni.GetWPTintField(StellaJNI.GET_WPT_CNT);

        return newIndex;
    }

    /**
     * Relabels the bottom buttons for the mode being left: MODE_NONE shows the four sort keys, and
     * any other value restores add, delete and sort with the fourth blank and resets sortMode.
     * mMode then flips, so callers pass the current mode.
     */
    private void changeMode(int mode) {
        if (mode == MODE_NONE) {
            btnBtm01.setText(R.string.ewa_sort_name);
            btnBtm02.setText(R.string.ewa_sort_date);
            btnBtm03.setText(R.string.ewa_sort_shape);
            btnBtm04.setText(R.string.ewa_sort_color);
            btnBtm01.setVisibility(View.VISIBLE);
        } else {
            sortMode = SORT_NONE;
            btnBtm01.setText(R.string.btn_add_txt);
            btnBtm02.setText(R.string.btn_delete_txt);
            btnBtm03.setText(R.string.btn_sort_txt);
            btnBtm04.setText("");
        }
        mMode = (mMode == MODE_NONE) ? MODE_SORT : MODE_NONE;
    }

    /**
     * Sorts wptAllList in place by the chosen key, redraws the current page and returns the
     * buttons to the add and delete set. Collections.sort is stable, so equal keys keep their
     * earlier order.
     */
    private void sortWpt(int sMode) {
        switch (sMode) {
            case SORT_NAME:
                Collections.sort(wptAllList, new Comparator<struct_wpt>() {
                    @Override
                    public int compare(struct_wpt o1, struct_wpt o2) {
                        // Names compare by UTF-16 code units, so uppercase sorts before lowercase
                        // and "B10" before "B2".
                        return String.valueOf(o1.name).compareTo(String.valueOf(o2.name));
                    }
                });
                break;
            case SORT_TIME:
                Collections.sort(wptAllList, new Comparator<struct_wpt>() {
                    @Override
                    public int compare(struct_wpt o1, struct_wpt o2) {
                        // Zero-padded year, month, day, hour and minute strings make text order
                        // match time order: year 123, month 4, day 5, hour 6, minute 7 gives
                        // "012304050607". Seconds are ignored.
                        return String.format("%04d%02d%02d%02d%02d", o1.time.year, o1.time.month, o1.time.day, o1.time.hour, o1.time.min).
                                compareTo(String.format("%04d%02d%02d%02d%02d", o2.time.year, o2.time.month, o2.time.day, o2.time.hour, o2.time.min));
                    }
                });
                break;
            case SORT_SHAPE:
                Collections.sort(wptAllList, new Comparator<struct_wpt>() {
                    @Override
                    public int compare(struct_wpt o1, struct_wpt o2) {
                        // Reduces both values modulo 16, the same 16-entry range used for symbols
                        // and palette, so shapes that differ by 16 tie.
                        return Integer.valueOf(o1.shape % 16).compareTo(Integer.valueOf(o2.shape % 16));
                    }
                });
                break;
            case SORT_COLOR:
                Collections.sort(wptAllList, new Comparator<struct_wpt>() {
                    @Override
                    public int compare(struct_wpt o1, struct_wpt o2) {
                        return Integer.valueOf(o1.color % 16).compareTo(Integer.valueOf(o2.color % 16));
                    }
                });
                break;
        }
        // The row at selPos may now hold another waypoint, so unsaved edits are dropped as paging
        // drops them.
        isChange = false;
        getPageList();
        changeMode(mMode);
    }

    /**
     * Selecting a row drops unsaved edits and redraws, and the redraw loads the tapped row into
     * the form because isChange is now false.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        isChange = false;
        selPos = i;
        wptAdapter.notifyDataSetChanged();
    }

    /**
     * Called from getView for the selected row. selWpt becomes a clone of the entry with its time
     * cloned too, while delWpt keeps the entry itself. latLonToString gives four comma-separated
     * parts that fill the degree, minute and fraction fields and the hemisphere letter. Shape and
     * color are reduced modulo 16 before indexing the symbol and palette tables.
     */
    private void setSelectWpt(struct_wpt wpt) {
        struct element = new struct();
        selWpt = element.new struct_wpt();
        selWpt = wpt.clone();
        selWpt.time = wpt.time.clone();
        delWpt = wpt;
        editWptName.setText(String.valueOf(selWpt.name));
        String[] ns = CommonUtil.latLonToString(selWpt.ns, 0).split(",");
        String[] we = CommonUtil.latLonToString(selWpt.we, 1).split(",");
        editLat1.setText(ns[0]);
        editLat2.setText(ns[1]);
        editLat3.setText(ns[2]);
        txtLat4.setText(ns[3]);
        editLon1.setText(we[0]);
        editLon2.setText(we[1]);
        editLon3.setText(we[2]);
        txtLon4.setText(we[3]);
        imgShape.setImageDrawable(getDrawable(struct.symbolPtr[wpt.shape % 16]));
        txtColor.setBackgroundColor(struct.getPalette()[wpt.color % 16].getColor());
        txtDate.setText(String.format("%04d.%02d.%02d", wpt.time.year, wpt.time.month, wpt.time.day));
        txtTime.setText(String.format("%02d:%02d", wpt.time.hour, wpt.time.min));
    }

    /**
     * Adapter over the current page. Its getView also fills the edit form, because drawing the
     * selected row calls setSelectWpt.
     */
    class WptAdapter extends BaseAdapter {
        private ArrayList<struct_wpt> subPageList;
        private TextView txtWptName;
        private final int resId;

        public WptAdapter(int resource, ArrayList<struct_wpt> sub) {
            resId = resource;
            subPageList = sub;
        }

        /**
         * Replaces the backing list; callers then call notifyDataSetChanged, as getPageList does.
         */
        public void setPageList(ArrayList<struct_wpt> subPageList) {
            this.subPageList = subPageList;
        }

        @Override
        public int getCount() {
            return subPageList.size();
        }

        @Override
        public Object getItem(int i) {
            return subPageList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Inflates a new row on each call and sets its name. For row selPos with no pending edit,
         * it also loads that waypoint into the form and highlights the row; the other rows keep
         * the layout's background.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null || view != null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(resId, viewGroup, false);
            }

            struct_wpt subWpt = subPageList.get(i);
            txtWptName = view.findViewById(R.id.txtWptName);
            txtWptName.setText(String.valueOf(subWpt.name));

            // isChange keeps a redraw from replacing edited fields with the stored values.
            if (i == selPos && !isChange) {
                setSelectWpt(subWpt);
                view.setBackground(getDrawable(R.color.baseFore));
            }

            return view;
        }
    }
}
