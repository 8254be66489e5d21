/*
 * Shows live readings from a device reached through the bound BTCommService: position and datum,
 * speed, heading, depth and water temperature. On connect the activity registers its MsgHandler
 * with the service, then either starts the service or sends a request frame built by getPacket.
 * Messages with what 13 carry raw frames whose byte 3 selects the reading. Fields 4 and 5 of a
 * frame carry unit or datum flags, and bytes 6–9 and 10–13 are two signed big‑endian 32‑bit
 * values. On destroy a 0xFF command frame is sent while still connected, and then the service is
 * unbound.
 */
package com.telroto.pegasus;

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
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telroto.pegasus.common.CommonUtil;
import com.telroto.pegasus.service.BTCommService;

public class DeviceInfoActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "DeviceInfoActivity";

    private Context context;

    private Button btnBack;
    private LinearLayout btnDeviceInfoLayout;

    private TextView txtInfoDatum, txtInfoLat, txtInfoLon, txtInfoDirection1, txtInfoDirection2,
            txtInfoSpeed1, txtInfoSpeed2, txtInfoDow1, txtInfoDow2, txtInfoDow3, txtInfoWt1, txtInfoWt2;

    /**
     * Last decoded values, kept as fields and overwritten by each incoming frame of the matching
     * type.
     */
    private int tmplat, tmplon, tmpHdm;
    private float tmpHdt, tmpDow1, tmpDow2, tmpWt;

    private BTCommService mBTCommService = null;
    private Intent serviceIntent;
    private boolean isBind;

    /**
     * Built together with the activity, so handleMessage runs on the thread that created it; the
     * service posts its read and connection events here.
     */
    private final MsgHandler mMsgHandler = new MsgHandler();
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BTCommService.MyBinder binder = (BTCommService.MyBinder)service;
            mBTCommService = binder.getService();
            // The handler must be set before start or write, so that replies produced by those
            // calls reach this activity.
            mBTCommService.setmHandler(mMsgHandler);
            // state 0 / 1: not connected yet, state 3: connected
            if(mBTCommService.getState()== BTCommService.STATE_NONE ||mBTCommService.getState()==BTCommService.STATE_LISTEN){
                mBTCommService.start();
            }else if(mBTCommService.getState()==BTCommService.STATE_CONNECTED){
                // Already connected, so the command‑0 frame is sent right away instead of starting
                // the service.
                mBTCommService.write(getPacket(0));
            }
            // isBind only becomes true here; onCreate on a new instance always sees false and
            // binds.
            isBind=true;
            Log.e("LOG", "onServiceConnected()");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only drops the reference; later writes are guarded by null checks in onDestroy.
            mBTCommService =null;
            Log.e("LOG", "onServiceDisconnected()");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);

        context = this;

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        txtInfoDatum = findViewById(R.id.Datum);
        txtInfoLat = findViewById(R.id.txtInfoLat);
        txtInfoLon = findViewById(R.id.txtInfoLon);
        txtInfoSpeed1 = findViewById(R.id.txtInfoSpeed1);
        txtInfoSpeed2 = findViewById(R.id.txtInfoSpeed2);
        txtInfoDirection1 = findViewById(R.id.txtInfoDirection1);
        txtInfoDirection2 = findViewById(R.id.txtInfoDirection2);
        txtInfoDow1 = findViewById(R.id.txtInfoDow1);
        txtInfoDow2 = findViewById(R.id.txtInfoDow2);
        txtInfoDow3 = findViewById(R.id.txtInfoDow3);
        txtInfoWt1 = findViewById(R.id.txtInfoWt1);
        txtInfoWt2 = findViewById(R.id.txtInfoWt2);

        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The lookup runs inside a newly inflated content_activity_main, not this activity's
        // layout, and btnDeviceInfoLayout is still null when passed as the root.
        View v=inflater.inflate(R.layout.content_activity_main, btnDeviceInfoLayout,true);
        btnDeviceInfoLayout=v.findViewById(R.id.btnDeviceInfoLayout);

        if(!isBind) {
            serviceIntent = new Intent(context, BTCommService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives later
            // in mConnection.onServiceConnected.
            bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Only the back button is wired to this listener.
            case R.id.btnBack:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The 0xFF frame is sent only in state 3 and before unbinding, while the service reference
        // is still valid.
        if(mBTCommService!=null && mBTCommService.getState()==BTCommService.STATE_CONNECTED){
            mBTCommService.write(getPacket(0xFF));
        }
        unbindService(mConnection);
        super.onDestroy();
    }

    protected class MsgHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 13: // data read from the device
                    // Indexes up to 13 are read, so each frame is assumed to hold at least 14
                    // bytes.
                    byte[] readBytes = (byte[]) msg.obj;

                    if(readBytes[3] == 0x01) { // Lat Lon
                        // The top byte is shifted without a mask so its sign survives; bytes 00 00
                        // 01 2C decode to 300, and FF FF FF FF to −1.
                        tmplat = (readBytes[6] << 24) + (readBytes[7] & 0xFF) * 0x10000 + (readBytes[8] & 0xFF) * 0x100 + (readBytes[9] & 0xFF);
                        tmplon = (readBytes[10] << 24) + (readBytes[11] & 0xFF) * 0x10000 + (readBytes[12] & 0xFF) * 0x100 + (readBytes[13] & 0xFF);

                        // The second argument selects latitude (0) or longitude (1) formatting.
                        String strlat = CommonUtil.latLonToString2(tmplat, 0);
                        String strlon = CommonUtil.latLonToString2(tmplon, 1);

                        // Byte 4 is the datum flag: 0 shows WGS-84, and any other value shows
                        // Tokyo.
                        if(readBytes[4] == 0 )
                            txtInfoDatum.setText("WGS-84");
                        else
                            txtInfoDatum.setText("Tokyo");

                        txtInfoLat.setText(strlat);
                        txtInfoLon.setText(strlon);

                    } else if(readBytes[3] == 0x02) { // speed
                        float kt;

                        kt = (float) ((readBytes[6] << 24) + (readBytes[7] & 0xFF) * 0x10000 + (readBytes[8] & 0xFF) * 0x100 + (readBytes[9] & 0xFF));

                        txtInfoSpeed1.setText(String.format("%.1f kt", kt));
                        // A multiplier of 1.853 converts knots; raw 10 shows "10.0 kt" and "18.5
                        // kmh".
                        txtInfoSpeed2.setText(String.format("%.1f kmh", kt * 1.853));
                    } else if(readBytes[3] == 0x03 ) { // HDM, HDT
                        // Bytes 6–9 hold the true heading and bytes 10–13 the magnetic one.
                        tmpHdt = (float)((readBytes[6] << 24) + (readBytes[7] & 0xFF) * 0x10000 + (readBytes[8] & 0xFF) * 0x100 + (readBytes[9] & 0xFF));
                        tmpHdm = (readBytes[10] << 24) + (readBytes[11] & 0xFF) * 0x10000 + (readBytes[12] & 0xFF) * 0x100 + (readBytes[13] & 0xFF);

                        txtInfoDirection1.setText(String.format("%d° T", (int) (tmpHdt)));
                        txtInfoDirection2.setText(String.format("%d° M", tmpHdm));
                    } else if(readBytes[3] == 0x04) { // Depth, Water Temp
                        tmpDow1 = (float)((readBytes[6] << 24) + (readBytes[7] & 0xFF) * 0x10000 + (readBytes[8] & 0xFF) * 0x100 + (readBytes[9] & 0xFF));
                        // Depth arrives in tenths, so raw 300 becomes 30.0.
                        tmpDow1 /= (float)10.0;
                        Log.d (TAG, "temp : " + tmpDow1);

                        // Byte 4 gives the unit of the received depth: 0 metres, 1 feet, 2
                        // fathoms; the other two labels are derived from it.
                        if(readBytes[4] == 0) {
                            txtInfoDow1.setText(String.format("%.1f m", tmpDow1));
                            tmpDow2 = (float) (tmpDow1 * 3.281);
                            txtInfoDow2.setText(String.format("%.1f ft", tmpDow2));
                            // For 30.0 m this shows 98.4 ft (×3.281) and 16.4 fm (×0.546).
                            tmpDow1 = (float) (tmpDow1 * 0.546);
                            txtInfoDow3.setText(String.format("%.1f fm", tmpDow1));

                        } else if(readBytes[4] == 1) {
                            // Feet are shown as received, then divided by 3.281 for metres and
                            // scaled by 0.546 for fathoms.
                            txtInfoDow2.setText(String.format("%.1f ft", tmpDow1));
                            tmpDow2 = (float) (tmpDow1 / 3.281);
                            txtInfoDow1.setText(String.format("%.1f m", tmpDow2));
                            tmpDow2 = (float) (tmpDow2 * 0.546);
                            txtInfoDow3.setText(String.format("%.1f fm", tmpDow2));

                        } else if(readBytes[4] == 2) {
                            // Fathoms are shown as received, then divided by 0.546 for metres and
                            // scaled by 3.281 for feet.
                            txtInfoDow3.setText(String.format("%.1f fm", tmpDow1));
                            tmpDow2 = (float) (tmpDow1 / 0.546);
                            txtInfoDow1.setText(String.format("%.1f m", tmpDow2));
                            tmpDow2 = (float) (tmpDow2 * 3.281);
                            txtInfoDow2.setText(String.format("%.1f ft", tmpDow2));
                        }

                        // All‑zero depth bytes replace whatever the unit branch wrote with dashes,
                        // so this check must come after it.
                        if( readBytes[6] == 0 && readBytes[7] == 0 && readBytes[8] == 0 && readBytes[9] == 0 ) {
                            txtInfoDow1.setText(String.format("--.- m"));
                            txtInfoDow2.setText(String.format("--.- ft"));
                            txtInfoDow3.setText(String.format("--.- fm"));
                        }

                        // Water temperature is read from bytes 10–13, in tenths of a degree.
                        tmpWt = (float)((readBytes[10] << 24) + (readBytes[11] & 0xFF) * 0x10000 + (readBytes[12] & 0xFF) * 0x100 + (readBytes[13] & 0xFF));

                        // Values below 320 follow the Celsius branch, and values from 320 up are
                        // handled as Fahrenheit.
                        if(tmpWt < 320.0f) { // Water Temp
                            if (readBytes[5] == 0) {
                                txtInfoWt1.setText(String.format("%.1f°C", tmpWt / 10.0));

                                // With raw 215: 21.5°C and (215×18/10+320)/10 = 70.7°F.
                                txtInfoWt2.setText(String.format("%.1f°F", ((tmpWt * 18.0 / 10.0) + 320.0) / 10.0));
                            } else {
                                txtInfoWt1.setText(String.format("%.1f°C", (tmpWt / 10.0 - 32.0) / 1.8));

                                txtInfoWt2.setText(String.format("%.1f°F", tmpWt / 10.0));
                            }

                            // This blanking is decided by the depth bytes 6–9, not by the
                            // temperature bytes.
                            if( readBytes[6] == 0 && readBytes[7] == 0 && readBytes[8] == 0 && readBytes[9] == 0 ) {
                                txtInfoWt1.setText(String.format("--.- °C"));
                                txtInfoWt2.setText(String.format("--.- °F"));
                            }
                        } else{
                            if(readBytes[5] == 0) {
                                // Converts tenths of °F to tenths of °C; raw 707 gives
                                // (707−320)×10/18 = 215, shown as 21.5°C and 70.7°F.
                                tmpWt = (tmpWt - 320.0f) * 10.0f / 18.0f;
                                txtInfoWt1.setText(String.format("%.1f°C", tmpWt / 10.0f));
                                txtInfoWt2.setText(String.format("%.1f°F", ((tmpWt * 18.0 / 10.0) + 320.0) / 10.0));
                            } else {
                                // Clamped to 999 (99.9°F), then 0.06 is added before formatting;
                                // raw 707 gives 70.76, shown as "70.8°F".
                                if(tmpWt > 999.0f) tmpWt=999.0f;
                                tmpWt = (float)(tmpWt / 10.0 + 0.06);
                                txtInfoWt2.setText(String.format("%4.1f°F", tmpWt));
                                // Converts the adjusted °F to °C, so 70.76 shows as "21.5°C".
                                tmpWt = (float)((tmpWt-32.0)/1.8);
                                txtInfoWt1.setText(String.format("%4.1f°C", tmpWt));
                            }
                        }
                    }



                    break;
                case 9: // connected device name
                    // msg.obj is joined into the toast text through string concatenation.
                    Toast.makeText(context, "Connected to " + msg.obj, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One 16‑byte command frame; only index 3, the command code, is changed.
     */
    private byte[] btCmd = {0x1A, 0x02, 0x30, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x1A, 0x03};
    /**
     * Writes cmd into byte 3 and returns the same shared array every time, so each call replaces
     * the command code of the array any earlier call returned.
     */
    private byte[] getPacket(int cmd){
        //命令格式为byte[16]={0x1A, 0x02, 0x30, 命令码, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 0x1A, 0x03};
        btCmd[3] =(byte)cmd;
        return btCmd;
    }
}
