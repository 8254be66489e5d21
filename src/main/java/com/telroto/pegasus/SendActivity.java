/*
 * Lists user data files from one save folder and lets the user pick one to send over Bluetooth,
 * combine, edit or delete, depending on the mode passed in the starting intent. initLayout reads
 * that mode and sets the title, the buttons and the Type that getFileList uses to decide which
 * files qualify: settings files are recognized by their leading text and a device line, and all
 * others are checked by StellaJNI. The activity binds to BTCommService on creation and hands it
 * MsgHandler. A send starts with BT_Send_ACK writing a request frame; the handler's message 14
 * then calls sendData to start the service's send thread, and messages 5, 7 and 6 drive the
 * progress display. The isSend flag, set and cleared by the handler, makes list taps do nothing
 * and turns back, combine and send presses into a prompt that can stop the transfer and close the
 * screen.
 */
package com.telroto.pegasus;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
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

import com.google.android.material.snackbar.Snackbar;
import com.telroto.pegasus.common.CommonUtil;
import com.telroto.pegasus.common.Const;
import com.telroto.pegasus.common.FileComm;
import com.telroto.pegasus.service.BTCommService;
import com.telroto.pegasus.struct.FileItem;
import com.dalsanex.StellaJNI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class SendActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = "SendActivity";

    /**
     * Mode values read from EXTRA_SEND_MODE. mMode % 3 picks the save folder, so modes 0, 3 and 6
     * share folder 0, modes 1 and 4 share folder 1, and modes 2 and 5 share folder 2. initLayout
     * maps each mode to a Type, which is one of these same constants.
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

    /**
     * Results of getUserConfigDevice. DEVICE_NONE makes getFileList skip the file, and each other
     * value picks the device label shown in the list.
     */
    private static final int DEVICE_NONE = 0;
    private static final int DEVICE_STELLA = 1;
    private static final int DEVICE_VEAG = 2;
    private static final int DEVICE_KINGFISH10 = 3;
    private static final int DEVICE_KINGFISH13 = 4;
    private static final int DEVICE_KINGFISH16 = 5;

    /**
     * Each label ends with a space, so label plus date splits into exactly two parts in
     * getFileItem.
     */
    private static final String NAME_KINGFISH10 = "KS101 ";
    private static final String NAME_KINGFISH13 = "HYKingFish13 ";
    private static final String NAME_KINGFISH16 = "HYKingFish16 ";

    private ConstraintLayout mainLayout;

    private Button btnBack;
    private TextView txtTitle;

    private TextView txtTitleDatum;
    private TextView txtTitleCount;

    private TextView txtFileName;
    private TextView txtDatum;

    private ListView fileListView;
    private FileListAdapter fileListAdapter;

    private LinearLayout layoutBottomCount;
    private TextView txtBottomDatum;
    private TextView txtBottomCount;


    private Button btnCombine;
    private Button btnSend;
    private Button btnDelete;

    private LinearLayout progressLayout;
    private TextView txtStatus;
    private ProgressBar progressBar;

    private TextView txtCount;

    private BTCommService mBTCommService;

    private ArrayList<FileItem> arrFileItem;


    private Context context;

    private boolean isBind;

    /**
     * True from handler message 5 until message 6, that is, while a transfer is in progress.
     */
    private boolean isSend;

    /**
     * Starts as the intent's mode. The combine button switches it to _USER_LINE_ and the send
     * button switches it back to _USER_WPT_, which changes what message 14 sends.
     */
    private int mMode = 0;
    private int temp = 0;
    /**
     * -1 means nothing is selected: sendData then does nothing and the adapter highlights no row.
     */
    private int selPosition = -1;
    /**
     * Holds the selected item's absolute path, not its bare name. Delete and edit use it, and it
     * stays empty until a row is picked.
     */
    private String selFileName = "";
    private int WptDivision = -1;
    /**
     * Set in initLayout. _USER_SET_ makes getFileList use the text checks and the adapter use the
     * two-column row; any other value goes to StellaJNI. Mode _USER_LINE_ and any mode without a
     * case leave it at -1.
     */
    private int Type = -1;

    private Intent serviceIntent;

    /**
     * Created with the activity on the main thread, so the no-argument Handler constructor ties it
     * to the main looper and handleMessage may touch views.
     */
    private final MsgHandler mMsgHandler = new MsgHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send);

        context = this;

        mainLayout = findViewById(R.id.mainLayout);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setSingleLine(true);
        txtTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        txtTitle.setSelected(true);

        txtTitleDatum = findViewById(R.id.txtTitleDatum);
        txtTitleCount = findViewById(R.id.txtTitleCount);

        txtFileName = findViewById(R.id.txtFileName);
        txtDatum = findViewById(R.id.txtDatum);
        txtCount =  findViewById(R.id.txtCount);

        txtBottomDatum = findViewById(R.id.txtBottomDatum);
        txtBottomCount = findViewById(R.id.txtBottomCount);
        layoutBottomCount = findViewById(R.id.layoutBottomCount);

        btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);

        btnCombine = findViewById(R.id.btnCombine);
        btnCombine.setOnClickListener(this);

        btnDelete = findViewById(R.id.btnBtm03);
        btnDelete.setOnClickListener(this);

        progressLayout = findViewById(R.id.progressLayout);
        progressLayout.setVisibility(View.GONE);

        txtStatus = findViewById(R.id.txtStatus);

        progressBar= findViewById(R.id.progressBar);
        progressBar.setProgress(0);

        // Must run before the list loads, because getFileList in onPostResume reads the mMode and
        // Type set here.
        initLayout();

        // isBind is always false during onCreate, so the service is bound on every creation. The
        // binding is released in onDestroy, also when the connection has not arrived yet.
        if (!isBind) {
            serviceIntent = new Intent(context, BTCommService.class);
            isBind = bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // The list is rebuilt on every resume, so returning from EditWptActivity or another screen
        // shows the folder's current files. Example: mode _USER_CONFIG_ (5) reads folder index 5 %
        // 3 = 2, the same folder as _USER_TRACK_.
        getFileList(CommonUtil.getSavePath(context)[mMode % 3]);

        fileListView = findViewById(R.id.fileListView);
        fileListView.setOnItemClickListener(this);

        // getFileList has replaced arrFileItem with a new list, so a new adapter is needed. The
        // adapter keeps this list object, which is why removals in deleteDlg show without a
        // reload.
        fileListAdapter = new FileListAdapter(R.layout.file_item, arrFileItem);
        fileListView.setAdapter(fileListAdapter);
    }

    private void initLayout() {
        Intent intent = getIntent();

        // A missing extra defaults to waypoint mode.
        mMode = intent.getIntExtra("EXTRA_SEND_MODE", _USER_WPT_);

        // This branch must come before the >= test, which would otherwise also catch mode 6. The
        // switch below then adjusts the buttons again for modes 0 to 2.
        if(mMode == _GPX_USER_DATA_) { // Edit GPX WPT file
            btnSend.setVisibility(View.VISIBLE);
            btnCombine.setVisibility(View.GONE);
            btnDelete.setVisibility(View.VISIBLE);
            btnSend.setText(getString(R.string.btn_edit_txt));
            btnDelete.setText(getString(R.string.btn_delete_txt));
        } else if(mMode >= _USER_LINE_) {
            btnSend.setVisibility(View.GONE);
            btnCombine.setVisibility(View.GONE);
            btnDelete.setVisibility(View.VISIBLE);
            btnDelete.setText(getString(R.string.btn_delete_txt));
        }

        String title = "";
        switch (mMode) {
            case _USER_WPT_:
                title = getString(R.string.dialog_send_wpt);
                Type = _USER_WPT_;
                btnSend.setText(getString(R.string.btn_overwrite_txt));
                btnCombine.setText(getString(R.string.btn_combine_txt));
                btnCombine.setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.GONE);
                break;
            case _USER_ROUTE_:
                title = getString(R.string.dialog_send_trk);
                Type = _USER_TRACK_;
                btnCombine.setVisibility(View.GONE);
                btnDelete.setVisibility(View.GONE);
                break;
            case _USER_TRACK_:
                title = getString(R.string.dialog_send_set);
                Type = _USER_SET_;

                txtTitleDatum.setText(getString(R.string.send_device));
                txtTitleCount.setText(getString(R.string.send_date));
                txtTitleCount.setGravity(Gravity.CENTER_HORIZONTAL);

                btnCombine.setVisibility(View.GONE);
                btnDelete.setVisibility(View.GONE);

                txtBottomDatum.setText(R.string.send_date);
                txtBottomCount.setText(R.string.send_device);
                break;
            case _USER_LINE_:
                break;
            case _USER_NAME_:
                title = getString(R.string.dialog_mgr_trk);
                Type = _USER_TRACK_;
                break;
            case _USER_CONFIG_:
                title = getString(R.string.dialog_mgr_set);
                Type = _USER_SET_;

                txtTitleDatum.setText(getString(R.string.send_device));
                txtTitleCount.setText(getString(R.string.send_date));
                txtTitleCount.setGravity(Gravity.CENTER_HORIZONTAL);

                txtBottomDatum.setText(R.string.send_date);
                txtBottomCount.setText(R.string.send_device);

                break;
            case _GPX_USER_DATA_:
                title = getString(R.string.dialog_mgr_wpt);
                Type = _USER_WPT_;
                break;
        }

        txtTitle.setText(title);
    }

    private void getFileList(String path) {
        // A fresh empty list is assigned before any early return, so a missing, non-directory or
        // empty folder yields an empty list rather than the previous one.
        arrFileItem = new ArrayList<FileItem>();

        File folder = new File(path);

        if(!folder.exists()) {
            return;
        }

        if(!folder.isDirectory()) {
            return;
        }

        File[] fileList = folder.listFiles();

        if(fileList == null || fileList.length < 1) {
            return;
        } else {
            // File.compareTo orders by pathname, so rows appear in name order within the folder.
            Arrays.sort(fileList);
        }

        for (File file : fileList) {
            String filePath = file.getPath();
            Log.d(TAG, "filePath : " + filePath);

            FileItem fileItem = new FileItem();

            // A settings file must pass two checks: its first ten characters must match, and it
            // must have a recognizable device line.
            if(Type == _USER_SET_){
                if(!isUserConfig(file.getAbsolutePath())){
                    continue;
                }
                int deviceType = getUserConfigDevice(file.getAbsolutePath());

                if(deviceType == DEVICE_NONE) {
                    continue;
                } else {
                    String device = "Stella ";

                    if(deviceType == DEVICE_VEAG) {
                        device = "Vega ";
                    }
                    else if(deviceType == DEVICE_KINGFISH10) {
                        device = NAME_KINGFISH10;
                    }
                    else if(deviceType == DEVICE_KINGFISH13) {
                        device = NAME_KINGFISH13;
                    }
                    else if(deviceType == DEVICE_KINGFISH16) {
                        device = NAME_KINGFISH16;
                    }

                    // The datum becomes the label plus the last-modified date in yyyy.MM.dd form,
                    // for example "Vega " followed by that date.
                    Date lastModDate = new Date(file.lastModified());
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
                    fileItem.setDatum(device + dateFormat.format(lastModDate));
                }
            }
            else{
                // For other types, a new StellaJNI checks the file against Type and, on success,
                // fills fileItem.
                StellaJNI stellaApi = new StellaJNI();
                if(!stellaApi.FindLoadData(Type, file.getPath())) {
                    continue;
                }
                stellaApi.GetLoadDataInfo(fileItem);
            }

            try {
                fileItem.setPath(file.getAbsolutePath());
                // Strips the extension, so "route01.gpx" gives "route01". A name with no dot makes
                // substring(0, -1) throw, and the catch then leaves that file out of the list.
                fileItem.setFileName(file.getName().substring(0, file.getName().lastIndexOf(".")));
                arrFileItem.add(fileItem);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns true only when one read call returns exactly ten characters and they equal the fixed
     * prefix. A missing file, a shorter file or a read error gives false. The file is read with
     * the platform default charset.
     */
    private boolean isUserConfig(String filePath) {
        try {
            File f = new File(filePath);
            if(!f.exists()) {
                return false;
            }

            FileReader fr = new FileReader(f);
            char[] buf = new char[10];
            int cnt = fr.read(buf);
            fr.close();
            if(cnt != buf.length) {
                return false;
            }

            String readStr = new String(buf);

            if(readStr.equals("{\"AIS\":{\"A")) {
                return true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Each line overwrites deviceType, so the last line decides the result. A line containing
     * ScreenOrient gives DEVICE_VEAG, one containing programType gives whatever
     * CommonUtil.KingFishType returns, and any other line gives DEVICE_STELLA. An empty file gives
     * DEVICE_NONE; on an exception, the value reached so far is returned.
     */
    private int getUserConfigDevice(String filePath) {
        int deviceType = DEVICE_NONE;

        try {
            File f = new File(filePath);
            FileReader fr = new FileReader(f);
            BufferedReader reader = new BufferedReader(fr);
            String line;

            while((line = reader.readLine()) != null) {
                if(line.contains("ScreenOrient")) {
                    deviceType = DEVICE_VEAG;
                } else if(line.contains("programType")) {
                    // Takes the text between the first ':' after the key and the value's end.
                    // Example: for the line "programType":13,"x":1, targetIdx is just after the
                    // ':' and cIdx is at the first ',', so str becomes "13".
                    int startIdx = line.indexOf("programType");
                    int targetIdx = line.indexOf(":", startIdx) + 1;
                    int cIdx = line.indexOf(",", startIdx);
                    int bIdx = line.indexOf("}", startIdx);
                    // The '}' ends the value when there is no ',' (-1) or it comes first.
                    if(cIdx < 0 || (bIdx >= 0 && bIdx < cIdx)) cIdx = bIdx;
                    String str = "";

                    for(int i = targetIdx; i < cIdx; i++) {
                        str = str + line.charAt(i);
                    }

                    deviceType = CommonUtil.KingFishType(str);
                } else {
                    deviceType = DEVICE_STELLA;
                }
            }


            fr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceType;
    }

    @Override
    public void onBackPressed() {
        // While sending, back does not leave at once. The snackbar action stops the service's send
        // thread and then closes the screen.
        if(isSend) {
            Snackbar.make(mainLayout, R.string.sending_data, Snackbar.LENGTH_LONG)
                    .setAction(R.string.comm_config, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mBTCommService.stopSendThread();
                            finish();
                        }
                    }).show();

            return ;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isBind) {
            unbindService(mConnection);
            isBind = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                // Same guard as in onBackPressed; the back button only finishes directly when no
                // transfer is running.
                if(isSend) {
                    Snackbar.make(mainLayout, R.string.sending_data, Snackbar.LENGTH_LONG)
                            .setAction(R.string.comm_config, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mBTCommService.stopSendThread();
                                    finish();
                                }
                            }).show();

                    return ;
                }

                finish();
                break;
            case R.id.btnCombine:
                if(isSend) {
                    Snackbar.make(mainLayout, R.string.sending_data, Snackbar.LENGTH_LONG)
                            .setAction(R.string.comm_config, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mBTCommService.stopSendThread();
                                    finish();
                                }
                            }).show();

                    return ;
                }

                // Combine sends a request with mode _USER_LINE_. Leaving mMode at _USER_LINE_
                // makes message 14 with arg1 0 call sendData(false, _USER_LINE_), which sends as
                // waypoints without overwrite.
                if (mMode != _USER_LINE_) mMode = _USER_LINE_;
                ReceiveData(_USER_LINE_);
                break;
            case R.id.btnSend:
                // In GPX edit mode, the send button acts as the edit button and opens
                // EditWptActivity with the selected path; the isSend check is not reached in this
                // case.
                if(mMode == _GPX_USER_DATA_) {
                    if (CommonUtil.isNull(selFileName)) {
                        Snackbar.make(mainLayout, R.string.not_edit_file, Snackbar.LENGTH_LONG).show();
                        break;
                    }
                    Intent intent = new Intent(context, EditWptActivity.class);
                    intent.putExtra("EXTRA_WPT_FILE", selFileName);
                    startActivity(intent);
                    break;
                }

                if(isSend) {
                    Snackbar.make(mainLayout, R.string.sending_data, Snackbar.LENGTH_LONG)
                            .setAction(R.string.comm_config, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mBTCommService.stopSendThread();
                                    finish();
                                }
                            }).show();

                    return ;
                }


                // Undoes an earlier combine, so a send in waypoint mode goes out as _USER_WPT_,
                // which message 14 with arg1 0 turns into an overwrite.
                if (mMode == _USER_LINE_) mMode = _USER_WPT_;
                ReceiveData(mMode);
                break;
            case R.id.btnBtm03:
                // Delete only requires a selected path before asking for confirmation.
                if (CommonUtil.isNull(selFileName)) {
                    Snackbar.make(mainLayout, R.string.not_delete_file, Snackbar.LENGTH_LONG).show();
                    break;
                }
                deleteDlg().show();
                break;
        }
    }

    private AlertDialog deleteDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SendActivity.this);
        builder.setTitle(R.string.dialog_userdata_del)
                .setMessage(R.string.dialog_userdata_del_msg)
                .setNegativeButton(R.string.comm_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing
                    }
                })
                .setPositiveButton(R.string.comm_config, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // FileComm.DeleteFile gets the absolute path held in selFileName. On
                        // success, the row is removed from the shared list and the same index is
                        // selected again. getFileItem clamps it, so deleting the last of three
                        // rows (index 2) selects index 1.
                        if (FileComm.DeleteFile(selFileName)) {
                            arrFileItem.remove(selPosition);
                            fileListAdapter.notifyDataSetChanged();
                            getFileItem(selPosition);
                        }
                    }
                });

        return builder.create();
    }

    /**
     * The request code follows the mode passed in, not the field mMode. A mode outside
     * 0-3 reuses the last code.
     */
    public void sendData(boolean isOverwrite, int mode) {
        // Runs only with a selected row; the path is looked up again from the list at send time.
        if (selPosition != -1) {
            String filePath = arrFileItem.get(selPosition).getPath();
            if (filePath.isEmpty()) {
                txtStatus.setText(R.string.main_not_file);
                return ;
            }

            // Shows only the part after the last '/', so "/x/route01.gpx" shows "route01.gpx".
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            txtStatus.setText("Send : " + fileName);
            switch (mode) {
                case _USER_WPT_: reqCmd = Const.STELLA_USER_WPT;
                        break;
                case _USER_ROUTE_ : reqCmd = Const.STELLA_USER_TRK;
                        break;
                case _USER_TRACK_ : reqCmd = Const.STELLA_USER_SET;
                        break;
                case _USER_LINE_ : reqCmd = Const.STELLA_USER_WPT;
                        break;
            }
            // isOverwrite is passed on unchanged. In this class, only message 14 with arg1 0 in
            // waypoint mode sets it true.
            mBTCommService.startSendThread(reqCmd, filePath, isOverwrite);
        }
    }

    /**
     * Shared by ReceiveData and sendData. It keeps the last code chosen and stays -1 until either
     * one runs.
     */
    private int reqCmd = -1;

    /**
     * Only picks the request code for the mode and writes it, together with the mode, through
     * BT_Send_ACK. A mode of 4 or higher keeps the previous reqCmd.
     */
    public void ReceiveData(int mode) {
        switch (mode) {
            case _USER_WPT_: reqCmd = Const.STELLA_USER_WPT;
                    break;
            case _USER_ROUTE_ : reqCmd = Const.STELLA_USER_TRK;
                    break;
            case _USER_TRACK_ : reqCmd = Const.STELLA_USER_SET;
                    break;
            case _USER_LINE_ : reqCmd = Const.STELLA_USER_WPT;
                    break;
        }
        BT_Send_ACK(reqCmd, mode);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List taps are ignored while a transfer runs, so selPosition, which sendData reads,
        // cannot change during a send.
        if (isSend) {
            return ;
        }
        getFileItem(position);
    }

    private void getFileItem(int pos) {
        // Clamps an index past the end to the last row, so pos 5 with 3 items selects 2. An empty
        // list gives -1, which returns early and leaves the detail fields unchanged.
        selPosition = (pos >= arrFileItem.size()) ? (arrFileItem.size() - 1) : pos;
        if (selPosition < 0) {
            return ;
        }
        FileItem fileItem = arrFileItem.get(selPosition);
        selFileName = fileItem.getPath();

        txtFileName.setText(fileItem.getFileName());

        // Settings rows store "device date" in the datum, so it is split back into two fields. Any
        // other token count leaves both fields unchanged.
        if ((mMode == _USER_TRACK_) || (mMode == _USER_CONFIG_)) { // set data
            String[] tstr = fileItem.getDatum().split(" "); // [0]: device, [1]: date
            if ((tstr != null) && (tstr.length == 2)) {
                txtCount.setText(tstr[0]);
                txtDatum.setText(tstr[1]);
            }

        } else {
            txtDatum.setText(fileItem.getDatum());
            txtCount.setText(String.valueOf(fileItem.getCount()));
        }

        // Redraws the rows so the highlight moves to selPosition.
        fileListAdapter.notifyDataSetChanged();
    }


    /**
     * Used for the send-finished notice. Its OK button closes the whole activity, not just the
     * dialog.
     */
    private AlertDialog getDialog(int title, int msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SendActivity.this);
        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.comm_config, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        return builder.create();
    }

    private class MsgHandler extends Handler {
        /**
         * Per-transfer counters, reset by messages 5 and 6.
         */
        private int fileSize = 0;
        private int sentSize = 0;
        private int sentCount = 0;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 5: // send progress start
                    // msg.obj must be an Integer total size. It is the divisor for every later
                    // progress message.
                    fileSize = (Integer) msg.obj;
                    sentCount = 0;
                    sentSize = 0;
                    isSend = true;
                    progressBar.setProgress(0);
                    progressLayout.setVisibility(View.VISIBLE);
                    break;
                case 9: // status text
                    txtStatus.setText(String.valueOf(msg.obj));
                    break;
                case 7: // send progress update
                    sentCount++;
                    sentSize = msg.arg1;
                    int pieceLen = msg.arg2;
                    // Percent of fileSize sent so far. Example: sentSize 512 of fileSize 2048
                    // gives 25 and the text "Send : 25.00%". With fileSize 0, the float division
                    // gives Infinity or NaN instead of throwing.
                    int per = (int)(((float)sentSize / fileSize) * 100.0f);

                    String perStr = String.format("Send : %.2f", (((float)sentSize / fileSize) * 100.0f)) + "%";
                    txtStatus.setText(perStr);
                    Log.d(TAG, String.format("Send : %.2f, len=%d, totalSize=%d",
                            (((float)sentSize / fileSize) * 100.0f), pieceLen, sentSize));

                    progressBar.setProgress(per);
                    break;
                case 6: // send progress stop
                    sentCount = sentSize = fileSize = 0;
                    isSend = false;
                    progressLayout.setVisibility(View.GONE);

                    // Because the dialog's OK calls finish, a finished transfer ends this
                    // activity.
                    getDialog(R.string.btn_send_txt, R.string.send_finish).show();
                    break;
                case 14: // resend request
                    // With arg1 0 in waypoint mode, it resends with overwrite. After a combine
                    // (mMode _USER_LINE_), it sends as _USER_LINE_ without overwrite. Any other
                    // arg1 sends in the current mode without overwrite.
                    if (msg.arg1 == 0) {
                        if (mMode == _USER_WPT_) {
                            sendData(true, _USER_WPT_);
                        } else {
                            sendData(false, _USER_LINE_);
                        }
                    } else {
                        sendData(false, mMode);
                    }
                    break;
            }

        }
    }

    /**
     * Holds the same list object it was given, so in-place changes to arrFileItem show after
     * notifyDataSetChanged. Inside this class, its txtFileName, txtCount and txtDatum fields
     * shadow the activity's fields of the same names.
     */
    class FileListAdapter extends BaseAdapter {
        private int resId;
        private ArrayList<FileItem> listItems;

        private TextView txtFileName;
        private TextView txtCount;
        private TextView txtDatum;

        public FileListAdapter(int resId, ArrayList<FileItem> listItems) {
            this.resId = resId;
            this.listItems = listItems;
        }

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public Object getItem(int position) {
            return listItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // a new row view is inflated every time
            View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(resId, parent, false);

            // The selected row gets the baseFore color and every other row a transparent
            // background. Since views are not reused, this runs for each row.
            if (position == selPosition) {
                view.setBackground(getDrawable(R.color.baseFore));
            } else {
                view.setBackgroundColor(0);
            }

            txtFileName = view.findViewById(R.id.txtFileName);
            txtFileName.setText(listItems.get(position).getFileName());

            txtDatum = view.findViewById(R.id.txtDatum);
            txtDatum.setText(listItems.get(position).getDatum());

            txtCount = view.findViewById(R.id.txtCount);
            // Settings rows hide the count and split the width 4 to 6 between the name and the
            // datum, which holds the device label and date.
            if (Type == _USER_SET_) {
                txtCount.setVisibility(View.GONE);
                txtFileName.setLayoutParams(new LinearLayout.LayoutParams
                        (0, LinearLayout.LayoutParams.WRAP_CONTENT, 4.0f));
                txtDatum.setLayoutParams(new LinearLayout.LayoutParams
                        (0, LinearLayout.LayoutParams.WRAP_CONTENT, 6.0f));
                txtDatum.setGravity(Gravity.RIGHT);
            } else {
                txtCount.setText("" + listItems.get(position).getCount());
            }


            return view;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the service's own binder type, so this works only with a
            // local, in-process BTCommService.
            BTCommService.MyBinder binder = (BTCommService.MyBinder) service;
            mBTCommService = binder.getService();
            mBTCommService.setmHandler(mMsgHandler);

            // start() is called only from the listen or none state; any other state is left as it
            // is.
            if (mBTCommService.getState() == BTCommService.STATE_LISTEN || mBTCommService.getState() == BTCommService.STATE_NONE) {
                mBTCommService.start();
            }

            // Already true from bindService; it is set again here.
            isBind = true;
            Log.e("LOG", "onServiceConnected()");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, BT_Send_ACK skips its write until a new connection arrives.
            mBTCommService = null;
            Log.e("LOG", "onServiceDisconnected()");
        }
    };


    //----------------- BT Send ACK Start ---------------------------
    public void BT_Send_ACK(int ack_no, int mode)
    {
        // Bytes 5 to 13 are never set and stay zero, as Java zero-fills new arrays.
        byte[] buffer = new byte[16];

        buffer[0] = 0x1A;   // start byte
        buffer[1] = 0x02;   // start code
        buffer[2] = 0x60;   // data type

        // The casts keep only the low 8 bits of each value.
        buffer[3] = (byte)ack_no;
        buffer[4] = (byte)mode;

        buffer[14] = 0x1A;  // end byte
        buffer[15] = 0x03;  // end code

        // This needs a bound service. A press before onServiceConnected has run finds
        // mBTCommService still null and sends nothing.
        if (mBTCommService != null) mBTCommService.write(buffer);
    }
    //----------------- BT Send ACK End   ---------------------------

    public int get_temp() {
        return temp;
    }

    public void Set_temp(int val) {
        temp = val;
    }
}
