/*
 * Runs FeatureService under Robolectric and feeds it proximity events and screen changes, checking
 * that waves lock the device with the screen on, acquire a wake lock with it off, and that the
 * sensor listener follows the screen and the gesture settings. Each test arranges the sensor,
 * admin state and screen before start(), which builds the service and calls onStartCommand
 * directly with a null intent.
 */
package com.solvirio.wavetolockandunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.solvirio.wavetolockandunlock.services.FeatureService;
import com.solvirio.wavetolockandunlock.ui.activities.DeviceAdminActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

public class FeatureServiceTest extends AppTest {

    private FeatureService service;

    private void screenOn(boolean on) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    private int start() {
        service = Robolectric.buildService(FeatureService.class).create().get();
        return service.onStartCommand(null, 0, 1);
    }

    private void adminActive() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin());
    }

    private boolean locked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    private boolean sensorRegistered() {
        return !shadowOf(sensorManager()).getListeners().isEmpty();
    }

    private void screenBroadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    @Test
    public void wavesLockWithTheScreenOnAndWakeWithItOff() {
        addProximitySensor();
        adminActive();
        screenOn(true);
        assertEquals(Service.START_STICKY, start());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Default settings need four events, two waves, to lock: three leave the keyguard unlocked
        // and the fourth locks it.
        proximityEvents(3);
        assertFalse(locked());
        proximityEvents(1);
        assertTrue(locked());

        screenOn(false);
        // With the screen off, four more events reach the unlock path, seen as a wake lock.
        proximityEvents(4);
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void thresholdsAreChosenAtTheStartOfASequence() {
        addProximitySensor();
        preferences.setNumWaveUnlockSensor(3);
        screenOn(true);
        start();

        // Unlock is set to three waves, yet four events in all give a wake lock: the count begun
        // with the screen on keeps its two-wave threshold after the screen goes off.
        proximityEvents(1);
        screenOn(false);
        proximityEvents(3);
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void aWindowThatRunsOutStartsTheCountOver() {
        addProximitySensor();
        adminActive();
        screenOn(true);
        start();

        proximityEvents(1);
        // 800 ms runs past the default capture time of 75 hundredths of a second, so the first
        // event is dropped, three more do not lock and a fifth completes a new count of four.
        idleFor(800);
        proximityEvents(3);
        assertFalse(locked());
        proximityEvents(1);
        assertTrue(locked());
    }

    @Test
    public void lockWithoutTheAdminAsksForItInANewTask() {
        addProximitySensor();
        screenOn(true);
        start();
        // The lock threshold is reached without an active admin, so the service opens
        // DeviceAdminActivity instead; a service has no task of its own, so FLAG_ACTIVITY_NEW_TASK
        // is needed.
        proximityEvents(4);

        Intent asked = nextStartedActivity();
        assertEquals(DeviceAdminActivity.class.getName(), asked.getComponent().getClassName());
        assertNotEquals(0, asked.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertFalse(locked());
    }

    @Test
    public void aGestureThatIsOffDoesNothing() {
        addProximitySensor();
        preferences.setEnableSensorUnlock(false);
        screenOn(true);
        start();

        screenOn(false);
        proximityEvents(4);
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void sensorFollowsTheScreenAndTheGestures() {
        addProximitySensor();
        preferences.setEnableSensor(false);
        screenOn(true);
        start();
        // Lock gesture off and screen on leaves nothing to listen for; the screen-off broadcast
        // registers the listener for the unlock gesture and screen-on removes it again.
        assertFalse(sensorRegistered());

        screenBroadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(sensorRegistered());
        screenBroadcast(Intent.ACTION_SCREEN_ON);
        assertFalse(sensorRegistered());

        preferences.setEnableSensor(true);
        // The preference change alone, with no broadcast, registers the listener.
        assertTrue(sensorRegistered());
        preferences.setEnableSensorUnlock(false);
        screenBroadcast(Intent.ACTION_SCREEN_OFF);
        // Screen off with the unlock gesture off leaves no listener even though the lock gesture
        // is on.
        assertFalse(sensorRegistered());
    }

    @Test
    public void aChangedWaveCountReloadsTheThresholds() {
        addProximitySensor();
        adminActive();
        screenOn(true);
        start();

        // Changed after start, one wave means two events lock, so the service rereads counts when
        // they change.
        preferences.setNumWaveLockSensor(1);
        proximityEvents(2);
        assertTrue(locked());
    }

    @Test
    public void withoutAProximitySensorTheServiceStillRunsInTheForeground() {
        assertEquals(Service.START_STICKY, start());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(sensorRegistered());
    }
}
