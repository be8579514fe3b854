/*
 * Settings screen for the wave-to-lock and wave-to-unlock gestures. Switches and seek bars write
 * straight to AppPreferences, and each refresh method re-reads the stored value to update its
 * label and slider and to derive the test parameters numWaveTarget and timeCaptureMs. Toggling
 * either sensor re-derives the service flag, saves the current pair as the "last" flags that
 * MainActivity restores, and starts or stops FeatureService. A test dialog listens to the
 * proximity sensor only while it is shown and counts events against those parameters. Back and up
 * show a preloaded interstitial before finishing; the screen also creates a launcher shortcut to
 * LockActivity.
 */
package com.solvirio.wavetolockandunlock.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.solvirio.wavetolockandunlock.R;
import com.solvirio.wavetolockandunlock.services.FeatureService;
import com.solvirio.wavetolockandunlock.util.AppPreferences;
import com.solvirio.wavetolockandunlock.util.AppStoreLauncher;
import com.solvirio.wavetolockandunlock.util.ScreenHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class SettingsActivity extends BaseActivity
        implements SeekBar.OnSeekBarChangeListener {

    @BindView(R.id.sb_num_wave)
    AppCompatSeekBar sbNumWave;
    @BindView(R.id.sb_num_wave_unlock)
    AppCompatSeekBar sbNumWaveUnlock;
    @BindView(R.id.sb_time_capture)
    AppCompatSeekBar sbTimeCapture;
    @BindView(R.id.sb_time_capture_unlock)
    AppCompatSeekBar sbTimeCaptureUnlock;
    @BindView(R.id.sw_enable_sensor)
    SwitchCompat swEnableSensor;
    @BindView(R.id.sw_enable_sensor_unlock)
    SwitchCompat swEnableSensorUnlock;
    @BindView(R.id.sw_run_startup)
    SwitchCompat swRunStartup;
    @BindView(R.id.tv_num_wave)
    TextView tvNumWave;
    @BindView(R.id.tv_num_wave_unlock)
    TextView tvNumWaveUnlock;
    @BindView(R.id.tv_time_capture)
    TextView tvTimeCapture;
    @BindView(R.id.tv_time_capture_unlock)
    TextView tvTimeCaptureUnlock;
    @BindView(R.id.ll_num_wave)
    LinearLayout llNumWave;
    @BindView(R.id.ll_num_wave_unlock)
    LinearLayout llNumWaveUnlock;
    @BindView(R.id.ll_time_capture)
    LinearLayout llTimeCapture;
    @BindView(R.id.ll_time_capture_unlock)
    LinearLayout llTimeCaptureUnlock;
    @BindView(R.id.ll_ads)
    LinearLayout mLayoutAds;

    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    private AlertDialog sensorTestDialog;
    private AlertDialog shortcutDialog;

    /**
     * Raw proximity events since the test dialog was last shown; it is shown halved, as whole
     * waves.
     */
    private int waveCount;
    /**
     * Events in the current capture attempt. resetWaveCountTask clears it when the capture window
     * expires, and resetWaveCount clears it when the target is reached.
     */
    private int waveCountWindow;
    /**
     * Events needed in one attempt, twice the configured wave count. Lock and unlock refreshes
     * both write it, so it holds whichever ran last; after onCreate that is the unlock value.
     */
    private int numWaveTarget;
    /**
     * Capture window in milliseconds, shared by lock and unlock in the same way as numWaveTarget.
     */
    private int timeCaptureMs;

    private AppPreferences preferences;

    /**
     * Set to false in onCreate when the device reports no default proximity sensor.
     */
    private boolean hasSensor = true;
    SensorManager sensorManager;
    Sensor proximitySensor;
    /**
     * Every proximity event counts as half a wave, whether it reads near or far. For example, with
     * 2 waves and 1500 ms the target is 4: event 1 starts the 1500 ms timer, event 2 is the far
     * half, event 3 restarts the timer, and event 4 reaches the target, which clears the window
     * and shows the toast. If 1500 ms pass after an odd event, the window drops back to 0.
     */
    SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                waveCount++;
                waveCountWindow++;
                updateWaveCountDisplay();

                // an odd count marks the start of a wave: restart the capture window
                if (waveCountWindow % 2 != 0) {
                    handler.removeCallbacks(resetWaveCountTask);
                    // No timeout is posted once the window has reached the target.
                    if (waveCountWindow < numWaveTarget) {
                        handler.postDelayed(resetWaveCountTask, timeCaptureMs);
                    }
                }

                if (waveCountWindow == numWaveTarget) {
                    resetWaveCount();
                    Toast.makeText(SettingsActivity.this, getString(R.string.lock_screen), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    /**
     * Created with the activity on the main thread, so the reset task runs on the same thread as
     * the sensor callbacks, which are registered without a handler.
     */
    final Handler handler = new Handler();
    /**
     * Clears only the attempt counter; waveCount and its display keep counting.
     */
    Runnable resetWaveCountTask = new Runnable() {
        @Override
        public void run() {
            waveCountWindow = 0;
        }
    };
    /**
     * Assigned in createSensorTestDialog; it is null before then, hence the check in
     * updateWaveCountDisplay.
     */
    TextView tvNumWaveTest;

    private void resetWaveCount() {
        // Cancelling the pending timeout prevents a stale reset from clearing the next attempt.
        handler.removeCallbacks(resetWaveCountTask);
        waveCountWindow = 0;
    }

    /**
     * Uses the launcher's INSTALL_SHORTCUT broadcast. The shortcut opens LockActivity, which locks
     * the screen or asks for admin rights. The broadcast returns nothing, so the toast appears
     * whether or not a launcher accepted it.
     */
    private void createShortcut(String shortcutName) {
        Intent shortcutIntent = new Intent(this, LockActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(SettingsActivity.this, R.mipmap.ic_launcher));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(addIntent);

        Toast.makeText(SettingsActivity.this, String.format(getString(R.string.short_cut_created), shortcutName), Toast.LENGTH_SHORT).show();
    }

    private void destroyBannerAd() {
        if (bannerAd != null) {
            mLayoutAds.removeView(bannerAd);
            bannerAd.destroy();
        }
    }

    private void loadInterstitialAd() {
        AdRequest request = new AdRequest.Builder().build();
        interstitialAd.loadAd(request);
    }

    private void updateSensorControls() {
        // Disabled rows are drawn at half opacity and their sliders stop taking input.
        float alpha = 0.5f;
        if (preferences.isEnableSensor()) {
            sbNumWave.setEnabled(true);
            sbTimeCapture.setEnabled(true);
            alpha = 1.0f;
        } else {
            sbNumWave.setEnabled(false);
            sbTimeCapture.setEnabled(false);
        }
        ScreenHelper.setViewAlpha(llNumWave, alpha);
        ScreenHelper.setViewAlpha(llTimeCapture, alpha);
    }

    private void refreshSensorSwitch() {
        swEnableSensor.setChecked(preferences.isEnableSensor());
    }

    private void toggleSensor() {
        preferences.setEnableSensor(!preferences.isEnableSensor());
        refreshSensorSwitch();
    }

    private void refreshTimeCapture() {
        int percent = preferences.getTimeCaptureLockSensor();
        // The converted value is treated as seconds. For example, a result of 1.25 gives
        // timeCaptureMs 1250 and the label "1.25 s"; the int cast truncates any fraction of a
        // millisecond.
        timeCaptureMs = (int) (AppStoreLauncher.percentToFloat(percent) * 1000.0f);
        tvTimeCapture.setText(String.format("%.2f s", AppStoreLauncher.percentToFloat(percent)));
        sbTimeCapture.setProgress(percent);
    }

    private void refreshNumWave() {
        // For example, 3 waves sets numWaveTarget to 6.
        int numWave = preferences.getNumWaveLockSensor();
        // each wave produces two proximity events
        numWaveTarget = numWave * 2;
        tvNumWave.setText(String.format("%d", numWave));
        sbNumWave.setProgress(numWave);
    }

    private void updateUnlockControls() {
        float alpha = 0.5f;
        if (preferences.isEnableSensorUnlock()) {
            sbNumWaveUnlock.setEnabled(true);
            sbTimeCaptureUnlock.setEnabled(true);
            alpha = 1.0f;
        } else {
            sbNumWaveUnlock.setEnabled(false);
            sbTimeCaptureUnlock.setEnabled(false);
        }
        ScreenHelper.setViewAlpha(llNumWaveUnlock, alpha);
        ScreenHelper.setViewAlpha(llTimeCaptureUnlock, alpha);
    }

    private void refreshUnlockSensorSwitch() {
        swEnableSensorUnlock.setChecked(preferences.isEnableSensorUnlock());
    }

    private void toggleUnlockSensor() {
        preferences.setEnableSensorUnlock(!preferences.isEnableSensorUnlock());
        refreshUnlockSensorSwitch();
    }

    private void refreshTimeCaptureUnlock() {
        int percent = preferences.getTimeCaptureUnlockSensor();
        // Overwrites the same timeCaptureMs that refreshTimeCapture sets, so the test dialog uses
        // the unlock window until the lock slider changes again.
        timeCaptureMs = (int) (AppStoreLauncher.percentToFloat(percent) * 1000.0f);
        tvTimeCaptureUnlock.setText(String.format("%.2f s", AppStoreLauncher.percentToFloat(percent)));
        sbTimeCaptureUnlock.setProgress(percent);
    }

    private void refreshNumWaveUnlock() {
        int numWave = preferences.getNumWaveUnlockSensor();
        // Doubled like the lock count, into the shared numWaveTarget.
        numWaveTarget = numWave * 2;
        tvNumWaveUnlock.setText(String.format("%d", numWave));
        sbNumWaveUnlock.setProgress(numWave);
    }

    /**
     * The listener is registered only while the dialog is visible and unregistered on dismiss.
     * waveCount restarts at zero on every show, so each test starts from 0 waves.
     */
    private void createSensorTestDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_test_sensor, null, false);
        tvNumWaveTest = (TextView) dialogView.findViewById(R.id.tv_num_wave_test);

        builder.setPositiveButton(R.string.ok, null);
        builder.setView(dialogView);
        sensorTestDialog = builder.create();
        sensorTestDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                waveCount = 0;
                updateWaveCountDisplay();

                sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        });

        sensorTestDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                sensorManager.unregisterListener(sensorListener);
            }
        });
    }

    private void updateWaveCountDisplay() {
        if (tvNumWaveTest != null) {
            // Integer division shows completed waves only; for example, 3 events display as 1.
            tvNumWaveTest.setText(String.format("%d", waveCount / 2));
        }
    }

    private void showInterstitialOrFinish() {
        // When the ad is shown, finish happens in its onAdClosed listener; with no loaded ad the
        // screen finishes at once.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            finish();
        }
    }

    private void refreshRunStartupSwitch() {
        swRunStartup.setChecked(preferences.isRunStartup());
    }

    private void createShortcutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_create_shortcut, null, false);
        final EditText inputText = (EditText) dialogView.findViewById(R.id.et_input_text);
        inputText.setHint(R.string.input_shortcut_name);
        // Typing clears any empty-name error set by the OK handler.
        inputText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                inputText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setView(dialogView);
        shortcutDialog = builder.create();
        // The OK handler is attached in onShow instead of through the builder, so an empty name
        // can keep the dialog open with an error. The text resets to the default name on every
        // show.
        shortcutDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                inputText.setText(getString(R.string.default_shortcut_name));
                Button button = shortcutDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String inputString = inputText.getText().toString();
                        if (inputString.isEmpty()) {
                            inputText.setError(getString(R.string.shortcut_name_empty_error));
                            return;
                        }

                        shortcutDialog.dismiss();
                        createShortcut(inputString);
                    }
                });
            }
        });
    }

    private void updateFeatureService() {
        // Saves the pair that MainActivity.switchStatusService restores the next time the service
        // is enabled from the home screen.
        preferences.setEnableSensorLast(preferences.isEnableSensor());
        preferences.setEnableSensorUnlockLast(preferences.isEnableSensorUnlock());

        boolean isEnableFeature = true;
        // The service stays enabled while either sensor is on. For example, lock off and unlock on
        // still starts FeatureService; only both off stops it.
        if (!preferences.isEnableSensor() && !preferences.isEnableSensorUnlock()) {
            isEnableFeature = false;
        }
        preferences.setEnableService(isEnableFeature);

        Intent serviceIntent = new Intent(this, FeatureService.class);
        if (isEnableFeature) {
            startService(serviceIntent);
        } else {
            stopService(serviceIntent);
        }
    }

    @Override
    public void onBackPressed() {
      showInterstitialOrFinish();
    }

    @OnClick(R.id.ll_create_shortcut)
    protected void onClickCreateShortcut() {
        // Built on first use and reused after that.
        if (shortcutDialog == null) {
            createShortcutDialog();
        }
        shortcutDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
          actionBar.setDisplayHomeAsUpEnabled(true);
        }

        sensorManager =
            (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximitySensor == null) {
            hasSensor = false;
        }

        // Binding must come before the refresh calls below, because they all touch bound views.
        ButterKnife.bind(this);

        preferences = AppPreferences.getInstance(this);

        refreshSensorSwitch();
        // Listeners are attached before the refreshes, so setProgress inside a refresh can reach
        // onProgressChanged. That stores the same value and refreshes once more; an unchanged
        // progress raises no further callback.
        sbTimeCapture.setOnSeekBarChangeListener(this);
        sbNumWave.setOnSeekBarChangeListener(this);
        refreshTimeCapture();
        refreshNumWave();
        updateSensorControls();

        refreshUnlockSensorSwitch();
        sbTimeCaptureUnlock.setOnSeekBarChangeListener(this);
        sbNumWaveUnlock.setOnSeekBarChangeListener(this);
        refreshTimeCaptureUnlock();
        refreshNumWaveUnlock();
        updateUnlockControls();

        refreshRunStartupSwitch();

        createSensorTestDialog();

        bannerAd = new AdView(this);
        bannerAd.setAdSize(AdSize.SMART_BANNER);
        bannerAd.setAdUnitId("YOUR_SETTINGS_BANNER_AD_UNIT_ID");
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
                    mLayoutAds.removeAllViews();
                    mLayoutAds.addView(bannerAd);
                }
            }
        });

        // Loaded once here. Its close listener finishes the activity, so back and up leave only
        // after the ad is dismissed.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                finish();
            }
        });
        loadInterstitialAd();
    }

    @Override
    public void onDestroy() {
        destroyBannerAd();
        // The listener is still registered if the activity is destroyed while the test dialog is
        // open. Any exception is printed so that super.onDestroy still runs.
        try {
            sensorManager.unregisterListener(sensorListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back. The item still goes to the superclass, and its result is
            // returned.
            showInterstitialOrFinish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    /**
     * Each of the four sliders stores its value and refreshes its own label and parameters;
     * fromUser is ignored, so programmatic changes are stored too. Progress 0 is pushed back to 1,
     * which calls this method again with 1 and stores it, so the stored minimum is 1.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.sb_time_capture) {
            if (progress > 0) {
                preferences.setTimeCaptureLockSensor(progress);
                refreshTimeCapture();
            } else {
                seekBar.setProgress(1);
            }
        }  else if (seekBar.getId() == R.id.sb_num_wave) {
            if (progress > 0) {
                preferences.setNumWaveLockSensor(progress);
                refreshNumWave();
            } else {
                seekBar.setProgress(1);
            }
        } else if (seekBar.getId() == R.id.sb_time_capture_unlock) {
            if (progress > 0) {
                preferences.setTimeCaptureUnlockSensor(progress);
                refreshTimeCaptureUnlock();
            } else {
                seekBar.setProgress(1);
            }
        }  else if (seekBar.getId() == R.id.sb_num_wave_unlock) {
            if (progress > 0) {
                preferences.setNumWaveUnlockSensor(progress);
                refreshNumWaveUnlock();
            } else {
                seekBar.setProgress(1);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAd != null) {
            bannerAd.resume();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @OnClick(R.id.ll_switch_run_startup)
    protected void switchRunStartup() {
        // Only stores and shows the flag; nothing else here reads it.
        preferences.setRunStartup(!preferences.isRunStartup());
        refreshRunStartupSwitch();
    }

    @OnClick(R.id.ll_switch_sensor)
    public void switchStatusSensor() {
        // The preference is flipped first, because updateSensorControls and updateFeatureService
        // both read the new value.
        toggleSensor();
        updateSensorControls();
        updateFeatureService();
    }

    @OnClick(R.id.ll_switch_sensor_unlock)
    public void switchStatusSensorUnlock() {
        toggleUnlockSensor();
        updateUnlockControls();
        updateFeatureService();
    }

    @OnClick(R.id.ll_test_sensor)
    public void testSensor() {
        // The dialog is always built in onCreate; the check only guards a call that arrives
        // earlier.
        if (sensorTestDialog != null) {
            sensorTestDialog.show();
        }
    }
}
