/*
 * Reads the shared AppPreferences instance on each broadcast it receives and starts FeatureService
 * only when both stored flags are true; the intent's action is never checked, so every broadcast
 * this receiver is registered for is treated alike.
 */
package com.solvirio.wavetolockandunlock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvirio.wavetolockandunlock.services.FeatureService;
import com.solvirio.wavetolockandunlock.util.AppPreferences;

/**
 * Starts FeatureService at boot when both the run-at-startup setting and the service flag are on.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        if (preferences.isRunStartup() && preferences.isEnableService()) {
            context.startService(new Intent(context, FeatureService.class));
        }
    }
}
