/*
 * Empty device-admin receiver; FeatureService builds its component name to check and use admin
 * rights.
 */
package com.solvirio.wavetolockandunlock.receivers;

import android.app.admin.DeviceAdminReceiver;

public class AdminReceiver extends DeviceAdminReceiver {
}
