/*
 * Base for tests that talk to a plotter over a Robolectric-shadowed Bluetooth link, on top of
 * ServiceBase's service. Before each test it enables the shadow adapter and bonds one named
 * device. It then creates an RFCOMM socket for that device and attaches a Plotter, with its files
 * under the app cache, to the socket's two shadow streams. After each test the plotter is
 * detached. The static helpers drive screens on the main looper: open and start build an activity
 * and idle, click taps and idles, waitFor polls a condition while idling, and next builds whatever
 * the last tap started.
 */
package com.telroto.pegasus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telroto.pegasus.service.BTCommService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import plotter.Plotter;

/** The plotter stand-in paired with the phone and attached to the socket the app will get. */
public abstract class PlotterBase extends ServiceBase {
    protected static final String ADDRESS = "00:11:22:33:44:55";

    protected Plotter plotter;
    protected BluetoothDevice device;
    protected BluetoothSocket socket;

    @Before
    public void pairPlotter() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Plotter");
        // With this set, getBondedDevices returns exactly this one device.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        plotter = new Plotter(new File(app.getCacheDir(), "plotter"));
        // The sink collects what the app writes to the socket and the feeder supplies what the app
        // reads, so both directions of the link go through the plotter.
        plotter.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
    }

    @After
    public void unpairPlotter() throws Exception {
        plotter.detach();
    }

    protected void connect() {
        service.connect(device);
        waitFor(() -> service.getState() == BTCommService.STATE_CONNECTED);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until done holds (the link works on its own threads). */
    protected static void waitFor(BooleanSupplier done) {
        // Polls for up to thirty seconds in 10 ms steps, idling the looper before each check so
        // posted callbacks run; once the deadline passes the test fails.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // If the intent names another class, the test fails here rather than quietly building the
        // expected screen from a wrong intent.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The screen that the last tap started, as the system would start it. */
    protected <T extends Activity> T next(Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each started screen can be
        // picked up only once.
        return start(type, shadowOf(app).getNextStartedActivity());
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static File saved(Activity activity, String name) {
        // The path the tests use for phone-side files, e.g. saved(a, "Wpt/X.mrk") gives
        // filesDir/HYData/Wpt/X.mrk.
        return new File(activity.getFilesDir(), "HYData/" + name);
    }
}
