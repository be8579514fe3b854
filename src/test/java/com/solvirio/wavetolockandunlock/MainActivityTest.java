/*
 * Exercises the home screen built with Robolectric's full setup: its status row, the service row
 * that turns the service and both gestures off and back on, the settings, rate, more apps and
 * share rows, and the uninstall menu that mails a reason before removing the admin and asking the
 * system to uninstall. launch() drains what the first launch starts, so each test sees only what
 * its own clicks start, and the store tests turn on checkActivities to force fallbacks.
 */
package com.solvirio.wavetolockandunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.solvirio.wavetolockandunlock.services.FeatureService;
import com.solvirio.wavetolockandunlock.ui.activities.DeviceAdminActivity;
import com.solvirio.wavetolockandunlock.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first launch asks for the admin with a result request and starts FeatureService;
        // these lines throw away both, and any plain activity starts, before the test acts.
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(app).clearNextStartedActivities();
        nextStartedService();
        return activity;
    }

    private String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_status_service)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Lets the package manager resolve an intent, so that starting it does not fail. */
    private void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // The package and class name are never started; with checkActivities(true) the match only
        // has to exist so that starting the intent does not throw.
        info.activityInfo.packageName = "handler";
        info.activityInfo.name = "Handler";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Chooses "uninstall" in the home menu and clicks the dialog's button with the reason. */
    private void uninstallWithReason(MainActivity activity, String reason) {
        // The uninstall entry is in the options menu, so it is clicked through the activity's
        // shadow rather than a view.
        shadowOf(activity).clickMenuItem(R.id.uninstall);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_input_text)).setText(reason);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Intent uninstallIntent() {
        return new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + app.getPackageName()));
    }

    @Test
    public void homeScreenShowsStateStartsServiceAndAsksForAdmin() {
        // Built without launch() so the first-launch starts are still queued.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The default settings leave the service on, so the status shows state_enable with the
        // enabled icon, compared by resource id through the drawable's shadow.
        assertEquals(activity.getString(R.string.state_enable), status(activity));
        assertEquals(R.drawable.service_state_enable, shadowOf(
                activity.findViewById(R.id.vi_status_service).getBackground()).getCreatedFromResId());
        assertEquals(FeatureService.class.getName(), nextStartedService().getComponent().getClassName());
        assertEquals(DeviceAdminActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void serviceRowTurnsServiceOffThenRestoresLastGestures() {
        MainActivity activity = launch();
        // Only the unlock gesture's last state is off, so turning the service back on restores
        // lock on and unlock off.
        preferences.setEnableSensorUnlockLast(false);

        click(activity, R.id.ll_status_service);
        assertFalse(preferences.isEnableService());
        assertFalse(preferences.isEnableSensor());
        assertFalse(preferences.isEnableSensorUnlock());
        assertEquals(activity.getString(R.string.state_disable), status(activity));
        assertEquals(FeatureService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        click(activity, R.id.ll_status_service);
        assertTrue(preferences.isEnableService());
        assertTrue(preferences.isEnableSensor());
        assertFalse(preferences.isEnableSensorUnlock());
        assertEquals(activity.getString(R.string.state_enable), status(activity));
        assertEquals(FeatureService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceTurnedOnTurnsBothGesturesOnWhenBothWereOff() {
        // Set before launch so the screen opens with the service off; with both last states off,
        // turning on sets both gestures on rather than leaving the service with none.
        preferences.setEnableService(false);
        preferences.setEnableSensorLast(false);
        preferences.setEnableSensorUnlockLast(false);
        MainActivity activity = launch();

        click(activity, R.id.ll_status_service);
        assertTrue(preferences.isEnableSensor());
        assertTrue(preferences.isEnableSensorUnlock());
    }

    @Test
    public void settingsRowOpensSettings() {
        MainActivity activity = launch();
        click(activity, R.id.ll_setting);
        assertEquals("com.solvirio.wavetolockandunlock.ui.activities.SettingsActivity",
                nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateAndMoreAppsOpenTheStorePage() {
        MainActivity activity = launch();
        click(activity, R.id.ll_rate);
        assertEquals("market://details?id=" + app.getPackageName(), nextStartedActivity().getDataString());
        click(activity, R.id.ll_more_app);
        assertEquals("market://developer?id=ExampleDeveloper", nextStartedActivity().getDataString());
    }

    @Test
    public void storePageFallsBackToTheWebThenToAToast() {
        MainActivity activity = launch();
        // From here an intent nothing resolves fails to start; only the web form of the rate page
        // is made resolvable, so rate falls back to it.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://market-fallback.example?details?id=" + app.getPackageName()));
        resolvable(web);
        click(activity, R.id.ll_rate);
        assertEquals(web.getData(), nextStartedActivity().getData());

        click(activity, R.id.ll_more_app);
        // For more apps neither the market link nor its web form resolves, so nothing starts and a
        // toast asks for the market app.
        assertNull(nextStartedActivity());
        assertEquals("Please install the market app.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareRowSendsTheShareText() {
        MainActivity activity = launch();
        click(activity, R.id.ll_share);
        Intent sent = nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + app.getPackageName()));
    }

    @Test
    public void uninstallSendsTheReasonThenRemovesAdminAndUninstalls() {
        MainActivity activity = launch();
        // The admin is made active first so its removal can be seen after the mail step.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin());

        uninstallWithReason(activity, "too many waves");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The mail goes out through a chooser started with request code 2, which wraps the
        // message/rfc822 intent in EXTRA_INTENT.
        assertEquals(2, chooser.requestCode);
        Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("too many waves", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Even a cancelled result continues: the admin is removed before ACTION_DELETE for this
        // package is started, as Android does not uninstall an app whose device admin is active.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertFalse(((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).isAdminActive(admin()));
        Intent uninstall = nextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(uninstallIntent().getData(), uninstall.getData());
    }

    @Test
    public void uninstallWithAnEmptyReasonStops() {
        MainActivity activity = launch();
        uninstallWithReason(activity, "");
        // After an empty reason no activity start is recorded, so the flow ends at the dialog.
        assertNull(nextStartedActivity());
    }

    @Test
    public void uninstallWithoutAMailAppUninstallsAtOnce() {
        MainActivity activity = launch();
        // Only the uninstall intent resolves here, so with nothing to take the mail chooser the
        // next start recorded is ACTION_DELETE.
        shadowOf(app).checkActivities(true);
        resolvable(uninstallIntent());
        uninstallWithReason(activity, "reason");
        assertEquals(Intent.ACTION_DELETE, nextStartedActivity().getAction());
    }
}
