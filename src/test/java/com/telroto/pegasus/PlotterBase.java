package com.telroto.pegasus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telroto.pegasus.preferance.PrefManager;
import com.telroto.pegasus.service.BTCommService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import plotter.Plotter;

/** The plotter stand-in paired with the phone and attached to the socket the app will get. */
public abstract class PlotterBase {
    protected static final String ADDRESS = "00:11:22:33:44:55";

    protected Application app;
    protected Plotter plotter;
    protected BluetoothDevice device;
    protected BluetoothSocket socket;
    protected BTCommService service;
    private ServiceController<BTCommService> controller;

    @Before
    public void pairPlotter() throws Exception {
        resetPrefManager();
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Plotter");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        plotter = new Plotter(new File(app.getCacheDir(), "plotter"));
        plotter.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        controller = bind(app);
        service = controller.get();
    }

    /** PrefManager keeps the first Application it saw; each test has a new one. */
    static void resetPrefManager() throws Exception {
        Field instance = PrefManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The service that the screens bind, as the host hands it over. */
    static ServiceController<BTCommService> bind(Application app) {
        ServiceController<BTCommService> service = Robolectric.buildService(BTCommService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BTCommService.class),
                service.get().onBind(new Intent(app, BTCommService.class)));
        return service;
    }

    @After
    public void unpairPlotter() throws Exception {
        plotter.detach();
        controller.destroy();
    }

    protected void connect() {
        service.connect(device);
        waitFor(() -> service.getState() == 3);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until done holds (the link works on its own threads). */
    protected static void waitFor(BooleanSupplier done) {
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
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The screen that the last tap started, as the system would start it. */
    protected <T extends Activity> T next(Class<T> type) {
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
        return new File(activity.getFilesDir(), "HYData/" + name);
    }
}
