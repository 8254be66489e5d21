package com.telroto.pegasus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.telroto.pegasus.preferance.PrefManager;
import com.telroto.pegasus.service.BTCommService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

/** Each test's BTCommService, created as the host does when the first screen binds it. */
public abstract class ServiceBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected BTCommService service;
    private ServiceController<BTCommService> controller;

    @Before
    public void createService() throws Exception {
        resetPrefManager();
        controller = bind(app);
        service = controller.get();
    }

    @After
    public void destroyService() {
        controller.destroy();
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
}
