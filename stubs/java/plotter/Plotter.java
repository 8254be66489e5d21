/*
 * Stand-in for the GPS plotter device that the app reaches over Bluetooth. It speaks the frames
 * documented at the top of com.telroto.pegasus.service.BTCommService, reading the app's frames
 * from one stream and answering on another (under Robolectric: the shadow Bluetooth socket's
 * pipes). It keeps its waypoint (USER.MRK), track (TRACK.DAT) and settings (NVRAM.DAT) files in
 * its own folder, in the layout of the native stand-in stubs/stella/stella.c, and seeds them
 * when missing; it serves them (a waypoint file encoded as WptFileEncNDec decodes it), stores
 * what the app sends (waypoints replaced or combined), records remote keys and alarm
 * acknowledgements, and sends its readings while they are requested.
 */
package plotter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Plotter {
    private static final String[] NAMES = {"USER.MRK", "TRACK.DAT", "NVRAM.DAT"}; // codes 9, 10, 11
    private static final byte[] KEY = {0x5A, (byte) 0xA5, 0x3C, (byte) 0xC3};
    private static final int PIECE = 512, PERIOD = 200, WREC = 68;

    // its readings: position in 1/600000 degree, datum 0 WGS-84, speed kt, heading degrees (true
    // and magnetic), depth in tenths (unit 0 m, 1 ft, 2 fm), water temperature in tenths (unit 0 Celsius)
    private final int lat = 21305000, lon = 77552500, datum = 0, speed = 12, heading = 45, magnetic = 41,
            temp = 215, tempUnit = 0;
    private volatile int depth = 305, depthUnit = 0;

    private final File dir;
    private final List<Integer> keys = new ArrayList<>();
    private final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
    private volatile boolean readings, stopped;
    private volatile int acks, alarm = -1;
    private Thread reader, writer;
    private OutputStream toApp;
    private ByteArrayOutputStream in; // a file coming from the app
    private int inCode, inMode, inSize;

    public Plotter(File dir) {
        this.dir = dir;
        dir.mkdirs();
        try {
            if (!file(9).exists()) Files.write(file(9).toPath(), seedWaypoints());
            if (!file(10).exists()) Files.write(file(10).toPath(), seedTrack());
            if (!file(11).exists()) Files.write(file(11).toPath(),
                    "{\"AIS\":{\"Alarm\":1,\"Range\":2},\"Display\":{\"Brightness\":7}}\n".getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The file it holds for a request code: 9 waypoints, 10 track, 11 settings. */
    public File file(int code) {
        return new File(dir, NAMES[code - 9]);
    }

    public synchronized List<Integer> keys() {
        return new ArrayList<>(keys);
    }

    public boolean readingsOn() {
        return readings;
    }

    public int acks() {
        return acks;
    }

    /** The alarm showing, an index into the app's warning_msg, or -1. */
    public int alarm() {
        return alarm;
    }

    /** The depth sounder's unit set on the plotter: 0 m, 1 ft, 2 fm; the depth in tenths of it. */
    public void setDepth(int tenths, int unit) {
        depth = tenths;
        depthUnit = unit;
    }

    public void raiseAlarm(int index) {
        alarm = index;
        out.add(frame(0x80, index, 0, 0, 0, 0));
    }

    public void clearAlarm() {
        alarm = -1;
        out.add(frame(0x81, 0, 0, 0, 0, 0));
    }

    public void attach(final InputStream fromApp, final OutputStream toApp) {
        stopped = false;
        this.toApp = toApp;
        reader = new Thread(() -> read(fromApp), "plotter-reader");
        writer = new Thread(() -> write(toApp), "plotter-writer");
        reader.start();
        writer.start();
    }

    /** Switched off: the link is gone, and the app's end reads no more (even when nothing was said). */
    public void detach() throws InterruptedException, IOException {
        stopped = true;
        reader.interrupt();
        writer.interrupt();
        reader.join();
        writer.join();
        toApp.close();
    }

    private void read(InputStream fromApp) {
        byte[] buf = new byte[0], chunk = new byte[4096];
        while (!stopped) {
            int n;
            try {
                n = fromApp.read(chunk);
            } catch (InterruptedIOException e) {
                return;
            } catch (IOException e) {
                // a pipe breaks when the thread that last wrote to it ends; the next writer mends it
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ie) {
                    return;
                }
                continue;
            }
            if (n < 0) return;
            byte[] all = Arrays.copyOf(buf, buf.length + n);
            System.arraycopy(chunk, 0, all, buf.length, n);
            int p = 0;
            while (true) {
                while (p + 1 < all.length && !(all[p] == 0x1A && all[p + 1] == 0x02)) p++;
                if (all.length - p < 16) break;
                if (all[p + 14] != 0x1A || all[p + 15] != 0x03) {
                    p++;
                    continue;
                }
                int need = 16 + (all[p + 2] == 0x51 ? be32(all, p + 6) : 0);
                if (all.length - p < need) break;
                handle(Arrays.copyOfRange(all, p, p + 16), Arrays.copyOfRange(all, p + 16, p + need));
                p += need;
            }
            buf = Arrays.copyOfRange(all, p, all.length);
        }
    }

    private void write(OutputStream toApp) {
        long next = 0;
        while (!stopped) {
            try {
                byte[] f = out.poll(20, TimeUnit.MILLISECONDS);
                List<byte[]> send = new ArrayList<>();
                if (f != null) send.add(f);
                if (readings && System.currentTimeMillis() >= next) {
                    next = System.currentTimeMillis() + PERIOD;
                    send.add(frame(0x30, 1, datum, 0, lat, lon));
                    send.add(frame(0x30, 2, 0, 0, speed, 0));
                    send.add(frame(0x30, 3, 0, 0, heading, magnetic));
                    send.add(frame(0x30, 4, depthUnit, tempUnit, depth, temp));
                }
                for (byte[] s : send) {
                    toApp.write(s);
                    toApp.flush();
                }
            } catch (InterruptedException | InterruptedIOException e) {
                return;
            } catch (IOException e) {
                // nobody reads at the app's end: what was said is lost, as over the air
            }
        }
    }

    private void handle(byte[] f, byte[] data) {
        switch (f[2]) {
            case 0x20:
                synchronized (this) {
                    keys.add(be32(f, 10));
                }
                break;
            case 0x30:
                readings = f[3] == 0;
                break;
            case 0x40:
                serve(f[3]);
                break;
            case 0x60:
                out.add(frame(0x60, f[3], 0, 0, 0, 0));
                break;
            case 0x50:
                in = new ByteArrayOutputStream();
                inCode = f[3];
                inMode = f[4];
                inSize = be32(f, 6);
                break;
            case 0x51:
                if (in != null) in.write(data, 0, data.length);
                break;
            case 0x52:
                if (in != null && in.size() == inSize && checkSum(in.toByteArray()) == f[3]) store(in.toByteArray());
                in = null;
                break;
            case 0x70:
                in = null;
                out.removeIf(o -> o[2] == 0x50 || o[2] == 0x51 || o[2] == 0x52);
                break;
            case (byte) 0x82:
                acks++;
                alarm = -1;
                break;
        }
    }

    private void serve(int code) {
        byte[] data;
        try {
            data = Files.readAllBytes(file(code).toPath());
        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            return; // nothing of that kind here
        }
        if (code == 9) for (int i = 0; i < data.length; i++) data[i] ^= KEY[i % 4];
        out.add(frame(0x50, code, 0, 0, data.length, 0));
        for (int at = 0; at < data.length; at += PIECE) {
            int n = Math.min(PIECE, data.length - at);
            byte[] piece = Arrays.copyOf(frame(0x51, 0, 0, 0, n, 0), 16 + n);
            System.arraycopy(data, at, piece, 16, n);
            out.add(piece);
        }
        out.add(frame(0x52, checkSum(data), 0, 0, 0, 0));
    }

    private void store(byte[] data) {
        try {
            File f = file(inCode);
            if (inCode == 9 && inMode == 0 && f.exists()) data = combine(Files.readAllBytes(f.toPath()), data);
            Files.write(f.toPath(), data);
        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /** The held waypoints, then the added ones renumbered into the free slots. */
    private static byte[] combine(byte[] held, byte[] add) {
        if (!isWaypoints(held) || !isWaypoints(add)) return add;
        int n1 = le32(held, 8), n2 = le32(add, 8);
        boolean[] used = new boolean[100000];
        for (int i = 0; i < n1; i++) used[le32(held, 12 + i * WREC)] = true;
        byte[] all = Arrays.copyOf(held, 12 + (n1 + n2) * WREC);
        int slot = 0;
        for (int j = 0; j < n2; j++) {
            while (used[slot]) slot++;
            used[slot] = true;
            int at = 12 + (n1 + j) * WREC;
            System.arraycopy(add, 12 + j * WREC, all, at, WREC);
            put32(all, at, slot);
        }
        put32(all, 8, n1 + n2);
        return all;
    }

    private static boolean isWaypoints(byte[] b) {
        return b.length >= 12 && new String(b, 0, 4, StandardCharsets.US_ASCII).equals("SWPT")
                && b.length >= 12 + le32(b, 8) * WREC;
    }

    private byte[] seedWaypoints() {
        byte[] b = new byte[12 + 3 * WREC];
        b[0] = 'S'; b[1] = 'W'; b[2] = 'P'; b[3] = 'T';
        put32(b, 8, 3);
        for (int i = 0; i < 3; i++) {
            int at = 12 + i * WREC;
            put32(b, at, i);
            put32(b, at + 4, lon + i * 3000);
            put32(b, at + 8, lat + i * 2000);
            b[at + 16] = (byte) 2022; b[at + 17] = (byte) (2022 >> 8);
            b[at + 18] = 10; b[at + 19] = 24; b[at + 20] = 9; b[at + 21] = (byte) (10 * i);
            b[at + 24] = (byte) i;     // shape
            b[at + 25] = (byte) (i + 1); // colour
            byte[] name = ("PLOT" + (i + 1)).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(name, 0, b, at + 32, name.length);
        }
        return b;
    }

    private byte[] seedTrack() {
        byte[] b = new byte[12 + 6 * 10];
        b[0] = 'S'; b[1] = 'T'; b[2] = 'R'; b[3] = 'K';
        put32(b, 8, 6);
        for (int i = 0; i < 6; i++) {
            int at = 12 + i * 10;
            put32(b, at, lon + i * 1500);
            put32(b, at + 4, lat + i * 900);
            b[at + 8] = (byte) (i / 3); // colour: the second half in another colour
            b[at + 9] = (byte) (i % 3 == 0 ? 0 : 1); // segment flag: 0 starts a segment, 1 continues it
        }
        return b;
    }

    private static byte[] frame(int kind, int b3, int b4, int b5, int v1, int v2) {
        byte[] f = new byte[16];
        f[0] = 0x1A; f[1] = 0x02; f[14] = 0x1A; f[15] = 0x03;
        f[2] = (byte) kind; f[3] = (byte) b3; f[4] = (byte) b4; f[5] = (byte) b5;
        for (int i = 0; i < 4; i++) {
            f[6 + i] = (byte) (v1 >> (24 - 8 * i));
            f[10 + i] = (byte) (v2 >> (24 - 8 * i));
        }
        return f;
    }

    /** As the native stand-in's FileCheckSum: the sum of the bytes, modulo 256. */
    private static byte checkSum(byte[] b) {
        int sum = 0;
        for (byte x : b) sum += x;
        return (byte) sum;
    }

    private static int be32(byte[] b, int at) {
        return (b[at] << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }

    private static int le32(byte[] b, int at) {
        return (b[at] & 0xFF) | ((b[at + 1] & 0xFF) << 8) | ((b[at + 2] & 0xFF) << 16) | (b[at + 3] << 24);
    }

    private static void put32(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
    }
}
