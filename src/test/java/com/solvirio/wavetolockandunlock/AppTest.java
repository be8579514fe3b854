package com.solvirio.wavetolockandunlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.solvirio.wavetolockandunlock.receivers.AdminReceiver;
import com.solvirio.wavetolockandunlock.util.AppPreferences;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Base of the app's tests: each starts from fresh settings, as AppPreferences keeps the first
 * Context of the process and Robolectric gives each test a new application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected AppPreferences preferences;

    @Before
    public void freshPreferences() throws Exception {
        Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        preferences = AppPreferences.getInstance(app);
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    protected ComponentName admin() {
        return new ComponentName(app, AdminReceiver.class);
    }

    protected Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }
}
