/*
 * Loads the waypoints of the file named in the launching intent through StellaJNI, keeps those
 * with a nonzero year in wptAllList, and shows them in a paged list with an editor for the
 * selected one. Control flows from the list back into the editor: whenever the adapter draws the
 * row at selPos while isChange is false, it copies that waypoint into selWpt and fills the name,
 * coordinate, date, time, shape and color fields. Save writes the fields back through the native
 * update and name calls. Add and delete go through native calls and then refresh the list, page
 * count and page label. The four bottom buttons mean add, delete and sort-mode in MODE_NONE, and
 * four sort keys in MODE_SORT. Holding the page buttons repeats page turns through a Handler loop
 * that starts on long click and stops on release.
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
import android.widget.AbsListView;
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
import com.dalsanex.StellaJNI;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;

public class EditWptActivity extends AppCompatActivity
    implements
        View.OnClickListener, View.OnTouchListener, View.OnLongClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "EditWptActivity";

    /**
     * mMode takes one of these two values and decides what the four bottom buttons do in onClick.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_SORT = 1;

    /**
     * Sort keys handled by sortWpt; SORT_NONE leaves the order unchanged.
     */
    private static final int SORT_NONE = 0;
    private static final int SORT_NAME = 1;
    private static final int SORT_TIME = 2;
    private static final int SORT_SHAPE = 3;
    private static final int SORT_COLOR = 4;

    /**
     * Intent extra key whose string value LoadWptStruct reads as the waypoint file name. The same
     * name is passed to the native add, update and delete calls.
     */
    public static final String EXTRA_WPT_FILE = "EXTRA_WPT_FILE";

    private Context context;

    private String wptFileName;
    private StellaJNI jni;

    /**
     * Waypoint count read back from the native side after load, add and delete.
     */
    private int m_nWptCount;
    /**
     * Backing list for WptAdapter. It holds slots in load order until sortWpt reorders them, and
     * selPos indexes into it.
     */
    private ArrayList<struct.struct_wpt> wptAllList;

    private Button btnBack;
    private TextView txtTitle;
    private TextView txtPageTitle;

    private ImageButton btnPrev;
    private ImageButton btnNext;

    private ListView wptListView;
    private WptAdapter wptAdapter;

    private EditText editWptName;
    private EditText editLat1;
    private EditText editLat2;
    private EditText editLat3;
    private TextView txtLat4;
    private EditText editLon1;
    private EditText editLon2;
    private EditText editLon3;
    private TextView txtLon4;
    private TextView txtDate;
    private TextView txtTime;
    private ImageButton btnShape;
    private ImageView imgShape;
    private ImageButton btnColor;
    private TextView txtColor;

    private Button btnSave;
    private Button btnBtm01;
    private Button btnBtm02;
    private Button btnBtm03;
    private Button btnBtm04;

    /**
     * Editable copy of the selected waypoint. The pickers and saveWpt change this copy, and
     * saveWpt then puts it into the list.
     */
    private struct.struct_wpt selWpt;
    /**
     * The list's own object for the selected waypoint, kept so deleteWpt can remove that exact
     * entry from wptAllList.
     */
    private struct.struct_wpt delWpt;
    /**
     * True while the user is editing. While it is set, getView does not reload the editor fields
     * when the list redraws, so typed values survive. Paging, row clicks, saving and sorting clear
     * it.
     */
    private boolean isChange;

    private final int shape = 0;
    private final int color = 0;

    private int mMode = 0;
    private int sortMode = 0;

    /**
     * currPage is 1-based, and totPage comes from getTotPage. selPos is the index of the selected
     * row in wptAllList.
     */
    private int currPage;
    private int totPage;
    private int currPos;
    private int selPos;

    /**
     * True while the page size is still being measured from the visible rows in onScroll.
     */
    private boolean isFirst;
    /**
     * State for repeating clicks while a page button is held: the Handler running clickRun, the
     * held view, and whether the finger is still down.
     */
    private Handler clickHandler;
    private View clickView;
    private boolean isLongClick = false;
    /**
     * Rows per page. It starts at 13 and is replaced by the number of rows that fit on screen once
     * the list scrolls.
     */
    private int pageCnt = 13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_wpt);

        context = this;

        // Created before InitLayout, because InitLayout loads the waypoints through it.
        jni = new StellaJNI();

        InitLayout();

        isChange = false;
    }

    private void InitLayout() {
        // action bar
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.edit_wpt_title);

        // Each page button gets touch, long-click and click listeners. The long click starts the
        // repeat loop, the touch release stops it, and the click turns one page.
        btnPrev = findViewById(R.id.btnPrev);
        btnPrev.setOnTouchListener(this);
        btnPrev.setOnLongClickListener(this);
        btnPrev.setOnClickListener(this);
        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnTouchListener(this);
        btnNext.setOnLongClickListener(this);
        btnNext.setOnClickListener(this);
        txtPageTitle = findViewById(R.id.txtPageTitle);

        // home
        editWptName = findViewById(R.id.editWptName);
        // Names must pass the letters/digits/underscore filter and are limited to 8 characters.
        editWptName.setFilters(new InputFilter[] { filter, new InputFilter.LengthFilter(8) });

        editLat1 = findViewById(R.id.editLat1);
        // Degrees, minutes and the 0 to 9999 fraction of a minute match the encoding saveWpt
        // builds.
        editLat1.setFilters(new InputFilter[]{new InputFilterMinMax("0","90")});
        editLat2 = findViewById(R.id.editLat2);
        editLat2.setFilters(new InputFilter[]{new InputFilterMinMax("0","59")});
        editLat3 = findViewById(R.id.editLat3);
        editLat3.setFilters(new InputFilter[]{new InputFilterMinMax("0","9999")});
        txtLat4 = findViewById(R.id.txtLat4);
        // The hemisphere labels are toggled by tapping rather than typed.
        txtLat4.setOnClickListener(this);

        editLon1 = findViewById(R.id.editLon1);
        editLon1.setFilters(new InputFilter[]{new InputFilterMinMax("0","180")});
        editLon2 = findViewById(R.id.editLon2);
        editLon2.setFilters(new InputFilter[]{new InputFilterMinMax("0","59")});
        editLon3 = findViewById(R.id.editLon3);
        editLon3.setFilters(new InputFilter[]{new InputFilterMinMax("0","9999")});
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

        // button layout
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
        // Every language except KO gets smaller bottom-button text.
        if(! CommonUtil.getLanguage().equals("KO")) {
            btnBtm01.setTextSize(14);
            btnBtm02.setTextSize(14);
            btnBtm03.setTextSize(14);
            btnBtm04.setTextSize(14);
        }

        // Tapping any text field marks an edit in progress, so list redraws stop refilling the
        // fields.
        editWptName.setOnClickListener(this);
        editLat1.setOnClickListener(this);
        editLat2.setOnClickListener(this);
        editLat3.setOnClickListener(this);
        editLon1.setOnClickListener(this);
        editLon2.setOnClickListener(this);
        editLon3.setOnClickListener(this);

        // The list must be loaded before the adapter below reads it. totPage is first set in
        // onScroll, once the page size is known.
        LoadWptStruct();

        currPage = 1;
        selPos = 0;

        isFirst = true;
        wptListView = findViewById(R.id.wptList);
        wptListView.setOnItemClickListener(this);
        wptListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This runs on scroll callbacks with visible rows until the rows no longer all fit.
                // The page size becomes the number of rows that fit on screen, or all rows while
                // they fit, and the page total is recomputed from it.
                if(isFirst && visibleItemCount > 0) {
                    pageCnt = visibleItemCount;
                    totPage = getTotPage();
                    setPageText(0);
                    isFirst = visibleItemCount == totalItemCount;
                }
            }
        });
        wptAdapter = new WptAdapter(R.layout.wpt_item);
        wptListView.setAdapter(wptAdapter);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Ceiling division of the row count by the page size. For example, 27 rows at 13 per page give
     * 2 + 1 = 3 pages, and an empty list gives 0.
     */
    private int getTotPage() {
        return wptAllList.size()/pageCnt + (wptAllList.size()%pageCnt == 0 ? 0 : 1);
    }

    /**
     * Opens the file in the native layer, then reads every slot index from 0 to 100019 through
     * setWptStruct. Only slots whose year is nonzero enter wptAllList. It returns the count the
     * native side reports.
     */
    private int LoadWptStruct() {
        wptFileName = getIntent().getStringExtra(EXTRA_WPT_FILE);
        Log.d(TAG, "wptFilename : " + wptFileName);

        jni.InitWayPoint(wptFileName);
        wptAllList = new ArrayList<>();

        for (int i = 0; i < 100020; i++) {
            setWptStruct(i, 0);
        }

        m_nWptCount = jni.GetWPTintField(StellaJNI.GET_WPT_CNT);
        Log.d(TAG, "Wpt Count : " + m_nWptCount);

        return m_nWptCount;
    }

    /**
     * Builds one waypoint from the native field getters (indices 0 to 14) for slot id. It appends
     * the waypoint to wptAllList only when undo is 0 and the year is nonzero; that year test is
     * how empty slots are skipped.
     */
    private void setWptStruct(int id, int undo) {
        struct thisStruct = new struct();
        struct.struct_wpt _oWpt = thisStruct.new struct_wpt();
        _oWpt.number = jni.GetWptStructData_I(0, id, undo);
        byte[] nm = new byte[ 30];
        // The 30-byte name is decoded as euc-kr for display. When its second byte is zero, the
        // char name from GetWPTName is used instead.
        jni.GetWPTNameByte(id, nm, undo);
        boolean have_name = (nm[1] != 0);
        _oWpt.hanname = CommonUtil.encodingString(nm, "euc-kr");
        jni.GetWPTName(id, _oWpt.name, undo);
        if (!have_name) _oWpt.hanname = new String(_oWpt.name);
        _oWpt.we = jni.GetWptStructData_I(1, id, undo);
        _oWpt.ns = jni.GetWptStructData_I(2, id, undo);
        _oWpt.depth = jni.GetWptStructData_I(3, id, undo);
        _oWpt.time.year = (short) jni.GetWptStructData_I(4, id, undo);
        _oWpt.time.month = (byte) jni.GetWptStructData_I(5, id, undo);
        _oWpt.time.day = (byte) jni.GetWptStructData_I(6, id, undo);
        _oWpt.time.hour = (byte) jni.GetWptStructData_I(7, id, undo);
        _oWpt.time.min = (byte) jni.GetWptStructData_I(8, id, undo);
        _oWpt.time.sec = (byte) jni.GetWptStructData_I(9, id, undo);
        _oWpt.time.xx = (byte) jni.GetWptStructData_I(10, id, undo);
        _oWpt.ftemp = jni.ftemp(id, undo);
        _oWpt.shape = jni.GetWptStructData_I(11, id, undo);
        _oWpt.color = jni.GetWptStructData_I(12, id, undo);
        _oWpt.route = jni.GetWptStructData_I(13, id, undo);
        _oWpt.hide = jni.GetWptStructData_I(14, id, undo);
        if (undo == 0 && _oWpt.time.year != 0) {
            wptAllList.add(_oWpt);
        }
    }

    private void setPageText(int pos) {
        // A position maps to the page it sits on. For example, positions 0 to 12 are page 1 and
        // position 13 is page 2 when pageCnt is 13.
        currPage = pos/ pageCnt + 1;
        txtPageTitle.setText(getResources().getText(R.string.edit_wpt_page)+" " + currPage + "/" + totPage);
    }

    /**
     * selPos is set before the refresh, because getView compares rows against it to highlight the
     * row and load it into the editor. The list then scrolls to the row and the page label follows
     * it.
     */
    private void setPosition(int pos) {
        selPos = pos;
        wptAdapter.notifyDataSetChanged();
        wptListView.setSelection(pos);
        setPageText(pos);
    }

    /**
     * Returning false lets the click and long-click listeners still see the events. Actions not
     * listed in the switch are consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 터치 이벤트를 처리
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:       // 눌러졌을때
                // A press arms the repeat flag, and release or cancel clears it and cancels any
                // pending repeat.
                isLongClick = true;
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:         // 눌러졌다가 떼어졌을때
                isLongClick = false;
                if(clickHandler != null) {
                    clickHandler.removeCallbacks(clickRun);
                    clickHandler = null;
                }
                break;
            default:
                return true;
        }

        return false;
    }

    /**
     * Starts the repeat loop on the held button. The Handler is kept so onTouch can cancel it on
     * release.
     */
    @Override
    public boolean onLongClick(View v) {
        // 롱클릭 이벤트를 처리
        clickView = v;

        clickHandler = new Handler();
        clickHandler.post(clickRun);

        return false;
    }

    // 길게 누르고 있는 동안 클릭을 반복
    private final Runnable clickRun = new Runnable() {
        // Clicks once, then schedules itself again after 50 ms while the finger is down, so
        // holding for one second turns about 20 pages.
        public void run() {
            clickView.performClick();
            if (isLongClick) {
                clickHandler.postDelayed(this, 50);
            }
        }
    };

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // 액션바
            case R.id.btnBack:  // 뒤로 가기
                finish();
                break;
            // Paging clears isChange, so the first row of the new page refills the editor and
            // unsaved edits are dropped. Focus moves to the page title, away from the text fields.
            case R.id.btnPrev:  // 이전 페이지
                isChange = false;
                requestFocus();
                // Paging wraps around, and the new selection is the first row of the page. For
                // example, page 3 at 13 rows per page selects position 26.
                if (currPage > 1) currPage--;
                else currPage = totPage;
                setPosition((currPage-1) *pageCnt);
                break;
            case R.id.btnNext:  // 다음 페이지
                isChange = false;
                requestFocus();
                if (currPage < totPage) currPage++;
                else currPage = 1;
                setPosition((currPage-1) *pageCnt);
                break;
            // 웨이포인트 수정
            case R.id.btnSave:  // 데이터 저장
                requestFocus();
                // Save, delete and the pickers below work on the selected waypoint, and an empty
                // list has none.
                if (wptAllList.isEmpty()) break;
                isChange = false;
                saveWpt();
                saveDlg().show();
                break;
            // In MODE_NONE a successful add jumps to the last page and selects the new row. addWpt
            // appends that row at the end of wptAllList.
            case R.id.btnBtm01: // 항목 추가, 정렬-이름
                requestFocus();
                if(mMode == MODE_NONE) {
                    if(addWpt() >= 0) {
                        totPage = getTotPage();
                        currPage = totPage;
                        setPosition(wptAllList.size()-1);
                    }
                    setPageText(selPos);
                } else sortWpt(sortMode = SORT_NAME);
                break;
            case R.id.btnBtm02: // 항목 삭제, 정렬-시간
                requestFocus();
                // 자료 삭제
                if(mMode == MODE_NONE) {
                    if (!wptAllList.isEmpty()) deleteDlg().show();
                } else sortWpt(sortMode = SORT_TIME);
                break;
            case R.id.btnBtm03: // 정렬, 정렬-모양
                requestFocus();
                if(mMode == MODE_NONE) {
                    // Called with the current mode, which is MODE_NONE here. It shows the sort
                    // labels and switches to MODE_SORT.
                    changeMode(mMode);
                } else sortWpt(sortMode = SORT_SHAPE);
                break;
            case R.id.btnBtm04: // 정렬-색상
                requestFocus();
                if(mMode != MODE_NONE) {
                    sortWpt(sortMode = SORT_COLOR);
                }
                break;
            // 시작 일반 편집
            case R.id.editWptName:
            case R.id.editLat1:
            case R.id.editLat2:
            case R.id.editLat3:
            case R.id.editLon1:
            case R.id.editLon2:
            case R.id.editLon3:
                // Clicking a field starts an edit, so redraws no longer overwrite it.
                isChange = true;
                break;
            case R.id.txtLat4:
                requestFocus();
                isChange = true;
                if (txtLat4.getText().toString().equals("N")) {
                    txtLat4.setText("S");
                } else {
                    txtLat4.setText("N");
                }
                break;
            case R.id.txtLon4:
                requestFocus();
                isChange = true;
                if (txtLon4.getText().toString().equals("W")) {
                    txtLon4.setText("E");
                } else {
                    txtLon4.setText("W");
                }
                break;
            case R.id.txtDate:
                requestFocus();
                if (wptAllList.isEmpty()) break;
                // DatePickerDialog months are 0-based while the waypoint stores 1 to 12. The
                // dialog is given month-1, and month+1 is stored back; picking March gives month
                // 2, stored as 3.
                new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        txtDate.setText(String.format("%04d.%02d.%02d", year, (month+1), day));
                        selWpt.time.year = (short)year;
                        selWpt.time.month = (byte)(month+1);
                        selWpt.time.day = (byte)day;
                        isChange = true;
                    }
                }, selWpt.time.year, selWpt.time.month-1, selWpt.time.day).show();
                break;
            case R.id.txtTime:
                requestFocus();
                if (wptAllList.isEmpty()) break;
                // The picker is in 24-hour mode. Seconds are left unchanged.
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
            case R.id.btnShape:
                requestFocus();
                if (wptAllList.isEmpty()) break;
                new WptDialog(context, WptDialog.DLG_SHAPE, selWpt.shape, new WptDialog.OnSelectListener() {
                    @Override
                    public void onSelect(int which) {
                        // A negative index means nothing was chosen. Taking the index modulo 16
                        // keeps it inside the 16-entry symbol table.
                        if (which < 0) return;

                        selWpt.shape = which % 16;
                        imgShape.setImageDrawable(getDrawable(struct.symbolPtr[which % 16]));
                        isChange = true;
                    }
                }).show();
                break;
            case R.id.btnColor:
                requestFocus();
                if (wptAllList.isEmpty()) break;
                new WptDialog(context, WptDialog.DLG_COLOR, selWpt.color, new WptDialog.OnSelectListener() {
                    @Override
                    public void onSelect(int which) {
                        if (which < 0) return;

                        // The same modulo 16 keeps the color inside the 16-entry palette.
                        selWpt.color = which % 16;
                        txtColor.setBackgroundColor(struct.getPalette()[which % 16].getColor());
                        isChange = true;
                    }
                }).show();
                break;
            default:
                break;
        }
    }

    /**
     * Moves focus onto the page title, taking it off whichever text field had it.
     */
    private void requestFocus() {
        txtPageTitle.requestFocus();
    }

    private void saveWpt() {

        // The name is stored in upper case.
        selWpt.name = editWptName.getText().toString().toUpperCase().toCharArray();

        // A cleared field counts as 0.
        int lat1 = Integer.valueOf("0" + editLat1.getText().toString());
        int lat2 = Integer.valueOf("0" + editLat2.getText().toString());
        int lat3 = Integer.valueOf("0" + editLat3.getText().toString());

        // Latitude is stored as whole ten-thousandths of a minute. For example, 37° 30' with a
        // fraction field of 5000 gives 37*600000 + 30*10000 + 5000 = 22505000. South negates it.
        selWpt.ns = lat1*(60*10000) + lat2*10000 + lat3;
        if (txtLat4.getText().toString().equals("S")) {
            selWpt.ns = selWpt.ns * -1;
        }

        int lon1 = Integer.valueOf("0" + editLon1.getText().toString());
        int lon2 = Integer.valueOf("0" + editLon2.getText().toString());
        int lon3 = Integer.valueOf("0" + editLon3.getText().toString());

        // Longitude uses the same encoding. For example, 127° 5' with fraction 0 gives 127*600000
        // + 5*10000 = 76250000, and W negates it.
        selWpt.we = lon1*(60*10000) + lon2*10000 + lon3;
        if (txtLon4.getText().toString().equals("W")) {
            selWpt.we = selWpt.we * -1;
        }

        // C Library에 전달
        char[] nm = new char[struct.WPT_NAME_LEN];
        for (int i = 0; i < struct.WPT_NAME_LEN; i++) {
            if (i < selWpt.name.length) {
                if (selWpt.name[i] != 0) nm[i] = selWpt.name[i];
            }
        }
        jni.PegasusUpdateWpt(wptFileName, selWpt.number, selWpt.we, selWpt.ns, nm, selWpt.color, selWpt.shape, selWpt.time);
        try {
            // Square brackets are removed, and the name is written again as euc-kr bytes in a
            // 30-byte buffer. The name filter allows at most 8 characters from letters, digits and
            // underscore.
            byte[] encString = editWptName.getText().toString().replaceAll("\\[","").replaceAll("\\]","").getBytes("euc-kr");
            byte[] ptr = new byte[30];
            for (int i = 0; i < encString.length; i++) {
                ptr[i] = encString[i];
            }
            jni.SetWPTNameByte(selWpt.number, ptr, 0);
        } catch(UnsupportedEncodingException e) {
            // If euc-kr is not available, the name becomes the waypoint number padded to six
            // digits, so 42 becomes "000042".
            String plainName = String.format("%06d", selWpt.number);
            jni.SetWPTName(selWpt.number, plainName.toCharArray(), 0);
            e.printStackTrace();
        }
        // The display name is read back from the native side, so the list shows what was actually
        // stored.
        byte[] nm2 = new byte[ 30];
        jni.GetWPTNameByte(selWpt.number, nm2, 0);
        selWpt.hanname = CommonUtil.encodingString(nm2, "euc-kr");

        // The edited copy replaces the list entry at the selected row.
        wptAllList.set(selPos, selWpt);
        wptAdapter.notifyDataSetChanged();
    }

    /**
     * Confirmation shown after a save. Its button only closes the dialog.
     */
    private AlertDialog saveDlg() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(EditWptActivity.this);
        dlg.setTitle(R.string.dialog_userdata_edit)           // 제목
                .setMessage(R.string.dialog_userdata_edit_msg)       // 메시지
                .setPositiveButton(R.string.comm_config, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which){
                    }
                });

        return dlg.create();
    }

    private AlertDialog deleteDlg() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(EditWptActivity.this);
        dlg.setTitle(R.string.dialog_userdata_del)           // 제목
                .setMessage(R.string.dialog_userdata_del_msg)       // 메시지
                .setNegativeButton(R.string.comm_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which){
                    }
                })
                .setPositiveButton(R.string.comm_config, new DialogInterface.OnClickListener() {
                    // Deleting recomputes the page count and redraws. The redraw selects whichever
                    // row now sits at selPos and loads it into the editor.
                    public void onClick(DialogInterface dialog, int which){
                        deleteWpt(selWpt.number);
                        totPage = getTotPage();
                        wptAdapter.notifyDataSetChanged();
                        setPageText(selPos);
                    }
                });

        return dlg.create();
    }

    // 웨이포인트 삭제
    private boolean deleteWpt(int num) {
        boolean retVal = false;

        // The native file is changed first. The list entry is removed only if the native delete
        // succeeds.
        retVal = jni.PegasusDeleteWpt(wptFileName, num);

        // 리스트 업데이트
        if(retVal) {
            wptAllList.remove(delWpt);
        } else {
            Toast.makeText(context, getResources().getText(R.string.tst_delete_fail) + new String(selWpt.name), Toast.LENGTH_SHORT).show();
        }
        m_nWptCount = jni.GetWPTintField(StellaJNI.GET_WPT_CNT);

        // 선택 위치가 목록 밖이면 한 칸 앞으로
        // If the deleted row was the last one, the selection moves back one row so it stays inside
        // the list.
        if(wptAllList.size() <= selPos) selPos--;

        return retVal;
    }

    /**
     * Refuses to add once the native count reaches WPT_MAX. Otherwise it creates a waypoint with
     * fixed default coordinates, shape and color 0, and the current date and time; Calendar.MONTH
     * is 0-based, so 1 is added. It returns the new slot index from the native add. On success
     * that slot is read back with setWptStruct, which appends it to the end of wptAllList.
     */
    private int addWpt() {
        int retVal = -1;
        if (jni.Get_m_nWptCount() >= struct.WPT_MAX) {
            Toast.makeText(context, R.string.tst_wpt_full, Toast.LENGTH_SHORT).show();
        } else {
            struct tmpStruct = new struct();
            struct.struct_wpt _oWpt = tmpStruct.new struct_wpt();
            _oWpt.we = 76057510;
            _oWpt.ns = 22511030;
            _oWpt.color = 0;
            _oWpt.shape = 0;
            Calendar now = Calendar.getInstance();
            _oWpt.time.year = (short) now.get(Calendar.YEAR);
            _oWpt.time.month = (byte) (now.get(Calendar.MONTH) + 1);
            _oWpt.time.day = (byte) now.get(Calendar.DAY_OF_MONTH);
            _oWpt.time.hour = (byte) now.get(Calendar.HOUR_OF_DAY);
            _oWpt.time.min = (byte) now.get(Calendar.MINUTE);

            retVal = jni.PegasusAddWpt(wptFileName, _oWpt.we, _oWpt.ns, null, _oWpt.color, _oWpt.shape, 0, _oWpt.time, false);
            if (retVal > -1) {
                    setWptStruct(retVal, 0);
                    m_nWptCount = jni.GetWPTintField(StellaJNI.GET_WPT_CNT);
                }
            }
        return retVal;
    }

    /**
     * Expects the current mode as its argument. MODE_NONE shows the four sort labels and switches
     * to MODE_SORT. Any other mode restores the add, delete and sort labels, blanks the fourth
     * button, resets sortMode and switches back to MODE_NONE.
     */
    private void changeMode(int _mode) {

        if(_mode == MODE_NONE) {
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
     * Sorts wptAllList in place by the chosen key, and then always leaves sort mode.
     * Collections.sort is stable, so waypoints with equal keys keep their previous order.
     */
    private void sortWpt(int _mode) {
        switch (_mode) {
            case SORT_NAME:
                Collections.sort(wptAllList, new Comparator<struct.struct_wpt>() {
                    @Override
                    public int compare(struct.struct_wpt _prev, struct.struct_wpt _curr) {
                        // Names are compared as strings made from the full char arrays, including
                        // any trailing characters.
                        String prev = String.valueOf(_prev.name);
                        String curr = String.valueOf(_curr.name);

                        return (prev.compareTo(curr));
                    }
                });
                break;
            case SORT_TIME:
                Collections.sort(wptAllList, new Comparator<struct.struct_wpt>() {
                    @Override
                    public int compare(struct.struct_wpt _prev, struct.struct_wpt _curr) {
                        // Builds a minute count with 31-day months and 365-day years, and leaves
                        // seconds out. For example, 2024-01-02 03:04 gives 4 + 180 + 2880 + 44640
                        // + 2024*525600 = 1063862104.
                        Integer prev = _prev.time.min
                                + _prev.time.hour *60
                                + _prev.time.day *60*24
                                + _prev.time.month *60*24*31
                                + _prev.time.year *60*24*365;

                        Integer curr = _curr.time.min
                                + _curr.time.hour *60
                                + _curr.time.day *60*24
                                + _curr.time.month *60*24*31
                                + _curr.time.year *60*24*365;

                        return (prev.compareTo(curr));
                    }
                });
                break;
            case SORT_SHAPE:
                Collections.sort(wptAllList, new Comparator<struct.struct_wpt>() {
                    @Override
                    public int compare(struct.struct_wpt _prev, struct.struct_wpt _curr) {
                        // Shape and color are compared modulo 16, the same index used to show
                        // them.
                        Integer prev = _prev.shape % 16;
                        Integer curr = _curr.shape % 16;

                        return (prev.compareTo(curr));
                    }
                });
                break;
            case SORT_COLOR:
                Collections.sort(wptAllList, new Comparator<struct.struct_wpt>() {
                    @Override
                    public int compare(struct.struct_wpt _prev, struct.struct_wpt _curr) {
                        Integer prev = _prev.color % 16;
                        Integer curr = _curr.color % 16;

                        return (prev.compareTo(curr));
                    }
                });
                break;
            case SORT_NONE:
            default:
                break;
        }
        // After sorting, the row at the same position is reselected, which may now hold a
        // different waypoint, so unsaved edits are dropped as paging drops them. The buttons then
        // return to the add/delete/sort labels.
        isChange = false;
        setPosition(selPos);
        changeMode(mMode);
    }

    /**
     * Tapping a row drops any unsaved edit and selects the row. The adapter refresh then loads it
     * into the editor and highlights it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        isChange = false;
        selPos = position;
        wptListView.setSelection(selPos);
        wptAdapter.notifyDataSetChanged();

    }

    /**
     * The waypoint and its time are both cloned, so the pickers and saveWpt change only the copy
     * until it is saved. delWpt keeps the original list object.
     */
    private void setSelectWpt(struct.struct_wpt _stWpt) {
        struct thisStruct = new struct();
        selWpt = thisStruct.new struct_wpt();
        selWpt = _stWpt.clone();
        selWpt.time = _stWpt.time.clone();
        delWpt = _stWpt;
        editWptName.setText(String.valueOf(selWpt.name).trim());
        // The converted string splits into degrees, minutes, fraction and hemisphere letter, and
        // these fill the four coordinate widgets in that order.
        String[] lat = CommonUtil.latLonToString(selWpt.ns, 0).split(",");
        String[] lon = CommonUtil.latLonToString(selWpt.we, 1).split(",");
        editLat1.setText(lat[0]);
        editLat2.setText(lat[1]);
        editLat3.setText(lat[2]);
        txtLat4.setText(lat[3]);
        editLon1.setText(lon[0]);
        editLon2.setText(lon[1]);
        editLon3.setText(lon[2]);
        txtLon4.setText(lon[3]);
        imgShape.setImageDrawable(getDrawable(struct.symbolPtr[selWpt.shape%16]));
        txtColor.setBackgroundColor(struct.getPalette()[selWpt.color%16].getColor());
        txtDate.setText(String.format("%04d.%02d.%02d", selWpt.time.year, selWpt.time.month, selWpt.time.day));
        txtTime.setText(String.format("%02d:%02d", selWpt.time.hour, selWpt.time.min));
    }

    /**
     * List adapter over wptAllList. Besides drawing rows, getView updates the page label and loads
     * the selected waypoint into the editor as rows are drawn.
     */
    class WptAdapter extends BaseAdapter {

        private TextView txtWptName;

        private final int resId;

        public WptAdapter(int layout) {
            this.resId = layout;
        }

        @Override
        public int getCount() {
            return wptAllList.size();
        }

        @Override
        public Object getItem(int position) {
            return wptAllList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            LayoutInflater inflater =
                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row view is inflated on every call, so the passed-in view is not reused.
            view = inflater.inflate(resId, parent, false);

            txtWptName = view.findViewById(R.id.txtWptName);

            txtWptName.setText(String.valueOf(wptAllList.get(position).hanname));

            // Drawing the first row of a page updates the page label to that page.
            if (position % pageCnt == 0) {
                setPageText(position);
            }
            // The selected row fills the editor only when no edit is in progress, so typed values
            // are not overwritten by redraws.
            if(position == selPos && !isChange) {
                setSelectWpt(wptAllList.get(position));
                view.setBackground(getDrawable(R.color.baseFore));
            }

            return view;
        }
    }


    /**
     * Rejects an entire insertion if any character is not a letter, digit or underscore, so
     * pasting "AB-1" inserts nothing. Deletions arrive with an empty source; returning "" for them
     * still removes the text.
     */
    protected InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Pattern ps = Pattern.compile("^[a-zA-Z0-9_]+$");
            if (!ps.matcher(source).matches()) {
                return "";
            }
            return null;
        }
    };
}
