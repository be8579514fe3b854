/*
 * Locks the screen at once when the app's admin receiver is active. Otherwise it opens
 * DeviceAdminActivity to request activation. It finishes inside onCreate in both cases, so it
 * never shows a screen of its own; the launcher shortcut built by SettingsActivity targets it.
 */
package com.solvirio.wavetolockandunlock.ui.activities;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solvirio.wavetolockandunlock.receivers.AdminReceiver;

/**
 * Subclass of {@link Activity} that handles screen lock.
 */

public class LockActivity extends Activity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final DevicePolicyManager devicePolicyManager =
        (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
    final ComponentName componentName =
        new ComponentName(getPackageName(), AdminReceiver.class.getCanonicalName());
    if (devicePolicyManager.isAdminActive(componentName)) {
      devicePolicyManager.lockNow();
    } else {
      Intent activateDeviceAdminIntent = new Intent(this, DeviceAdminActivity.class);
      // This activity finishes right away and never waits for a result, so the admin request is
      // started as a separate task.
      activateDeviceAdminIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(activateDeviceAdminIntent);
    }
    finish();
  }
}
