/*
 * Gives the app's Robolectric tests one base: before every test it resets the AppPreferences
 * singleton by reflection and rebuilds it on the current application, then offers helpers that run
 * the main looper, fake a proximity sensor and feed it values, and read back the services and
 * activities that were started. Subclasses rely on app and preferences being set here before each
 * test method runs.
 */
package com.solvirio.wavetolockandunlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.solvirio.wavetolockandunlock.receivers.AdminReceiver;
import com.solvirio.wavetolockandunlock.util.AppPreferences;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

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
        // Nulling the static field makes the next getInstance build from this test's application;
        // the string must match the private field's name in AppPreferences, or getDeclaredField
        // throws.
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        preferences = AppPreferences.getInstance(app);
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    protected static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    protected SensorManager sensorManager() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    protected void addProximitySensor() {
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
    }

    /** Sends proximity events (a wave is two) to the registered listeners. */
    protected void proximityEvents(int count) {
        Sensor sensor = sensorManager().getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Values alternate 0 and 5, and each call restarts at 0, so proximityEvents(3) then
        // proximityEvents(1) sends 0, 5, 0, 0.
        for (int i = 0; i < count; i++) {
            shadowOf(sensorManager()).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(sensor, new float[] {i % 2 == 0 ? 0f : 5f}).build());
        }
    }

    protected ComponentName admin() {
        return new ComponentName(app, AdminReceiver.class);
    }

    /**
     * Each call takes the intent off Robolectric's queue and gives null once the queue is empty,
     * so two asserts check two separate starts.
     */
    protected Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }
}
