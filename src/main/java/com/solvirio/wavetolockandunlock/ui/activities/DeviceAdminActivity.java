/*
 * Toggles this app's device-admin registration. If the AdminReceiver component is already an
 * active admin, it is removed and the activity closes at once. Otherwise the system activation
 * screen is opened, and the activity closes when that screen reports back.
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
 * Subclass of {@link Activity} that handles Admin permissions.
 */

public class DeviceAdminActivity extends Activity {

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Closes whatever the request or result code is, so accepting and declining activation both
    // end the activity here.
    finish();
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Recreated while the activation screen is open: only its result is awaited.
    if (savedInstanceState != null) {
      return;
    }

    DevicePolicyManager devicePolicyManager =
        (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

    ComponentName componentName =
        new ComponentName(getPackageName(), AdminReceiver.class.getCanonicalName());

    if (devicePolicyManager.isAdminActive(componentName)) {
      devicePolicyManager.removeActiveAdmin(componentName);
      finish();
    } else {
      Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
      intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
      intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "");
      startActivityForResult(intent, 1);
    }
  }
}
