/*
 * Checks the two admin screens through onCreate alone: LockActivity locks when AdminReceiver is an
 * active admin and otherwise opens DeviceAdminActivity in a new task, finishing in both cases,
 * while DeviceAdminActivity asks the system to add the admin when it is inactive and removes it
 * when it is active. The admin state is set on the DevicePolicyManager shadow before create, as
 * each screen acts as soon as it is created.
 */
package com.solvirio.wavetolockandunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import com.solvirio.wavetolockandunlock.ui.activities.DeviceAdminActivity;
import com.solvirio.wavetolockandunlock.ui.activities.LockActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LockAndAdminTest extends AppTest {

    private DevicePolicyManager policyManager() {
        return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private Activity create(Class<? extends Activity> type) {
        return Robolectric.buildActivity(type).create().get();
    }

    @Test
    public void lockShortcutLocksWhenTheAdminIsActive() {
        shadowOf(policyManager()).setActiveAdmin(admin());
        Activity activity = create(LockActivity.class);
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockShortcutAsksForTheAdminWhenInactive() {
        Activity activity = create(LockActivity.class);
        Intent asked = nextStartedActivity();
        assertEquals(DeviceAdminActivity.class.getName(), asked.getComponent().getClassName());
        assertNotEquals(0, asked.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertFalse(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceAdminScreenAsksTheSystemToActivateTheAdmin() {
        Activity activity = create(DeviceAdminActivity.class);
        // The request is started for a result, so it is read from the activity's shadow rather
        // than the application's.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
        assertEquals(admin(), asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // An OK result, as after the user approves, makes the screen finish.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceAdminScreenRemovesAnActiveAdmin() {
        shadowOf(policyManager()).setActiveAdmin(admin());
        Activity activity = create(DeviceAdminActivity.class);
        // Already active at creation, the admin is removed at once without any request to the
        // system.
        assertFalse(policyManager().isAdminActive(admin()));
        assertTrue(activity.isFinishing());
    }
}
