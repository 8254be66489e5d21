/*
 * Lists the files in a save folder that the native StellaJNI library accepts as loadable data,
 * lets the user pick two of them, and merges them into a new file with a user-given name.
 * initLayout scans the folder into arrFileItem through getFileList and binds it to
 * FileListAdapter. Row taps go through onItemClick to getFileItem, which fills two selection
 * slots; the adapter reads selPos1 and selPos2 to highlight rows. The combine button checks the
 * inputs, then combineWpt copies both files to temporary files, runs the native merge, renames the
 * first temporary file to the target and rescans the folder.
 */
package com.telroto.pegasus;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.snackbar.Snackbar;
import com.telroto.pegasus.common.CommonUtil;
import com.telroto.pegasus.common.FileComm;
import com.telroto.pegasus.struct.FileItem;
import com.dalsanex.StellaJNI;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class CombineActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "CombineActivity";
    public static final int _USER_WPT_ = 0;
    /**
     * Chooses which save path entry is scanned; only _USER_WPT_ (0) has its own case, and the
     * default case treats any other value the same way.
     */
    private int mMode = _USER_WPT_;
    private Context context;

    private Button btnBack;

    private TextView txtTitle;
    private TextView txtFile1;
    private TextView txtFile2;
    private EditText editCombine;
    private TextView generate_filename;
    private Button btnCombine;

    private ListView fileListView;
    private ProgressDialog progress;

    private FileListAdapter fileListAdapter;

    private boolean isProc;
    private String savePath;

    /**
     * Sum of getCount() over the picked files. initSelectFiles resets it, so it covers only the
     * current selection.
     */
    private int totalCnt = 0;

    private ConstraintLayout mainLayout;

    /**
     * Number of filled selection slots, from 0 to 2. A tap when both slots are full starts a new
     * selection.
     */
    private int selectCnt = 0;
    private ArrayList<FileItem> arrFileItem;

    private FileItem selFileItem1;
    private FileItem selFileItem2;
    /**
     * -1 means the slot is empty. No row index is -1, so the adapter then highlights no row for
     * that slot.
     */
    private int selPos1 = -1;
    private int selPos2 = -1;

    private String combineFileName = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_combine);

        context = this;


        initLayout();
        // Must run after initLayout, because it writes to txtFile1 and txtFile2, which are only
        // found there.
        initSelectFiles();


    }

    private void initLayout() {

        mainLayout = findViewById(R.id.mainLayout);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        txtTitle = findViewById(R.id.txtTitle);
        txtFile1 = findViewById(R.id.txtFile1);
        txtFile2 = findViewById(R.id.txtFile2);
        editCombine = findViewById(R.id.editCombine);
        // Limits the typed name to 8 characters. The ".mrk" extension is appended later and is not
        // counted.
        editCombine.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});

        generate_filename = findViewById(R.id.generate_filename);
        generate_filename.setSingleLine(true);
        generate_filename.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A marquee only scrolls while the view is selected, so this line starts the scrolling.
        generate_filename.setSelected(true);

        btnCombine = findViewById(R.id.btnCombine);
        btnCombine.setOnClickListener(this);

        //init Text
        txtTitle.setText(getString(R.string.combine_title));

        fileListView = findViewById(R.id.fileListView);
        fileListView.setOnItemClickListener(this);

        progress = new ProgressDialog(context);
        progress.setMessage(getString(R.string.combine_progress));
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        switch (mMode) {
            case _USER_WPT_:
            default:
                // mMode % 3 keeps the index within the first three entries of the returned array;
                // mode 0 uses entry 0. Names are later appended to savePath directly, so the path
                // must already end with a separator.
                savePath = CommonUtil.getSavePath(context)[mMode % 3];
                getFileList(savePath);
                break;
        }

        // Built after getFileList so that the adapter holds the list that was just scanned.
        fileListAdapter = new FileListAdapter(R.layout.file_item, arrFileItem);
        fileListView.setAdapter(fileListAdapter);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    private void getFileList(String path) {
        // The list is replaced before any early return, so callers always get a non-null list,
        // which is empty when the folder is missing or unreadable.
        arrFileItem = new ArrayList<>();
        File folder = new File(path);
        if (!folder.exists())
            return;
        if (!folder.isDirectory())
            return;

        // listFiles returns null when the path cannot be read, which also leaves an empty list.
        File[] fileList = folder.listFiles();
        if (fileList == null || fileList.length < 1)
            return;

        // File sorts by pathname, so rows appear in name order within the folder.
        Arrays.sort(fileList);

        for (File file : fileList) {
            String filePath = file.getPath();
            Log.d(TAG, "filePath : " + filePath);

            FileItem fileItem = new FileItem();
            StellaJNI stellaJNI = new StellaJNI();

            // Only files that FindLoadData accepts are listed. GetLoadDataInfo fills the item
            // first, and the path and display name are set afterwards.
            if (stellaJNI.FindLoadData(_USER_WPT_, file.getPath())) {
                stellaJNI.GetLoadDataInfo(fileItem);

                try {
                    fileItem.setPath(file.getAbsolutePath());
                    // Drops the last extension, so "route.mrk" becomes "route". A name with no dot
                    // gives lastIndexOf -1, substring throws, and the catch leaves that file out
                    // of the list.
                    fileItem.setFileName(file.getName().substring(0, file.getName().lastIndexOf(".")));

                    arrFileItem.add(fileItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While isProc is set, back only shows a Snackbar, and its action closes the screen.
        if (isProc) {
            Snackbar.make(mainLayout, R.string.sending_data, Snackbar.LENGTH_LONG)
                    .setAction(R.string.comm_config, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {

        InputMethodManager imm = null;
        switch (view.getId()) {
            case R.id.btnBack:
                if (isProc) {
                    Snackbar.make(mainLayout, R.string.sending_data, Snackbar.LENGTH_LONG)
                            .setAction(R.string.comm_config, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            }).show();
                } else {
                    finish();
                }
                break;
            case R.id.btnCombine:
                // Exactly two slots must be filled. One pick, or none, stops here.
                if (selectCnt != 2) {
                    Snackbar.make(mainLayout, R.string.not_select_file, Snackbar.LENGTH_LONG).show();
                    return;
                }

                String filename = editCombine.getText().toString();

                if (CommonUtil.isNull(filename)) {
                    Snackbar.make(mainLayout, R.string.combine_file_isnull, Snackbar.LENGTH_LONG).show();
                    return;
                }

                // For example, savePath ".../wpt/" with the name "trip" gives ".../wpt/trip.mrk".
                String createFile = savePath + filename + ".mrk";

                // An existing target is never overwritten; the user must choose another name.
                if (new File(createFile).exists()) {
                    Snackbar.make(mainLayout, R.string.file_exists, Snackbar.LENGTH_LONG).show();
                    return;
                }

                imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editCombine.getWindowToken(), 0);
                // The dialog is shown before combineWpt posts its work, so it can appear before
                // the work starts.
                progress.show();

                combineWpt(createFile);

                break;
            default:
                break;
        }
    }

    private void combineWpt(String createFile) {

        // The Handler uses the main thread's looper, so the merge runs on the UI thread after a
        // 500 ms delay. The delay lets the progress dialog draw, and the UI stays blocked until
        // run() returns.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String tempPath = savePath + "tempWpt";
                String tempPath2 = savePath + "tempWpt2";

                //하나로 합쳐질 파일을 삭제한다.
                File temp1 = new File(tempPath);
                // Leftovers from an earlier run are removed, so the copies below start from fresh
                // files.
                if (temp1.exists())
                    temp1.delete();

                File temp2 = new File(tempPath2);
                if (temp2.exists())
                    temp2.delete();

                String filePath1 = selFileItem1.getPath();
                String filePath2 = selFileItem2.getPath();

                // The native merge works on copies, so the two source files stay as they were.
                FileComm.copyFile(filePath1, tempPath);
                FileComm.copyFile(filePath2, tempPath2);

                StellaJNI stellaJNI = new StellaJNI();

                stellaJNI.PegasusCombineWpt(tempPath, tempPath2);

                // The first temporary file becomes the new file, so the merge result is taken from
                // tempPath. The second temporary file is then deleted.
                temp1.renameTo(new File(createFile));
                temp2.delete();

                // The folder is rescanned so the new file appears, and a new adapter is set
                // because arrFileItem now refers to a new list. The picks are cleared, since their
                // rows may have moved.
                getFileList(savePath);
                initSelectFiles();
                fileListAdapter = new FileListAdapter(R.layout.file_item, arrFileItem);
                fileListView.setAdapter(fileListAdapter);

                progress.dismiss();

            }
        }, 500);

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Taps are ignored while isProc is set.
        if (isProc)
            return;

        getFileItem(i);
    }

    private void getFileItem(int pos) {
        // Clamps an out-of-range index to the last row; with 5 items, position 7 becomes 4.
        if (pos >= arrFileItem.size())
            pos = arrFileItem.size() - 1;

        FileItem fileItem = arrFileItem.get(pos);

        // Slots fill in turn: the first tap fills slot 1 and the second fills slot 2. A third tap
        // clears both and fills slot 1 again. Tapping the same row twice puts the same file in
        // both slots.
        if (selectCnt == 0) {
            selPos1 = pos;

            selFileItem1 = fileItem;
            txtFile1.setText(fileItem.getFileName());
            totalCnt += fileItem.getCount();
            selectCnt = 1;
        } else if (selectCnt == 1) {
            selPos2 = pos;

            selFileItem2 = fileItem;
            txtFile2.setText(fileItem.getFileName());
            totalCnt += fileItem.getCount();
            selectCnt = 2;
        } else {
            initSelectFiles();

            selPos1 = pos;

            selFileItem1 = fileItem;
            txtFile1.setText(fileItem.getFileName());
            totalCnt += fileItem.getCount();
            selectCnt = 1;
        }

        fileListView.setSelection(pos);
        // Redraws the rows so the highlight follows the new selPos1 and selPos2.
        fileListAdapter.notifyDataSetChanged();
    }

    private void initSelectFiles() {
        totalCnt = 0;
        selectCnt = 0;

        // Empty placeholders are used rather than null, so the slots always hold an object.
        selFileItem1 = new FileItem();
        selFileItem2 = new FileItem();

        selPos1 = -1;
        selPos2 = -1;

        txtFile1.setText("");
        txtFile2.setText("");
    }


    /**
     * Inner class, so getView can read the activity's context and its selPos1 and selPos2 fields
     * directly.
     */
    class FileListAdapter extends BaseAdapter {

        private ArrayList<FileItem> listItems;
        private int resId;

        private TextView txtFileName;

        private TextView txtDatum;

        private TextView txtCount;

        public FileListAdapter(int resId, ArrayList<FileItem> listItems) {
            this.resId = resId;
            this.listItems = listItems;
        }

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public Object getItem(int i) {
            return listItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // The condition is always true, so each call inflates a new row. Because of that, a
            // highlight set on one row never carries over to another row through view reuse.
            if (view == null || view != null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(resId, viewGroup, false);
            }

            // Only the picked rows get the baseFore background. The other rows keep the layout's
            // default, because each row is newly inflated.
            if (i == selPos1 || i == selPos2) {
                view.setBackground(getDrawable(R.color.baseFore));
            }

            txtFileName = view.findViewById(R.id.txtFileName);
            txtFileName.setText(listItems.get(i).getFileName());

            txtDatum = view.findViewById(R.id.txtDatum);
            txtDatum.setText(listItems.get(i).getDatum());

            txtCount = view.findViewById(R.id.txtCount);
            // Appending "" turns the int into a String, so setText shows the number itself instead
            // of treating it as a resource id.
            txtCount.setText(listItems.get(i).getCount() + "");

            return view;
        }
    }

}
