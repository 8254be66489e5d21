/*
 * Works as a remote keypad that sends key codes through HyPacket.sendRemoteKey with the bound
 * BTCommService and lets the user reassign nine of its buttons. In remote mode, the fixed
 * navigation buttons send Android KeyEvent codes, the ten number buttons send entries of
 * Rmc.RMC_KEY_NUM, and each assignable button sends the key code of the Rmc.arrKeyValues entry
 * named by its slot in arrKeyIdx. The settings button switches to edit mode, where fixed and
 * number buttons only show a toast and an assignable button opens ListViewActivity. The chosen
 * index returns through onActivityResult and is written to PrefManager, and getPref restores it on
 * the next create.
 */
package com.telroto.pegasus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telroto.pegasus.common.CommonUtil;
import com.telroto.pegasus.common.Rmc;
import com.telroto.pegasus.packet.HyPacket;
import com.telroto.pegasus.preferance.PrefManager;
import com.telroto.pegasus.service.BTCommService;

public class RemoteActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "RemoteActivity";
    /**
     * Tags the ListViewActivity request so onActivityResult applies only its result to a button.
     */
    private static final int REQUEST_CODE = 777;

    private BTCommService mBTCommService;

    private PrefManager pref;
    /**
     * MODE_REMOTE sends keys and MODE_EDIT reassigns buttons; onCreate starts in remote mode.
     */
    private int mMode;
    private static final int MODE_REMOTE = 0;
    private static final int MODE_EDIT = 1;

    private Context context;
    private Intent serviceIntent;

    private LinearLayout SettingBackColor;
    private LinearLayout settingLayout;
    private LinearLayout manageLayout1;
    private LinearLayout manageLayout2;
    private LinearLayout manageLayout3;
    private Button btnSetting;
    private Button cancelButton, enterButton;
    private ImageButton upButton, downButton, leftButton, rightButton;

    /**
     * A button's position in this array is its number everywhere: it indexes rmcButton, arrKeyIdx
     * and the preference slot, and it is sent as EXTRA_BTN_NO.
     */
    private final int[] resRmcButton = {
            R.id.rmcButton1,
            R.id.rmcButton2,
            R.id.rmcButton3,
            R.id.rmcButton4,
            R.id.rmcButton5,
            R.id.rmcButton6,
            R.id.rmcButton7,
            R.id.rmcButton8,
            R.id.rmcButton9
    };
    private final Button[] rmcButton = new Button[9];

    /**
     * Ordered 1 to 9 and then 0, so btnNum0 is at position 9; onClick checks membership in this
     * array to detect number keys.
     */
    private final int[] resBtnNum = {
            R.id.btnNum1,
            R.id.btnNum2,
            R.id.btnNum3,
            R.id.btnNum4,
            R.id.btnNum5,
            R.id.btnNum6,
            R.id.btnNum7,
            R.id.btnNum8,
            R.id.btnNum9,
            R.id.btnNum0
    };
    private final Button[] btnNum = new Button[10];

    // display names of the assignable remote keys
    private String[] arrKeyName;

    private boolean isBind;
    /**
     * One entry for each of the nine assignable buttons, holding an index into Rmc.arrKeyValues
     * and arrKeyName; each value must lie within those arrays.
     */
    private int[] arrKeyIdx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_remote);

        pref = PrefManager.getInstance(context);

        arrKeyIdx = new int[9];
        mMode = MODE_REMOTE;

        // Must run before the loop below, which reads Rmc.arrKeyValues to build the display names.
        Rmc.setArrKeyValues(context);

        arrKeyName = new String[Rmc.arrKeyValues.length];
        for (int i = 0; i < Rmc.arrKeyValues.length; i++) {
            arrKeyName[i] = Rmc.arrKeyValues[i].getKeyName();
        }

        SettingBackColor    = findViewById(R.id.Setting_Backgroundcolor);
        settingLayout       = findViewById(R.id.settingLayout);
        manageLayout1       = findViewById(R.id.manageLayout1);
        manageLayout2       = findViewById(R.id.manageLayout2);
        manageLayout3       = findViewById(R.id.manageLayout3);

        btnSetting          = findViewById(R.id.btnSetting);
        cancelButton        = findViewById(R.id.cancelButton);
        enterButton         = findViewById(R.id.enterButton);
        upButton            = findViewById(R.id.UpButton);
        downButton          = findViewById(R.id.DownButton);
        leftButton          = findViewById(R.id.LeftButton);
        rightButton         = findViewById(R.id.RightButton);
        for (int i = 0; i < resBtnNum.length; i++) {
            btnNum[i] = findViewById(resBtnNum[i]);
        }
        for(int i = 0; i < resRmcButton.length; i++) {
            rmcButton[i] = findViewById(resRmcButton[i]);
        }

        // A new instance always has isBind false, so the service is bound here on every create.
        if (!isBind) {
            serviceIntent = new Intent(context, BTCommService.class);
            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }

        btnSetting.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        enterButton.setOnClickListener(this);
        upButton.setOnClickListener(this);
        downButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // Any language other than "KO" shrinks the cancel and enter text to 25 sp.
        if(!CommonUtil.getLanguage().equals("KO")) {
            cancelButton.setTextSize(25);
            enterButton.setTextSize(25);
        }

        for(int i = 0; i < rmcButton.length; i++) {
            rmcButton[i].setOnClickListener(this);
        }
        for(int i = 0; i < btnNum.length; i++) {
            btnNum[i].setOnClickListener(this);
        }

        // Runs last because it sets text on the rmcButton views found above.
        getPref();
    }

    @Override
    protected void onDestroy() {
        // ends the binding made in onCreate
        unbindService(mConnection);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result with no Intent changes nothing and skips the save.
        if (data == null) {
            return;
        }

        // Both default to -1 when an extra is absent, and btnNo -1 skips the assignment.
        int btnNo = data.getIntExtra("EXTRA_BTN_NO", -1);
        int selIdx = data.getIntExtra("EXTRA_SEL_IDX", -1);

        // assign the key picked in the list to the edited button
        if(requestCode == REQUEST_CODE && btnNo >= 0) {
            // selIdx indexes arrKeyName, so the returned selection must be a valid key index.
            rmcButton[btnNo].setText(arrKeyName[selIdx]);
            arrKeyIdx[btnNo] = selIdx;
        }

        // Saves all nine slots for any result that carries data, whatever its request code.
        setPref();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        int rmcButtonNum = -1;

        // The first stage handles the fixed buttons and the settings toggle. Number and assignable
        // buttons fall to the default case and are handled after this switch.
        switch (id) {
            case R.id.cancelButton:
                if(mMode == MODE_REMOTE) {
                    HyPacket.sendRemoteKey(context, mBTCommService, KeyEvent.KEYCODE_BACK);
                } else {
                    Toast.makeText(context, R.string.tst_not_changed, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.enterButton:
                if(mMode == MODE_REMOTE) {
                    HyPacket.sendRemoteKey(context, mBTCommService, KeyEvent.KEYCODE_ENTER);
                } else {
                    Toast.makeText(context, R.string.tst_not_changed, Toast.LENGTH_SHORT).show();
                }
                break;
            // The four arrows send KEYCODE_U, KEYCODE_Y, KEYCODE_MINUS and KEYCODE_W rather than
            // D-pad codes, so changing them changes what the device receives.
            case R.id.UpButton:
                if(mMode == MODE_REMOTE) {
                    HyPacket.sendRemoteKey(context, mBTCommService, KeyEvent.KEYCODE_U);
                } else {
                    Toast.makeText(context, R.string.tst_not_changed, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.DownButton:
                if(mMode == MODE_REMOTE) {
                    HyPacket.sendRemoteKey(context, mBTCommService, KeyEvent.KEYCODE_Y);
                } else {
                    Toast.makeText(context, R.string.tst_not_changed, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.LeftButton:
                if(mMode == MODE_REMOTE) {
                    HyPacket.sendRemoteKey(context, mBTCommService, KeyEvent.KEYCODE_MINUS);
                } else {
                    Toast.makeText(context, R.string.tst_not_changed, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.RightButton:
                if(mMode == MODE_REMOTE) {
                    HyPacket.sendRemoteKey(context, mBTCommService, KeyEvent.KEYCODE_W);
                } else {
                    Toast.makeText(context, R.string.tst_not_changed, Toast.LENGTH_SHORT).show();
                }
                break;
            // toggle between remote mode and key edit mode
            case R.id.btnSetting:
                switch (mMode) {
                    // switch to edit mode
                    case MODE_REMOTE:
                        mMode = MODE_EDIT;
                        btnSetting.setText(R.string.remote_btn_txt2);
                        settingLayout.setBackgroundColor(Color.LTGRAY);
                        manageLayout1.setBackgroundColor(Color.LTGRAY);
                        manageLayout2.setBackgroundColor(Color.LTGRAY);
                        manageLayout3.setBackgroundColor(Color.LTGRAY);
                        for(int i = 0; i < rmcButton.length; i++) {
                            rmcButton[i].setBackgroundResource(R.drawable.button_effect_purple);
                            // Edit mode relabels every assignable button from arrKeyIdx, and
                            // returning to remote mode below keeps those labels.
                            rmcButton[i].setText(arrKeyName[arrKeyIdx[i]]);
                        }
                        break;
                    // switch back to remote mode
                    case MODE_EDIT:
                        mMode = MODE_REMOTE;
                        btnSetting.setText(R.string.remote_btn_txt);
                        settingLayout.setBackgroundColor(context.getResources().getColor(R.color.baseBack));
                        manageLayout1.setBackgroundColor(context.getResources().getColor(R.color.baseBack));
                        manageLayout2.setBackgroundColor(context.getResources().getColor(R.color.baseBack));
                        manageLayout3.setBackgroundColor(context.getResources().getColor(R.color.baseBack));

                        for(int i = 0; i < rmcButton.length; i++) {
                            rmcButton[i].setBackgroundResource(R.drawable.button_effect);
                        }
                        break;
                    // Any other mode value falls back to remote mode without changing the layout.
                    default:
                        mMode = MODE_REMOTE;
                        break;
                }
                break;
            default:
                break;
        }

        boolean isNumKey=false;

        // This second stage runs for every click; ids handled by the first switch match neither
        // array and do nothing more.
        for(int i = 0; i < resBtnNum.length; i++) {
            if(resBtnNum[i] == id) {
                isNumKey=true;
            }
        }

        // number keys
        if (isNumKey){
            // Maps each number button to its position in resBtnNum, which is also the index into
            // Rmc.RMC_KEY_NUM; for example, btnNum0 gives 9 and sends Rmc.RMC_KEY_NUM[9].
            switch (id) {
                case R.id.btnNum1: rmcButtonNum = 0; break;
                case R.id.btnNum2: rmcButtonNum = 1; break;
                case R.id.btnNum3: rmcButtonNum = 2; break;
                case R.id.btnNum4: rmcButtonNum = 3; break;
                case R.id.btnNum5: rmcButtonNum = 4; break;
                case R.id.btnNum6: rmcButtonNum = 5; break;
                case R.id.btnNum7: rmcButtonNum = 6; break;
                case R.id.btnNum8: rmcButtonNum = 7; break;
                case R.id.btnNum9: rmcButtonNum = 8; break;
                case R.id.btnNum0: rmcButtonNum = 9; break;
            }

            // number keys cannot be reassigned
            if (mMode == MODE_EDIT) {
                Toast.makeText(context, R.string.tst_not_changed, Toast.LENGTH_SHORT).show();
            } else {
                int keyNum = Rmc.RMC_KEY_NUM[rmcButtonNum];
                HyPacket.sendRemoteKey(context, mBTCommService, keyNum);
            }

        } else {

            // assignable remote buttons
            for(int i = 0; i < resRmcButton.length; i++) {
                if(resRmcButton[i] == id) {
                    if(mMode == MODE_EDIT) {
                        // open the key list to pick a new assignment
                        Intent intent = new Intent(getApplicationContext(), ListViewActivity.class);
                        intent.putExtra("EXTRA_BTN_NO", i);
                        // The list starts with the stored preference selected, which equals
                        // arrKeyIdx after the last save.
                        intent.putExtra("EXTRA_SEL_IDX", pref.getRemoteKey(i));
                        startActivityForResult(intent, REQUEST_CODE);

                        // Runs right after the list starts and before any result, so it saves the
                        // current assignments again; the new choice is saved by onActivityResult.
                        setPref();
                    } else {
                        // Looks up the assigned Rmc entry and sends its key code; for example,
                        // arrKeyIdx[2] = 5 sends Rmc.arrKeyValues[5].getKeyCode().
                        int keyCode = Rmc.arrKeyValues[arrKeyIdx[i]].getKeyCode();
                        HyPacket.sendRemoteKey(context, mBTCommService, keyCode);
                    }
                }
            }
        }
    }

    // store the key assignments in the preferences
    public void setPref() {
        // Slot i of the preferences gets arrKeyIdx[i], one write per assignable button.
        for(int i = 0; i < rmcButton.length; i++) {
            pref.setRemoteKey(i, arrKeyIdx[i]);
        }
    }

    // load the key assignments from the preferences and label the buttons
    public void getPref() {
        // Builds a new array, then fills and labels each slot; each stored value must be a valid
        // index into arrKeyName.
        arrKeyIdx = new int[9];
        for(int i = 0; i < rmcButton.length; i++) {
            arrKeyIdx[i] = pref.getRemoteKey(i);
            Log.d(TAG, String.format("arrKeyIdx[%d] : %d", i, arrKeyIdx[i]));
            rmcButton[i].setText(arrKeyName[arrKeyIdx[i]]);
        }
    }

    // connection to BTCommService
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Unlike ReceiveActivity, no handler is registered here; the service is only started
            // when it is idle or listening.
            BTCommService.MyBinder mb = (BTCommService.MyBinder) service;
            mBTCommService = mb.getService();
            if (mBTCommService.getState() == BTCommService.STATE_LISTEN || mBTCommService.getState() == BTCommService.STATE_NONE) {
                mBTCommService.start();
            }
            isBind = true;
            Log.e("LOG", "onServiceConnected()");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the service goes away; key presses read this field at click time.
            mBTCommService = null;
            Log.e("LOG", "onServiceDisconnected()");
        }
    };
}
