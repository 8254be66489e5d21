package com.telroto.pegasus.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.telroto.pegasus.AlertActivity;
import com.telroto.pegasus.ReceiveActivity;
import com.telroto.pegasus.common.CommonUtil;
import com.telroto.pegasus.packet.HyPacket;
import com.telroto.pegasus.preferance.PrefManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth link to the plotter: one RFCOMM socket on the serial-port UUID, bound by the
 * screens, which hand it their handler (setmHandler; the screen bound last gets the messages).
 *
 * Frames, both ways: 16 bytes, 1A 02 | kind | b3 | b4 | b5 | v1 (6..9) | v2 (10..13) | 1A 03,
 * values big-endian. Only a 0x51 frame is followed by more: its v1 raw bytes.
 *  app to plotter
 *   0x20 remote key, key code in v2 (HyPacket)
 *   0x30 readings: b3 0 start, 0xFF stop (DeviceInfoActivity)
 *   0x40 receive request (btCommand): b3 9 waypoints, 10 track, 11 settings
 *   0x60 send request (SendActivity): b3 9, 10 or 11, b4 its mode (0 overwrite, 3 combine, 1, 2)
 *   0x70 cancel: the transfer in progress, either way, is abandoned
 *   0x82 alarm confirmed
 *  plotter to app
 *   0x30 a reading, b3 1 position (b4 datum, v1 lat, v2 lon), 2 speed (v1 kt), 3 heading
 *        (v1 true, v2 magnetic), 4 depth (b4 unit, v1 tenths) and water temperature
 *        (b5 unit, v2 tenths)
 *   0x60 ready for the file asked to send: b3 9, 10 or 11
 *   0x80 alarm: b3 index into R.array.warning_msg; 0x81 alarm cleared
 *  a file, either way: 0x50 start (b3 9, 10 or 11; from the app b4 1 overwrite, 0 combine;
 *   v1 size), 0x51 pieces (v1 length, then the bytes), 0x52 end (b3 the one-byte checksum,
 *   the sum of the file's bytes, as StellaJNI.FileCheckSum computes it)
 *
 * Handler messages: 1 state (arg1: 0 none, 1 listen, 2 connecting, 3 connected), 2 receive start
 * (arg1 size), 4 piece received (arg1 length), 3 receive end (arg1 checksum), 5 send start (obj
 * Integer size), 7 piece sent (arg1 sent so far, arg2 piece), 6 send end, 8 device name (Bundle
 * "DEVICE_NAME"), 9 device name or status text (obj), 13 a reading (obj the 16 bytes), 14 the
 * plotter is ready for a send (arg1 0 waypoints, 1 track, 2 settings).
 */
public class BTCommService extends Service {
    private static final String TAG = "BTCommService";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int PIECE = 512;

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    // receive requests, indexed by ReceiveActivity's mode: 0 waypoints, 1 track, 2 settings
    public static final byte[][] btCommand = {frame(0x40, 9, 0, 0), frame(0x40, 10, 0, 0), frame(0x40, 11, 0, 0)};

    private final IBinder mBinder = new MyBinder();
    private volatile Handler mHandler;
    private Handler mMainHandler;
    private int mState = STATE_NONE;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private SendThread mSendThread;
    private FileOutputStream mRecvOut;

    public class MyBinder extends Binder {
        public BTCommService getService() {
            return BTCommService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMainHandler = new Handler(Looper.getMainLooper());
        // a state saved by an earlier run of the app says nothing about this one
        PrefManager.getInstance(this).setBtState(STATE_NONE);
        // started as well as bound, so that the link outlives the screens that unbind in onPause
        startService(new Intent(this, BTCommService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    public void setmHandler(Handler handler) {
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        if (mState == state) return;
        Log.d(TAG, "setState " + mState + " -> " + state);
        mState = state;
        PrefManager.getInstance(this).setBtState(state);
        send(1, state, -1, null);
    }

    private void send(int what, int arg1, int arg2, Object obj) {
        Handler h = mHandler;
        if (h != null) h.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }

    /** Ready for a link; the phone always dials the plotter, so nothing listens. */
    public synchronized void start() {
        setState(STATE_LISTEN);
    }

    public synchronized void connect(BluetoothDevice device) {
        cancelThreads();
        setState(STATE_CONNECTING);
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    private void cancelThreads() {
        if (mConnectThread != null) { mConnectThread.cancel(); mConnectThread = null; }
        if (mConnectedThread != null) { mConnectedThread.cancel(); mConnectedThread = null; }
        stopSendThread();
        dropReceive();
    }

    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    public void BT_Receive_Alert_Confirm_ACK() {
        write(frame(0x82, 0, 0, 0));
    }

    /** Abandons a receive and tells the plotter. */
    public void cancelProcess() {
        dropReceive();
        write(frame(0x70, 0, 0, 0));
    }

    public synchronized void startSendThread(int reqCmd, String path, boolean isOverwrite) {
        stopSendThread();
        mSendThread = new SendThread(reqCmd, path, isOverwrite);
        mSendThread.start();
    }

    public synchronized void stopSendThread() {
        if (mSendThread != null) { mSendThread.stopped = true; mSendThread = null; }
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device, ConnectThread from) {
        if (mConnectThread != from) { from.cancel(); return; }
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        String name = device.getName();
        Handler h = mHandler;
        if (h != null) {
            Message msg = h.obtainMessage(8);
            Bundle bundle = new Bundle();
            bundle.putString("DEVICE_NAME", name);
            msg.setData(bundle);
            msg.sendToTarget();
        }
        send(9, 0, 0, name);
        setState(STATE_CONNECTED);
    }

    private synchronized void connectionFailed(ConnectThread from) {
        if (mConnectThread != from) return;
        mConnectThread = null;
        setState(STATE_LISTEN);
    }

    private synchronized void connectionLost(ConnectedThread from) {
        if (mConnectedThread != from) return;
        cancelThreads();
        setState(STATE_LISTEN);
    }

    private static byte[] frame(int kind, int b3, int b4, int v1) {
        byte[] f = new byte[16];
        System.arraycopy(HyPacket.STX, 0, f, 0, 2);
        f[2] = (byte) kind;
        f[3] = (byte) b3;
        f[4] = (byte) b4;
        System.arraycopy(CommonUtil.IntToBytes(v1), 0, f, 6, 4);
        System.arraycopy(HyPacket.ETX, 0, f, 14, 2);
        return f;
    }

    private static boolean isFrame(byte[] f) {
        return f[0] == HyPacket.STX[0] && f[1] == HyPacket.STX[1] && f[14] == HyPacket.ETX[0] && f[15] == HyPacket.ETX[1];
    }

    // ----- receiving a file into ReceiveActivity.phTmpFile

    private synchronized void startReceive(int size) {
        dropReceive();
        if (ReceiveActivity.phTmpFile == null) return; // no receive screen asked for it
        try {
            File tmp = new File(ReceiveActivity.phTmpFile);
            tmp.getParentFile().mkdirs();
            mRecvOut = new FileOutputStream(tmp);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        send(2, size, 0, null);
    }

    private synchronized void receivePiece(byte[] data) {
        if (mRecvOut == null) return;
        try {
            mRecvOut.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        send(4, data.length, 0, null);
    }

    private synchronized void endReceive(int checkSum) {
        if (mRecvOut == null) return;
        dropReceive();
        send(3, checkSum, 0, null);
    }

    private synchronized void dropReceive() {
        if (mRecvOut == null) return;
        try {
            mRecvOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mRecvOut = null;
    }

    private void onFrame(final byte[] f, byte[] data) {
        switch (f[2]) {
            case 0x30:
                send(13, 0, 0, f);
                break;
            case 0x60:
                send(14, (f[3] & 0xFF) - 9, 0, null);
                break;
            case 0x50:
                startReceive(value(f, 6));
                break;
            case 0x51:
                receivePiece(data);
                break;
            case 0x52:
                endReceive(f[3] & 0xFF);
                break;
            case (byte) 0x80:
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(BTCommService.this, AlertActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("msg", f[3] & 0xFF);
                        startActivity(intent);
                    }
                });
                break;
            case (byte) 0x81:
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(new Intent(AlertActivity.Action_Alert_Close));
                    }
                });
                break;
        }
    }

    private static int value(byte[] f, int at) {
        return CommonUtil.byteArrayToInt(Arrays.copyOfRange(f, at, at + 4));
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        @Override
        public void run() {
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                mmSocket.connect();
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "connect failed", e);
                cancel();
                connectionFailed(this);
                return;
            }
            connected(mmSocket, mmDevice, this);
        }

        void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Reads the plotter's frames, whatever pieces the stream hands them over in. */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private volatile boolean closed;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
        }

        @Override
        public void run() {
            byte[] f = new byte[16];
            int have = 0;
            try {
                DataInputStream in = new DataInputStream(mmSocket.getInputStream());
                while (true) {
                    in.readFully(f, have, 16 - have);
                    if (!isFrame(f)) {
                        // skip to the next 1A 02 (or a 1A at the very end) and read the rest
                        int s = 1;
                        while (s < 16 && !(f[s] == 0x1A && (s == 15 || f[s + 1] == 0x02))) s++;
                        System.arraycopy(f, s, f, 0, 16 - s);
                        have = 16 - s;
                        continue;
                    }
                    have = 0;
                    byte[] data = null;
                    if (f[2] == 0x51) {
                        data = new byte[value(f, 6)];
                        in.readFully(data);
                    }
                    onFrame(f.clone(), data);
                }
            } catch (IOException e) {
                if (!closed) {
                    Log.e(TAG, "link lost", e);
                    connectionLost(this);
                }
            }
        }

        synchronized boolean write(byte[] buffer) {
            try {
                OutputStream out = mmSocket.getOutputStream();
                out.write(buffer);
                out.flush();
                return true;
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
                if (!closed) connectionLost(this);
                return false;
            }
        }

        void cancel() {
            closed = true;
            try {
                mmSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            interrupt();
        }
    }

    /** Sends one file: a start frame, pieces, and an end frame with the checksum. */
    private class SendThread extends Thread {
        private final int reqCmd;
        private final String path;
        private final boolean isOverwrite;
        volatile boolean stopped;

        SendThread(int reqCmd, String path, boolean isOverwrite) {
            this.reqCmd = reqCmd;
            this.path = path;
            this.isOverwrite = isOverwrite;
        }

        @Override
        public void run() {
            byte[] data;
            try {
                File file = new File(path);
                data = new byte[(int) file.length()];
                InputStream in = new FileInputStream(file);
                new DataInputStream(in).readFully(data);
                in.close();
            } catch (IOException e) {
                send(9, 0, 0, "Send failed: " + e.getMessage());
                return;
            }
            if (!sendFrame(frame(0x50, reqCmd, isOverwrite ? 1 : 0, data.length))) return;
            send(5, 0, 0, data.length);
            int sum = 0;
            for (int sent = 0; sent < data.length; ) {
                if (stopped) {
                    sendFrame(frame(0x70, 0, 0, 0));
                    return;
                }
                int n = Math.min(PIECE, data.length - sent);
                byte[] piece = Arrays.copyOf(frame(0x51, 0, 0, n), 16 + n);
                System.arraycopy(data, sent, piece, 16, n);
                if (!sendFrame(piece)) return;
                for (int i = sent; i < sent + n; i++) sum += data[i];
                sent += n;
                send(7, sent, n, null);
            }
            if (!sendFrame(frame(0x52, sum, 0, 0))) return;
            send(6, 0, 0, null);
        }

        private boolean sendFrame(byte[] buffer) {
            ConnectedThread r;
            synchronized (BTCommService.this) {
                r = mConnectedThread;
            }
            if (r != null && r.write(buffer)) return true;
            send(9, 0, 0, "Send failed: not connected");
            return false;
        }
    }
}
