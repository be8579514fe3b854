/*
 * Drives the settings screen built with Robolectric's full setup: the switch rows for the lock and
 * unlock gestures and run at startup, the four sliders, the sensor test dialog, the shortcut
 * dialog, and leaving by back or up. Gesture rows keep their sliders enabled and fully opaque only
 * while on, record the last state, and start or stop FeatureService depending on whether any
 * gesture is left; the sensor tests feed events through AppTest while the dialog listens.
 */
package com.solvirio.wavetolockandunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvirio.wavetolockandunlock.services.FeatureService;
import com.solvirio.wavetolockandunlock.ui.activities.LockActivity;
import com.solvirio.wavetolockandunlock.ui.activities.SettingsActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTest {

    private SettingsActivity activity;

    private SettingsActivity launch() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return activity;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private boolean checked(int id) {
        return ((SwitchCompat) activity.findViewById(id)).isChecked();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Dialog clickForDialog(int id) {
        click(id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void lockRowTurnsTheLockGestureOffAndDimsItsSliders() {
        launch();
        // Both gestures start on; this click turns the lock gesture off.
        click(R.id.ll_switch_sensor);

        assertFalse(preferences.isEnableSensor());
        assertFalse(checked(R.id.sw_enable_sensor));
        assertFalse(activity.findViewById(R.id.sb_num_wave).isEnabled());
        // A turned-off gesture dims its rows to exactly half opacity, hence the zero delta.
        assertEquals(0.5f, activity.findViewById(R.id.ll_time_capture).getAlpha(), 0f);
        assertFalse(preferences.isEnableSensorLast());
        assertTrue(preferences.isEnableService());
        // FeatureService is started again since the unlock gesture is still on.
        assertEquals(FeatureService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void unlockRowTurnsTheUnlockGestureBackOn() {
        // Set before launch so the screen opens with the unlock sliders already disabled.
        preferences.setEnableSensorUnlock(false);
        launch();
        assertFalse(activity.findViewById(R.id.sb_time_capture_unlock).isEnabled());

        click(R.id.ll_switch_sensor_unlock);
        assertTrue(preferences.isEnableSensorUnlock());
        assertTrue(checked(R.id.sw_enable_sensor_unlock));
        assertTrue(activity.findViewById(R.id.sb_num_wave_unlock).isEnabled());
        assertEquals(1f, activity.findViewById(R.id.ll_num_wave_unlock).getAlpha(), 0f);
        assertTrue(preferences.isEnableSensorUnlockLast());
    }

    @Test
    public void bothGesturesOffStopTheService() {
        launch();
        click(R.id.ll_switch_sensor);
        // With the second gesture off as well, no gesture is left, so the service flag clears and
        // FeatureService is stopped.
        click(R.id.ll_switch_sensor_unlock);

        assertFalse(preferences.isEnableService());
        assertEquals(FeatureService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void slidersStoreWavesAndCaptureTimeNeverBelowOne() {
        launch();
        // Defaults are two lock waves and a capture time of 75, shown in seconds as 75 / 100 with
        // two decimals.
        assertEquals("2", text(R.id.tv_num_wave));
        assertEquals(String.format("%.2f s", 0.75f), text(R.id.tv_time_capture));

        ((SeekBar) activity.findViewById(R.id.sb_num_wave)).setProgress(4);
        ((SeekBar) activity.findViewById(R.id.sb_time_capture)).setProgress(120);
        ((SeekBar) activity.findViewById(R.id.sb_num_wave_unlock)).setProgress(0);
        ((SeekBar) activity.findViewById(R.id.sb_time_capture_unlock)).setProgress(30);

        // Moving a slider stores at once: waves take the progress but never less than 1, so
        // progress 0 gives 1, and capture time stores progress as hundredths of a second, so 120
        // is shown as 1.20 s and 30 as 0.30 s.
        assertEquals(4, preferences.getNumWaveLockSensor());
        assertEquals("4", text(R.id.tv_num_wave));
        assertEquals(120, preferences.getTimeCaptureLockSensor());
        assertEquals(String.format("%.2f s", 1.2f), text(R.id.tv_time_capture));
        assertEquals(1, preferences.getNumWaveUnlockSensor());
        assertEquals("1", text(R.id.tv_num_wave_unlock));
        assertEquals(30, preferences.getTimeCaptureUnlockSensor());
        assertEquals(String.format("%.2f s", 0.3f), text(R.id.tv_time_capture_unlock));
    }

    @Test
    public void sensorTestCountsWavesAndToastsOnTheTarget() {
        addProximitySensor();
        launch();
        Dialog dialog = clickForDialog(R.id.ll_test_sensor);

        // Three events show one wave and no toast; the fourth shows two, the default lock target,
        // and toasts lock_screen.
        proximityEvents(3);
        assertEquals("1", ((TextView) dialog.findViewById(R.id.tv_num_wave_test)).getText().toString());
        assertNull(ShadowToast.getLatestToast());
        proximityEvents(1);
        assertEquals("2", ((TextView) dialog.findViewById(R.id.tv_num_wave_test)).getText().toString());
        assertEquals(activity.getString(R.string.lock_screen), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sensorTestCountsOnlyInTheCaptureTimeAndWhileItShows() {
        addProximitySensor();
        launch();
        Dialog dialog = clickForDialog(R.id.ll_test_sensor);

        proximityEvents(1);
        // 800 ms is longer than the 0.75 s capture time, so the first event is dropped and the
        // next three reach only one wave.
        idleFor(800);
        proximityEvents(3);
        assertNull(ShadowToast.getLatestToast());

        dialog.dismiss();
        // Dismissing the dialog unregisters its listener, leaving none on the sensor manager.
        idle();
        assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());
    }

    @Test
    public void shortcutDialogSendsInstallShortcutForLockActivity() {
        launch();
        Dialog dialog = clickForDialog(R.id.ll_create_shortcut);
        ((EditText) dialog.findViewById(R.id.et_input_text)).setText("Lock now");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The install request is the last broadcast sent, so it is taken from the end of the list.
        Intent install = sent.get(sent.size() - 1);
        // The shortcut goes out as the launcher's INSTALL_SHORTCUT broadcast, whose
        // EXTRA_SHORTCUT_INTENT opens LockActivity.
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Lock now", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(LockActivity.class.getName(), shortcut.getComponent().getClassName());
        assertEquals(activity.getString(R.string.short_cut_created, "Lock now"), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shortcutWithAnEmptyNameShowsAnErrorAndStaysOpen() {
        launch();
        Dialog dialog = clickForDialog(R.id.ll_create_shortcut);
        EditText name = (EditText) dialog.findViewById(R.id.et_input_text);
        name.setText("");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // An empty name sets an error on the field and the dialog stays open, so the button's
        // usual dismissal does not happen in that case.
        assertNotNull(name.getError());
        assertTrue(dialog.isShowing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void runAtStartupSwitchShowsAndFlipsTheSetting() {
        launch();
        // Run at startup is on by default.
        assertTrue(checked(R.id.sw_run_startup));
        click(R.id.ll_switch_run_startup);
        assertFalse(preferences.isRunStartup());
        assertFalse(checked(R.id.sw_run_startup));
    }

    @Test
    public void backKeyAndUpButtonLeaveSettings() {
        launch().onBackPressed();
        assertTrue(activity.isFinishing());

        // The second launch replaces the activity field, so the up-button check runs on a fresh
        // screen.
        launch();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
