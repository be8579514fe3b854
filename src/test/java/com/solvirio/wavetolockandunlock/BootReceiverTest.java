/*
 * Sends a real boot-completed broadcast to BootReceiver and checks that FeatureService starts with
 * the default settings and does not when either flag is off.
 */
package com.solvirio.wavetolockandunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.solvirio.wavetolockandunlock.services.FeatureService;

import org.junit.Test;

public class BootReceiverTest extends AppTest {

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Robolectric delivers the broadcast on the main looper, so onReceive only runs once it is
        // idled.
        idle();
    }

    @Test
    public void bootStartsTheServiceWhenRunAtStartupAndServiceAreOn() {
        boot();
        assertEquals(FeatureService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootStartsNothingWhenEitherSettingIsOff() {
        preferences.setRunStartup(false);
        boot();
        assertNull(nextStartedService());

        // runStartup goes back on so this second boot tests the service flag alone.
        preferences.setRunStartup(true);
        preferences.setEnableService(false);
        boot();
        assertNull(nextStartedService());
    }
}
