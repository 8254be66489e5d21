/*
 * Receives one file from the device reached through BTCommService and saves it under a name the
 * user types. onCreate reads the mode extra, sets the title and default name, binds the service
 * and fixes the temporary-file paths. The Receive button builds the save path, asks before
 * overwriting, and writes the mode's command to the service. The service then drives MsgHandler: a
 * start message sets the expected size and shows progress, chunk messages advance the bar, and a
 * finish message checks the temporary file's size and checksum before copying it to the save path.
 * isReceive blocks back navigation and repeated presses while a transfer runs.
 */
package com.telroto.pegasus;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.snackbar.Snackbar;
import com.telroto.pegasus.common.CommonUtil;
import com.telroto.pegasus.common.Const;
import com.telroto.pegasus.common.FileIO;
import com.telroto.pegasus.service.BTCommService;
import com.dalsanex.StellaJNI;

import java.io.File;
import java.io.IOException;

public class ReceiveActivity extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG = "ReceiveActivity";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null until the bind
     * completes.
     */
    private BTCommService mBTCommService;
    /**
     * Created with the activity and handed to the service in onServiceConnected, so service
     * messages reach this screen; it holds the per-transfer size, checksum and counters.
     */
    private final MsgHandler mMsgHandler = new MsgHandler();

    private ConstraintLayout mainLayout;

    private Button btnBack;
    private TextView txtTitle;
    private EditText editFileName;
    private Button btnReceive;
    private LinearLayout progressLayout;
    private ProgressBar progressBar;
    private TextView txtStatus;

    private boolean isBind;
    /**
     * True from the start message until the finish message; while true, Back, the back button and
     * Receive only show a snackbar whose action cancels the service process and closes the screen.
     */
    private boolean isReceive;

    /**
     * Index of the transfer kind. It picks the title, the default name, the folder from
     * CommonUtil.getSavePath and the command from BTCommService.btCommand, so it must be a valid
     * index into both arrays.
     */
    private int mMode = 0;

    private Context context;
    private Intent serviceIntent;
    private AlertDialog errorDialog;
    private TextView errorTextMsg;

    /**
     * Full target path built by checkFile and read when the finish message arrives; it is empty
     * until the first press.
     */
    private String saveFileName = "";
    /**
     * Static and set by getPath on each onCreate: checkPath is the data directory under the app's
     * files dir, and phTmpFile is the temporary file inside it whose size and checksum are
     * verified.
     */
    public static String checkPath;
    public static String phTmpFile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive);

        context = this;

        mainLayout = findViewById(R.id.mainLayout);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setSingleLine(true);
        txtTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        txtTitle.setSelected(true);

        editFileName = findViewById(R.id.editFileName);
        // Limits the typed name to 8 characters, and the extension is added later, so "NVRAM"
        // becomes "NVRAM.dat" and "WPT" becomes "WPT.mrk".
        editFileName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});

        btnReceive = findViewById(R.id.btnReceive);
        btnReceive.setOnClickListener(this);

        progressLayout = findViewById(R.id.progressLayout);
        progressLayout.setVisibility(View.GONE);

        progressBar = findViewById(R.id.progressBar);
        txtStatus = findViewById(R.id.txtStatus);

        // Raises the progress layout above its siblings so that, once shown, it covers the form.
        progressLayout.bringToFront();

        // Defaults to 0 when the extra is missing; a value that matches no case leaves the title
        // and name as the layout sets them.
        mMode = getIntent().getIntExtra("EXTRA_REC_MODE", 0);
        switch (mMode) {
            case Const.PHONE_USER_WPT:
                txtTitle.setText(R.string.wpt_menu_rcv);
                editFileName.setText("WPT");
                break;
            case Const.PHONE_USER_TRK:
                txtTitle.setText(R.string.trk_menu_rcv);
                editFileName.setText("TRACK");
                break;
            case Const.PHONE_USER_SET:
                txtTitle.setText(R.string.set_menu_rcv);
                editFileName.setText("NVRAM");
                break;
        }

        // isBind is false on a fresh instance, so this binds on every create, matching the unbind
        // in onDestroy.
        if (!isBind) {
            serviceIntent = new Intent(context, BTCommService.class);
            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }

        getPath();
    }

    /**
     * phTmpFile is checkPath followed by Const.TEMP_FILE, and both are built on the app's files
     * directory.
     */
    private void getPath() {
        checkPath = context.getFilesDir().getAbsolutePath() + Const.HYDATA;
        phTmpFile = context.getFilesDir().getAbsolutePath() + Const.HYDATA + Const.TEMP_FILE;
    }

    @Override
    public void onBackPressed() {
        // Back during a transfer does not leave; the snackbar action first asks the service to
        // cancel, then finishes. The back button and a second Receive press use the same snackbar.
        if(isReceive) {
            Snackbar.make(mainLayout, R.string.receiving_data, Snackbar.LENGTH_LONG)
                    .setAction(R.string.comm_config, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mBTCommService.cancelProcess();
                            finish();
                        }
                    }).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mConnection);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                if(isReceive) {
                    Snackbar.make(mainLayout, R.string.receiving_data, Snackbar.LENGTH_LONG)
                            .setAction(R.string.comm_config, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mBTCommService.cancelProcess();
                                    finish();
                                }
                            }).show();
                } else {
                    finish();
                }
                break;
            case R.id.btnReceive:
                // A press while receiving must not send a second command.
                if(!isReceive) {
                    checkFile();
                } else {
                    Snackbar.make(mainLayout, R.string.receiving_data, Snackbar.LENGTH_LONG)
                            .setAction(R.string.comm_config, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mBTCommService.cancelProcess();
                                    finish();
                                }
                            }).show();
                }
                break;
        }
    }

    private void checkFile() {
        // getSavePath returns one folder per mode, indexed by mMode, and the typed text is added
        // as is, so an empty field gives just the folder plus ".dat" or ".mrk".
        saveFileName = CommonUtil.getSavePath(context)[mMode] + editFileName.getText().toString();
        // Waypoint files get .mrk, and every other mode gets .dat.
        saveFileName += (mMode == Const.PHONE_USER_WPT) ? ".mrk" : ".dat";

        File file = new File(saveFileName);
        // An existing target only opens a confirm dialog, and the command is sent from its
        // positive button.
        if(file.exists()) {
            if(mMode == Const.PHONE_USER_WPT) {
                getDialog(R.string.dialog_rcv_wpt, R.string.dialog_msg_save2).show();
            } else if (mMode == Const.PHONE_USER_TRK) {
                getDialog(R.string.dialog_rcv_trk, R.string.dialog_msg_save2).show();
            } else if (mMode == Const.PHONE_USER_SET) {
                getDialog(R.string.dialog_rcv_set, R.string.dialog_msg_save2).show();
            }
        } else {
            receiveCommand();
        }
    }

    private void receiveCommand() {
        // Other mode values send nothing.
        if (mMode == Const.PHONE_USER_WPT || mMode == Const.PHONE_USER_TRK || mMode == Const.PHONE_USER_SET){
            // mBTCommService is null until onServiceConnected runs; a press before that sends
            // nothing.
            if (mBTCommService != null) mBTCommService.write(BTCommService.btCommand[mMode]);
        }
    }

    /**
     * Builds the overwrite confirmation without showing it; the caller picks the title by mode and
     * shows it. Cancel only dismisses, so the existing file stays and no command is sent.
     */
    private AlertDialog.Builder getDialog(int resTitle, int resMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(resTitle);
        builder.setMessage(resMsg);

        // Overwrite starts the request; the old file is replaced when a verified transfer finishes.
        builder.setPositiveButton(R.string.comm_overwrite, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                receiveCommand();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.comm_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder;
    }

    /**
     * Success dialog whose single button closes the receive screen.
     */
    private AlertDialog.Builder completeDialog(int resTitle, int resMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(resTitle);
        builder.setMessage(resMsg);

        builder.setPositiveButton(R.string.comm_config, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        return builder;
    }

    /**
     * Created with the no-argument Handler constructor on the thread that builds the activity, so
     * messages are handled there and update views directly. Its fields describe the transfer in
     * progress: expected size, expected checksum and bytes received so far.
     */
    protected class MsgHandler extends Handler {
        private int mFileSize = 0;
        private byte mCheckSum = 0;
        private int receiveSize = 0;
        private int receiveCount = 0;

        public MsgHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // device connected
                case 9: {
                    String conName = "Connected to " + msg.obj;
                    Toast.makeText(context, conName, Toast.LENGTH_LONG).show();
                    break;
                }
                // transfer finished, arg1 holds the expected checksum
                case 3: {
                    try {
                        if(isReceive) {
                            // Only the low 8 bits of arg1 are kept, so arg1 0x1A5 becomes the byte
                            // 0xA5; this is compared with FileCheckSum's byte result.
                            mCheckSum = (byte)msg.arg1;
                            // Screen state is released before verification, so the form is usable
                            // again whatever the outcome, even if the copy throws.
                            isReceive = false;
                            editFileName.setEnabled(true);
                            progressLayout.setVisibility(View.GONE);

                            File tmpFile = new File(phTmpFile);
                            File saveFile = new File(saveFileName);
                            // Size and checksum are taken from the temporary file, so an existing
                            // file is replaced only by a verified transfer.
                            int file_size = (int)tmpFile.length();

                            StellaJNI stellaJNI = new StellaJNI();
                            byte checkSum = stellaJNI.FileCheckSum(phTmpFile);

                            // The checksum and the byte count from the start message must both
                            // match; for example, a 2048-byte start and a 2047-byte temporary file
                            // fail even when the checksums agree.
                            if((checkSum) == mCheckSum && file_size == mFileSize) {
                                // A failed copy throws into the catch below, which shows it in a
                                // toast; the temporary file then stays in place.
                                if(!FileIO.copyFile(tmpFile, saveFile)) {
                                    throw new IOException("Could not save " + saveFileName);
                                }

                                if(tmpFile.exists()) tmpFile.delete();

                                if(mMode == Const.PHONE_USER_WPT) {
                                    // Only waypoint files get this extra call, with 1 as the
                                    // second argument, on the saved copy.
                                    stellaJNI.WptFileEncNDec(saveFileName, 1);
                                }
                                completeDialog(R.string.btn_receive, R.string.receive_finish).show();
                            } else {
                                // A failed transfer is dropped with its temporary file; a file
                                // saved earlier under the name keeps its data.
                                if(tmpFile.exists()) {
                                    tmpFile.delete();
                                }
                                String errMsg = "";
                                // The message lists each failed check on its own line, and both
                                // lines appear when size and checksum both differ.
                                if (file_size != mFileSize) {
                                    errMsg += String.format("%s\n", getString(R.string.error_file_size));
                                }
                                if (checkSum != mCheckSum) {
                                    errMsg += String.format("%s", getString(R.string.error_checksum));
                                }

                                errorDialog = new AlertDialog.Builder(ReceiveActivity.this)
                                        .setMessage(errMsg).setNeutralButton(R.string.comm_config, null).show();
                                errorTextMsg = errorDialog.findViewById(android.R.id.message);
                                // Enlarges the dialog's message text to 32 sp.
                                errorTextMsg.setTextSize(32);
                            }

                            // Resets the per-transfer values after either outcome; the start
                            // message resets them again.
                            mFileSize = 0;
                            mCheckSum = 0;
                            receiveSize = 0;
                            receiveCount = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // transfer started, arg1 holds the file size
                case 2: {
                    // CommonUtil.checkDir runs on the directory holding the temporary file before
                    // the transfer state is set.
                    CommonUtil.checkDir(checkPath);
                    isReceive = true;
                    editFileName.setEnabled(false);
                    // arg1 is the expected byte count, which the finish message compares with the
                    // temporary file's length.
                    mFileSize = msg.arg1;
                    mCheckSum = 0;
                    receiveSize = 0;
                    receiveCount = 0;

                    progressBar.setProgress(0);
                    progressLayout.setVisibility(View.VISIBLE);
                    progressLayout.bringToFront();

                    Log.d(TAG, String.format("filesize=%d", mFileSize));
                    break;
                }
                // data chunk received, arg1 holds its length
                case 4: {
                    try {
                        int len = msg.arg1;
                        // receiveSize adds up every chunk since the start message.
                        receiveSize += len;
                        // Float division avoids integer truncation: with a 2000-byte file and 500
                        // bytes so far, 500/2000f*100 gives 25, shown as "Receive : 25.00%" and
                        // set as progress 25.
                        int percent = (int)((receiveSize / (float)mFileSize) * 100);

                        txtStatus.setText(String.format("Receive : %.2f", (receiveSize / (float)mFileSize) * 100) + "%");
                        progressBar.setProgress(percent);

                        Log.d(TAG, String.format("Receive : %.2f, len=%d, receiveSize=%d, filesize=%d",
                                (receiveSize / (float)mFileSize) * 100, len, receiveSize, mFileSize));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    // BTCommService 연결을 위한 객체 정의
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to BTCommService.MyBinder to reach the service object directly.
            BTCommService.MyBinder mb = (BTCommService.MyBinder) service;
            mBTCommService = mb.getService();
            // Registering the handler sends the start, chunk and finish messages to this screen.
            mBTCommService.setmHandler(mMsgHandler);
            // start() is called only when the service is idle or listening, and any other state is
            // left as it is.
            if (mBTCommService.getState() == BTCommService.STATE_LISTEN || mBTCommService.getState() == BTCommService.STATE_NONE) {
                mBTCommService.start();
            }
            isBind = true;
            Log.e("LOG", "onServiceConnected()");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that receiveCommand's null check stops sending after the service goes
            // away.
            mBTCommService = null;
            Log.e("LOG", "onServiceDisconnected()");
        }
    };
}
