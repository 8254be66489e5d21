/*
 * Track menu screen with four buttons: receive and send, which need a connected Bluetooth link, a
 * file manager, and a map-type chooser. On each resume it binds BTCommService and on pause it
 * unbinds. The ServiceConnection stores the service, gives it MsgHandler for status messages, and
 * starts it when idle. Both getActionState and MsgHandler keep the first options-menu item in step
 * with the link, as connect or disconnect. Choosing that item either opens DeviceListActivity,
 * whose picked address comes back through onActivityResult to connectDevice, or stops the service.
 */
package com.telroto.pegasus;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.telroto.pegasus.service.BTCommService;

public class TrkActivity extends BaseActivity
        implements View.OnClickListener {

    private final String TAG = "TrkActivity";
    /**
     * Intent extra key under which TrackGoogleMapActivity reads the name of the track file to
     * draw.
     */
    public static final String EXTRA_TRK_FILE = "EXTRA_TRK_FILE";

    private LinearLayout btnTrkRecive;
    private LinearLayout btnTrkSend;
    private LinearLayout btnTrkFileNgr;
    private LinearLayout btnTrkMap;
    private CoordinatorLayout appBarMain;

    private Menu optionMenu;

    private BluetoothAdapter mBluetoothAdapter=null;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; each use checks it for null
     * because binding completes asynchronously after bindService returns.
     */
    private BTCommService mBTCommService;
    private BluetoothDevice device;
    /**
     * True while a bind is held, so onPause unbinds at most once; calling unbindService on a
     * connection that is not bound throws IllegalArgumentException.
     */
    private boolean isBind;
    /**
     * Built when the activity is constructed on the main thread, so it runs on the main Looper and
     * handleMessage can change the menu and show snackbars.
     */
    private final MsgHandler mMsgHandler = new MsgHandler();

    @Override
    protected void onPause() {
        if (isBind) {
            unbindService(mConnection);
            isBind = false;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        // The bind is asynchronous. getActionState can run before onServiceConnected, while
        // mBTCommService is still null, and it returns early in that case. A successful bind is
        // undone in onPause even when the service has not connected yet.
        serviceIntent = new Intent(context, BTCommService.class);
        isBind = bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
        getActionState();
        super.onPostResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // With attachToRoot true, the returned view is appBarMain itself, and the four buttons are
        // looked up inside it.
        appBarMain = findViewById(R.id.appBarMain);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.content_activity_trk,
                appBarMain, true);
        btnTrkRecive = layout.findViewById(R.id.btnTrkRecive);
        btnTrkRecive.setOnClickListener(this);
        btnTrkSend = layout.findViewById(R.id.btnTrkSend);
        btnTrkSend.setOnClickListener(this);
        btnTrkFileNgr = layout.findViewById(R.id.btnTrkFileNgr);
        btnTrkFileNgr.setOnClickListener(this);
        btnTrkMap = layout.findViewById(R.id.btnTrkMap);
        btnTrkMap.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // The base activity handles the click first; the switch below reacts only to this screen's
        // four buttons.
        super.onClick(view);

        switch (view.getId()) {

            case R.id.btnTrkRecive:
                // state 3: connected; before the service connects, not connected either
                if (mBTCommService != null && (mBTCommService.getState() == BTCommService.STATE_CONNECTED)) {
                    Intent intent = new Intent(context, ReceiveActivity.class);
                    intent.putExtra("EXTRA_REC_MODE", 1);
                    startActivity(intent);

                } else {
                    Snackbar.make(fabAdd, R.string.title_not_connected,
                            Snackbar.LENGTH_LONG).show();
                }
                break;

            case R.id.btnTrkSend:
                if (mBTCommService != null && (mBTCommService.getState() == BTCommService.STATE_CONNECTED)) {
                    Intent intent = new Intent(context, SendActivity.class);
                    intent.putExtra("EXTRA_SEND_MODE", 1);
                    startActivity(intent);

                } else {
                    Snackbar.make(fabAdd, R.string.title_not_connected,
                            Snackbar.LENGTH_LONG).show();
                }
                break;
            case R.id.btnTrkFileNgr:

                // The file manager entry opens SendActivity with mode 4 and, unlike receive and
                // send, does not check the Bluetooth connection.
                Intent intent = new Intent(context, SendActivity.class);
                intent.putExtra("EXTRA_SEND_MODE", 4);
                startActivity(intent);

                break;
            case R.id.btnTrkMap:

                Intent mapIntent = new Intent(context, ChoiceMapTypeActivity.class);
                // Mode 1 tells ChoiceMapTypeActivity to display tracks.
                mapIntent.putExtra("EXTRA_SEND_MODE", 1);
                startActivity(mapIntent);

                break;
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Navigation choices are left entirely to the base activity.
        return super.onNavigationItemSelected(item);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_main, menu);
        // The menu is kept so that getActionState and MsgHandler can retitle item 0, the connect
        // toggle.
        optionMenu = menu;
        // The service may connect before the menu exists; because getActionState is also called
        // here, whichever of the two happens last sets the item.
        getActionState();
        return true;
    }

    private void getActionState()
    {
        // Makes no change until both the service and the menu exist. A state other than none,
        // listen or connected, such as connecting, leaves item 0 as it is.
        if(mBTCommService!=null && optionMenu!=null)
        {
            // states: 0 none, 1 listen, 3 connected
            switch (mBTCommService.getState()) {
                case BTCommService.STATE_NONE:
                case BTCommService.STATE_LISTEN:
                    if(optionMenu!=null)
                    {
                        optionMenu.getItem(0).setTitle(R.string.action_connect);
                        optionMenu.getItem(0).setIcon(R.drawable.baseline_bluetooth_disabled_white_24);
                    }
                    break;
                case BTCommService.STATE_CONNECTED:
                    if(optionMenu!=null)
                    {
                        optionMenu.getItem(0).setTitle(R.string.action_disconnect);
                        optionMenu.getItem(0).setIcon(R.drawable.baseline_bluetooth_connected_white_24);
                    }
                    break;
            }
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // before the service connects, the item does nothing
        if (id == R.id.action_connect && mBTCommService != null) {
            // The same item works as a toggle: when not connected it opens DeviceListActivity for
            // a result, and when connected it calls stop on the service.
            if (mBTCommService.getState() != BTCommService.STATE_CONNECTED) {
                Intent serverIntent = new Intent(this, DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            } else {
                mBTCommService.stop();
            }
        }

        // The base class still sees every item, including the connect item handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Connects to the device whose address is in the given intent.
     *
     * @param data   An {@link Intent} with the device address
     */
    private void connectDevice(Intent data) {
        // Get the device MAC address
        String address = data.getExtras()
                .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // Get the BluetoothDevice object
        device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        mBTCommService.connect(device);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // A cancelled device pick does nothing; only a RESULT_OK reply goes on to
                    // connectDevice.
                    connectDevice(data);
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled
                    serviceIntent = new Intent(context, BTCommService.class);
                    // Binding after Bluetooth is turned on leads to onServiceConnected, which
                    // starts the service if it is idle.
                    bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(this, R.string.bt_not_enabled_leaving,
                            Toast.LENGTH_SHORT).show();
                    // Without Bluetooth this screen is closed after the toast.
                    finish();
                }
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast straight to BTCommService.MyBinder, so the service must hand out
            // that binder type; any other type throws ClassCastException.
            BTCommService.MyBinder mb = (BTCommService.MyBinder) service;
            mBTCommService = mb.getService();
            mBTCommService.setmHandler(mMsgHandler); // 핸들러 설정
            // Only if the state is none or listen, do we know that we haven't
            // started already
            if (mBTCommService.getState() == BTCommService.STATE_LISTEN
                    || mBTCommService.getState() == BTCommService.STATE_NONE) {
                mBTCommService.start();
            }
            // isBind is also set here, so onPause unbinds even after the bind made in
            // onActivityResult, which does not record the result of bindService.
            isBind = true;
            getActionState();
            Log.e("LOG", "onServiceConnected()");

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service goes away unexpectedly, not on unbindService; clearing the
            // field makes the button and menu checks treat the link as down.
            mBTCommService = null;

            Log.e("LOG", "onServiceDisconnected()");
        }
    };

    private class MsgHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Message 8 stores the DEVICE_NAME string from its data bundle for later messages,
            // message 9 shows msg.obj directly, and message 1 reports a state in arg1.
            switch (msg.what) {
                case 8:
                    mConnectedDeviceName = msg.getData().getString("DEVICE_NAME");
                    String text = "Connected to " + mConnectedDeviceName;
                    Snackbar.make(fabAdd, text, Snackbar.LENGTH_LONG).setAction(text, null).show();
                    break;
                case 9:
                    text = "Connected to " + msg.obj;
                    Snackbar.make(fabAdd, text, Snackbar.LENGTH_LONG).setAction(text, null).show();
                    break;

                // state change; arg1: 0 none, 1 listen, 2 connecting, 3 connected
                case 1:
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case BTCommService.STATE_CONNECTED:
                            // The name comes from the most recent message 8, so it is whatever was
                            // stored before if none has arrived yet.
                            String connectedText = getString(R.string.title_connected_to)
                                    + " "
                                    + mConnectedDeviceName;
                            if (optionMenu != null) {
                                optionMenu.getItem(0).setTitle(R.string.action_disconnect);
                                optionMenu.getItem(0).setIcon(R.drawable.baseline_bluetooth_connected_white_24);
                            }
                            Snackbar.make(fabAdd, connectedText, Snackbar.LENGTH_LONG).setAction(connectedText, null).show();

                            break;
                        case BTCommService.STATE_CONNECTING:
                            String connectingText = getString(R.string.action_connecting);
                            Snackbar.make(fabAdd, connectingText, Snackbar.LENGTH_LONG).setAction(connectingText, null).show();

                            break;


                        // Listen and none both mean there is no link, so both reset item 0 to the
                        // connect title and the disabled icon.
                        case BTCommService.STATE_LISTEN:
                        case BTCommService.STATE_NONE:
                            String notConnectedText = getString(R.string.title_not_connected);
                            Snackbar.make(fabAdd, notConnectedText, Snackbar.LENGTH_LONG).setAction(notConnectedText, null).show();
                            if (optionMenu != null) {
                                optionMenu.getItem(0).setTitle(R.string.action_connect);
                                optionMenu.getItem(0).setIcon(R.drawable.baseline_bluetooth_disabled_white_24);
                            }
                            break;
                    }
                    break;
            }
        }
    }
}
