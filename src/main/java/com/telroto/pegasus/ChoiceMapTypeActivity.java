/*
 * Lists saved data files of one kind and opens the chosen one on a map in normal or hybrid view.
 * onCreate binds the views, and initLayout reads EXTRA_SEND_MODE into mMode and sets Type. On
 * every resume onPostResume rebuilds arrFileItem through getFileList and attaches a new adapter.
 * getFileList keeps a file only if the native StellaJNI loader accepts it for Type, or, for
 * _USER_SET_, if isUserConfig matches its first characters. A row tap goes through getFileItem,
 * which stores the path and datum of the row and its index in selPosition. The two map buttons
 * pass those values as extras, and isSend blocks row taps and changes the back button.
 */
package com.telroto.pegasus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.snackbar.Snackbar;
import com.telroto.pegasus.common.CommonUtil;
import com.telroto.pegasus.service.BTCommService;
import com.telroto.pegasus.struct.FileItem;
import com.dalsanex.StellaJNI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class ChoiceMapTypeActivity extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "ChoiceActivity";

    private Context context;
    private ConstraintLayout mainLayout;
    private BTCommService mBTCommService;
    private Button btnBack, btnNormalMap, btnSatMap;
    private TextView txtTitle, txtTitleDatum, txtTitleCount, txtFileName, txtDatum, txtCount, txtBottomDatum;
    private ProgressBar progressBar;
    private ListView fileListView;
    private LinearLayout layoutBottomCount, progressLayout;
    private TextView txtStatus;
    private FileListAdapter fileListAdapter;
    /**
     * Holds the absolute path of the selected file, not only its name; it stays empty until a row
     * is picked, and the map buttons send it as it is.
     */
    private String wptFileName = "";
    private String wptDatum = "";
    private ArrayList<FileItem> arrFileItem;
    private boolean isSend;

    private Intent serviceIntent;
    /**
     * Picks both the save folder (index mMode%3) and the map screen: 1 opens the track map, any
     * other value opens the waypoint map.
     */
    private int mMode = 0;
    /**
     * -1 means no row is selected; the adapter highlights the row whose index equals this value.
     */
    private int selPosition = -1;
    private int Type = -1;
    private int reqCmd = -1;

    /**
     * Type codes passed to StellaJNI.FindLoadData; _USER_SET_ switches filtering to the text check
     * in isUserConfig.
     */
    public static final int _USER_WPT_ = 0;
    public static final int _USER_ROUTE_ = 1;
    public static final int _USER_TRACK_ = 2;
    public static final int _USER_LINE_ = 3;
    public static final int _USER_NAME_ = 4;
    public static final int _USER_CONFIG_ = 5;
    public static final int _GPX_USER_DATA_ = 6;
    public static final int _USER_SET_ = 7;
    public static final int _AIS_DATA_ = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_maptype);
        context = this;

        mainLayout = findViewById(R.id.mainLayout);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        txtTitle = findViewById(R.id.txtTitle);
        txtTitleDatum = findViewById(R.id.txtTitleDatum);
        txtTitleCount = findViewById(R.id.txtTitleCount);

        txtFileName = findViewById(R.id.txtFileName);
        txtDatum = findViewById(R.id.txtDatum);
        txtCount = findViewById(R.id.txtCount);
        txtBottomDatum = findViewById(R.id.txtBottomDatum);
        layoutBottomCount = findViewById(R.id.layoutBottomCount);

        btnNormalMap = findViewById(R.id.btnNormalMap);
        btnNormalMap.setOnClickListener(this);
        btnSatMap = findViewById(R.id.btnSatMap);
        btnSatMap.setOnClickListener(this);

        progressLayout = findViewById(R.id.progressLayout);
        progressLayout.setVisibility(View.GONE);
        txtStatus = findViewById(R.id.txtStatus);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(0);

        // Must run in onCreate, before onPostResume builds the list, because Type decides which
        // files are kept.
        initLayout();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // For example mMode 1 gives index 1, and mMode 4 would also give index 1.
        String savePath = CommonUtil.getSavePath(context)[mMode%3];

        // The list and the adapter are rebuilt on every resume, so files saved while this screen
        // was in the background appear.
        getFileList(savePath);
        fileListView = findViewById(R.id.fileListView);
        fileListView.setOnItemClickListener(this);
        fileListAdapter = new FileListAdapter(R.layout.file_item, arrFileItem);
        fileListView.setAdapter(fileListAdapter);
    }

    private void initLayout() {
        // Type stays -1 for modes other than 0 and 1, and that value is what FindLoadData receives.
        mMode = getIntent().getIntExtra("EXTRA_SEND_MODE", 0);
        if(mMode == 0){
            Type = _USER_WPT_;
        } else if(mMode == 1){
            Type = _USER_TRACK_;
        }
    }

    private void getFileList(String savePath) {
        // A new list is made before any early return, so the adapter always gets a non-null list,
        // which is empty when the folder is missing.
        arrFileItem = new ArrayList<>();
        File directory = new File(savePath);
        StellaJNI stellaJNI;

        if(!directory.exists()) return;
        if(!directory.isDirectory()) return;

        File[] files = directory.listFiles();
        // listFiles returns null when the directory cannot be listed.
        if(files == null || files.length < 1) return;

        // File sorts by pathname, so rows appear in lexicographic order of file name within the
        // folder.
        Arrays.sort(files);

        for (File dataFile : files) {
            Log.d(TAG, "filePath : " + dataFile.getPath());

            FileItem item = new FileItem();

            // Config files get their last modified date, formatted as year.month.day, in the datum
            // field instead of data read by the native loader.
            if(Type == _USER_SET_){
                if(isUserConfig(dataFile.getAbsolutePath())){
                    Date lastModDate = new Date(dataFile.lastModified() );
                    DateFormat df = new SimpleDateFormat("yyyy.MM.dd");
                    item.setDatum(df.format(lastModDate));
                }else{
                    continue;
                }
            }else{
                // A new loader is made for each file; GetLoadDataInfo fills the item from the data
                // FindLoadData just found, so it is only called after a successful find.
                stellaJNI = new StellaJNI();
                if(!stellaJNI.FindLoadData(Type, dataFile.getPath())){
                    continue;
                }
                stellaJNI.GetLoadDataInfo(item);
            }

            try {
                item.setPath(dataFile.getAbsolutePath());
                // Drops the extension, for example "route.gpx" becomes "route"; a name with no dot
                // makes substring throw, and the catch below then drops that file from the list.
                item.setFileName(dataFile.getName().substring(0,dataFile.getName().lastIndexOf(".")));
                arrFileItem.add(item);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only if a single read yields exactly ten characters and they equal a fixed
     * prefix; a shorter file, a missing file or any read error gives false.
     */
    private boolean isUserConfig(String pathStr) {
        try {
            File file = new File(pathStr);
            if (!file.exists()) return false;
            FileReader fileReader = new FileReader(file);
            char[] line = new char[10];
            if (fileReader.read(line) != 10) return false;
            if (new String(line).equals("{\"AIS\":{\"A")) return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // While sending, back shows a snackbar whose action stops the send thread and finishes the
        // activity; otherwise back works as usual.
        if (isSend) {
            Snackbar.make(mainLayout, R.string.sending_data, Snackbar.LENGTH_LONG)
                    .setAction(R.string.comm_config, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mBTCommService.stopSendThread();
                            finish();
                        }
                    })
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnNormalMap:
                Intent intent;
                // Both map buttons send the same extras and differ only in map type; the file
                // extra uses TrkActivity.EXTRA_TRK_FILE for tracks and "EXTRA_WPT_FILE" for
                // waypoints.
                intent = new Intent(context, mMode == 1 ? TrackGoogleMapActivity.class : WptGoogleMapActivity.class);
                intent.putExtra(mMode == 1 ? TrkActivity.EXTRA_TRK_FILE : "EXTRA_WPT_FILE", wptFileName);
                intent.putExtra("EXTRA_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL);
                intent.putExtra(WptGoogleMapActivity.EXTRA_DATUMTYPE, wptDatum);
                startActivity(intent);
                break;
            case R.id.btnSatMap:
                intent = new Intent(context, mMode == 1 ? TrackGoogleMapActivity.class : WptGoogleMapActivity.class);
                intent.putExtra(mMode == 1 ? TrkActivity.EXTRA_TRK_FILE : "EXTRA_WPT_FILE", wptFileName);
                // MAP_TYPE_HYBRID is satellite imagery with road and label layers.
                intent.putExtra("EXTRA_MAP_TYPE", GoogleMap.MAP_TYPE_HYBRID);
                intent.putExtra(WptGoogleMapActivity.EXTRA_DATUMTYPE, wptDatum);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Row taps are ignored while data is being sent.
        if(isSend) return;
        getFileItem(i);
    }

    private void getFileItem(int index) {
        // Clamps to the last row, for example index 5 with 3 items becomes 2; with an empty list
        // the index becomes -1, so selPosition clears and nothing more is done.
        if(index >= arrFileItem.size()) index = arrFileItem.size()-1;
        selPosition = index;

        if(index < 0) return;

        FileItem item = arrFileItem.get(index);

        wptFileName = item.getPath();
        wptDatum = item.getDatum();
        // These are the activity's summary views, not the same-named fields of the adapter.
        txtFileName.setText(item.getFileName());
        txtDatum.setText(item.getDatum());
        txtCount.setText(String.valueOf(item.getCount()));

        // Redraws every row so the highlight moves to the new selPosition.
        fileListAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the list it was given; getFileList makes a new list each time, so onPostResume pairs
     * every rebuild with a new adapter.
     */
    class FileListAdapter extends BaseAdapter {
        private ArrayList<FileItem> listItems;
        private int resId;
        /**
         * These shadow the activity's fields of the same names and only ever hold the views of the
         * row built last.
         */
        private TextView txtFileName;
        private TextView txtDatum;
        private TextView txtCount;

        public FileListAdapter(int res_id, ArrayList<FileItem> items) {
            this.resId = res_id;
            this.listItems = items;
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
            if (view == null || view != null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(resId, viewGroup, false);
            }

            // The background is set on every row because row views can be reused, so rows that are
            // not selected must be reset to transparent.
            if (i == selPosition) view.setBackground(getDrawable(R.color.baseFore));
            else view.setBackgroundColor(Color.TRANSPARENT);

            txtFileName = view.findViewById(R.id.txtFileName);
            txtFileName.setText(listItems.get(i).getFileName());
            txtDatum = view.findViewById(R.id.txtDatum);
            txtDatum.setText(listItems.get(i).getDatum());
            txtCount = view.findViewById(R.id.txtCount);
            // Config items carry only a date, so their count view is hidden.
            if(Type == _USER_SET_) txtCount.setVisibility(View.GONE);
            else txtCount.setText("" + listItems.get(i).getCount());

            return view;
        }
    }
}
