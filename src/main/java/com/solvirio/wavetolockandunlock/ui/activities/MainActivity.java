/*
 * Home screen that shows and switches the background feature service. On creation it asks for
 * device-admin rights if they are missing, builds the uninstall dialog and starts loading a banner
 * ad that is inserted into its container only after it loads. Each resume re-syncs FeatureService
 * and the status indicator with the stored enable flag. Tapping the status row flips that flag and
 * restores the sensor flags that SettingsActivity last saved. Uninstall goes through an optional
 * feedback mail chooser launched with request code 2, and onActivityResult then drops admin rights
 * and opens the system uninstall screen.
 */
package com.solvirio.wavetolockandunlock.ui.activities;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.solvirio.wavetolockandunlock.R;
import com.solvirio.wavetolockandunlock.receivers.AdminReceiver;
import com.solvirio.wavetolockandunlock.services.FeatureService;
import com.solvirio.wavetolockandunlock.util.AppPreferences;
import com.solvirio.wavetolockandunlock.util.AppStoreLauncher;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MainActivity extends BaseActivity {

    @BindView(R.id.ll_ads)
    LinearLayout mLayoutAds;
    @BindView(R.id.tv_status_service)
    TextView tvStatusService;
    @BindView(R.id.vi_status_service)
    View viStatusService;

    /**
     * Created in onCreate and added to mLayoutAds only after it loads; it is paused, resumed and
     * destroyed along with this activity.
     */
    private AdView bannerAd;
    /**
     * Built once in onCreate and shown from the uninstall menu item.
     */
    private AlertDialog uninstallDialog;
    /**
     * Shared settings store; the service and sensor flags read here are also written by
     * SettingsActivity.
     */
    private AppPreferences preferences;

    private void destroyAdView() {
        if (bannerAd != null) {
            // Detaches the ad before destroying it; if the ad never loaded it was never added, and
            // removeView has no effect.
            mLayoutAds.removeView(bannerAd);
            bannerAd.destroy();
        }
    }

    /**
     * Called from onResume and after every toggle, so changes made on the settings screen show up
     * on return. startService runs on every resume even when the service is already running.
     */
    private void updateServiceState() {
        final Intent serviceIntent = new Intent(this, FeatureService.class);
        if (preferences.isEnableService()) {
            startService(serviceIntent);

            viStatusService.setBackgroundResource(R.drawable.service_state_enable);
            tvStatusService.setText(getString(R.string.state_enable));
        } else {
            stopService(serviceIntent);

            viStatusService.setBackgroundResource(R.drawable.service_state_disable);
            tvStatusService.setText(getString(R.string.state_disable));
        }
    }

    /**
     * Admin rights are removed first, because Android refuses to uninstall a package that is an
     * active device admin. The package: URI with ACTION_DELETE then opens the system uninstall
     * confirmation.
     */
    private void uninstallApp() {
        final DevicePolicyManager devicePolicyManager =
            (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        final ComponentName componentName =
            new ComponentName(getPackageName(), AdminReceiver.class.getCanonicalName());
        if (devicePolicyManager.isAdminActive(componentName)) {
            devicePolicyManager.removeActiveAdmin(componentName);
        }
        Uri packageURI = Uri.parse("package:"+getPackageName());
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        startActivity(uninstallIntent);
    }

    /**
     * Dialog buttons exist only once the dialog is shown, so the positive click handler is
     * attached in onShow. The negative button only dismisses.
     */
    private void createUninstallDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_uninstall, null, false);
        final EditText inputText = (EditText) dialogView.findViewById(R.id.et_input_text);
        builder.setPositiveButton(R.string.menu_uninstall, null);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setView(dialogView);
        uninstallDialog = builder.create();
        uninstallDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button button = uninstallDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        uninstallDialog.dismiss();

                        String inputString = inputText.getText().toString();
                        // With empty feedback the dialog just closes and no uninstall is started.
                        if (inputString.isEmpty()) return;

                        Intent sendMailIntent = new Intent(Intent.ACTION_SEND);
                        sendMailIntent.setType("message/rfc822");
                        sendMailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
                        sendMailIntent.putExtra(Intent.EXTRA_SUBJECT, "Reason uninstall application");
                        sendMailIntent.putExtra(Intent.EXTRA_TEXT, inputString);

                        // Launched for result with code 2, so onActivityResult starts the
                        // uninstall once the mail app returns. If no activity can handle it, the
                        // uninstall starts directly instead.
                        try {
                            startActivityForResult(Intent.createChooser(sendMailIntent, "Send mail..."), 2);
                        } catch (ActivityNotFoundException ex) {
                            uninstallApp();
                        }
                    }
                });
            }
        });
    }

    @OnClick(R.id.ll_more_app)
    public void moreApp() {
        AppStoreLauncher.openMarket(MainActivity.this, "developer?id=ExampleDeveloper");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 2 from the feedback chooser is handled, and with any result code, so uninstall
        // follows even if the mail was cancelled. Code 1 from the admin request in onCreate falls
        // through and is ignored.
        switch (requestCode) {
            case 2:
                uninstallApp();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        preferences = AppPreferences.getInstance(this);

        final DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        final ComponentName componentName =
                new ComponentName(this, AdminReceiver.class);
        // Sends the user through DeviceAdminActivity when admin rights are missing; its result is
        // not acted on.
        if (!devicePolicyManager.isAdminActive(componentName)) {
            startActivityForResult(new Intent(this, DeviceAdminActivity.class), 1);
        }

        createUninstallDialog();

        // The ad view is built in code and loaded before it is attached, so the layout in
        // mLayoutAds stays as inflated when loading fails.
        bannerAd = new AdView(this);
        bannerAd.setAdSize(AdSize.SMART_BANNER);
        bannerAd.setAdUnitId("YOUR_HOME_BANNER_AD_UNIT_ID");
        AdRequest request = new AdRequest.Builder().build();
        bannerAd.loadAd(request);
        bannerAd.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLoaded() {
                if (mLayoutAds != null) {
                    // Clears whatever the container held so that the loaded banner is its only
                    // child.
                    mLayoutAds.removeAllViews();
                    mLayoutAds.addView(bannerAd);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        destroyAdView();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.uninstall:
                uninstallDialog.show();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateServiceState();

        if (bannerAd != null) {
            bannerAd.resume();
        }
    }

    @OnClick(R.id.ll_rate)
    public void rateApp() {
        AppStoreLauncher.openMarket(this, "details?id=" + getPackageName());
    }

    @OnClick(R.id.ll_share)
    public void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Wave to unlock."
            + "\nDownload the app here: " + "https://play.google.com/store/apps/details?id=" + getPackageName());
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    @OnClick(R.id.ll_setting)
    public void startSettingsActivity() {
        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
    }

    @OnClick(R.id.ll_status_service)
    public void switchStatusService() {
        // Enabling restores the pair of sensor flags saved by
        // SettingsActivity.updateFeatureService. For example, last lock true and last unlock false
        // gives lock on and unlock off. If both saved flags are false, both sensors are switched
        // on so the service never starts with neither enabled. Disabling clears the live flags but
        // leaves the saved ones, so the next enable restores them.
        preferences.setEnableService(!preferences.isEnableService());
        if (preferences.isEnableService()) {
            if (preferences.isEnableSensorLast() || preferences.isEnableSensorUnlockLast()) {
                preferences.setEnableSensor(preferences.isEnableSensorLast());
                preferences.setEnableSensorUnlock(preferences.isEnableSensorUnlockLast());
            } else {
                preferences.setEnableSensor(true);
                preferences.setEnableSensorUnlock(true);
            }
        } else {
            preferences.setEnableSensor(false);
            preferences.setEnableSensorUnlock(false);
        }
        updateServiceState();
    }
}
