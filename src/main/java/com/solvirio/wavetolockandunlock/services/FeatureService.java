/*
 * Runs as a sticky foreground service that counts proximity-sensor events and, when enough arrive
 * quickly enough, either locks the device through device admin or turns the screen on with a wake
 * lock. onStartCommand loads the thresholds from AppPreferences, picks the lock or unlock pair by
 * current screen state, and registers the sensor listener and a screen on/off receiver. After
 * that, the receiver and the preference listener add or remove the sensor listener as the screen
 * state and settings change. waveCounter is shared by the sensor listener, resetCounterTask posted
 * on handler, and resetWaveCount.
 */
package com.solvirio.wavetolockandunlock.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solvirio.wavetolockandunlock.receivers.AdminReceiver;
import com.solvirio.wavetolockandunlock.ui.activities.DeviceAdminActivity;
import com.solvirio.wavetolockandunlock.util.AppPreferences;
import com.solvirio.wavetolockandunlock.util.AppStoreLauncher;
import com.solvirio.wavetolockandunlock.util.ScreenHelper;

@SuppressWarnings("deprecation")
public class FeatureService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SensorManager sensorManager;
	/**
	 * Counts raw proximity events rather than waves; it returns to 0 when the reset task fires or
	 * when the target count is reached.
	 */
	private int waveCounter = 0;
	private Context context;
	private ComponentName adminComponent;
	private DevicePolicyManager devicePolicyManager;
	private Sensor proximitySensor;
	private AppPreferences preferences;
	/**
	 * Thresholds are event counts (twice the wave count) and delays are in milliseconds; the
	 * active pair is the one chosen when a sequence last began.
	 */
	private int lockWaveCount,lockCaptureDelay, unlockWaveCount, unlockCaptureDelay,
		activeWaveCount, activeCaptureDelay;
	private boolean screenReceiverRegistered = false;

	SensorEventListener proximityListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		@SuppressWarnings("static-access")
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
				
				// The lock or unlock pair is chosen only at the first event of a sequence, so a
				// screen change mid-sequence keeps the thresholds already chosen.
				if(waveCounter == 0){
					if(ScreenHelper.isScreenOn(FeatureService.this)){
						activeCaptureDelay = lockCaptureDelay;
						activeWaveCount = lockWaveCount;
					}else{
						activeCaptureDelay = unlockCaptureDelay;
						activeWaveCount = unlockWaveCount;
					}
				}
				
				waveCounter++;
				
				// Odd counts are the first event of each wave, and each one restarts the reset
				// timer, so the window runs from the latest wave. Example with 2 waves and 75:
				// target 4, delay 750 ms; events 1 and 3 post a reset, event 4 triggers, and a gap
				// over 750 ms after an odd event sets the count back to 0.
				if(waveCounter%2!=0){
					handler.removeCallbacks(resetCounterTask);
					if(waveCounter < activeWaveCount){
						handler.postDelayed(resetCounterTask, activeCaptureDelay);
					}
				}
					
				if(waveCounter == activeWaveCount){
					Log.i("TAG", activeWaveCount+","+activeCaptureDelay);
					resetWaveCount();
					// Screen state is read again at trigger time to decide between locking and
					// waking.
					if(ScreenHelper.isScreenOn(FeatureService.this)){
						if (preferences.isEnableSensor()) {
							lockScreen();
						}
					}else {
						if(preferences.isEnableSensorUnlock()){
							acquireWakeLock();
						}
					}			
				}
			}
		}
	};

	/**
	 * Created while the service is constructed, so resetCounterTask runs on that thread's looper.
	 */
	final android.os.Handler handler = new android.os.Handler();
	
	Runnable resetCounterTask = new Runnable() {

		@Override
		public void run() {
			waveCounter = 0;
		}
	};

	/**
	 * When both gestures are enabled, neither branch changes anything and the listener stays
	 * registered across screen changes; otherwise the listener is kept only while the gesture for
	 * the new screen state is enabled.
	 */
	BroadcastReceiver screenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
				if(!preferences.isEnableSensorUnlock()){
					unregisterSensor();
				}else{
					if(!preferences.isEnableSensor()){
						registerSensor();
					}			
				}
			}else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
				if(!preferences.isEnableSensor()){
					unregisterSensor();
				}else{
					if(!preferences.isEnableSensorUnlock()){
						registerSensor();
					}			
				}
			}
		}	
	};
	
	/**
	 * Builds the notification that startForeground needs; versions below Ice Cream Sandwich use
	 * the older constructor plus FLAG_NO_CLEAR.
	 */
	private Notification createNotification() {
		Notification notification = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			NotificationCompat.Builder bld = new NotificationCompat.Builder(this)
					.setSmallIcon(0)
					.setPriority(NotificationCompat.PRIORITY_MIN);

			notification = bld.build();

		} else {
			notification = new Notification(0, null, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_NO_CLEAR;
		}
		return notification;
	}

	/**
	 * Removing the pending reset first stops a stale task from zeroing a sequence that has just
	 * begun.
	 */
	private void resetWaveCount(){
		handler.removeCallbacks(resetCounterTask);
		waveCounter = 0;
	}
	
	private void registerSensor(){
		// The listener is registered only if at least one gesture is enabled, whatever the caller
		// checked.
		if(preferences.isEnableSensorUnlock()||preferences.isEnableSensor()){
			sensorManager.registerListener(proximityListener, proximitySensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	private void unregisterSensor(){
		if(sensorManager != null && proximityListener != null){
			// Any exception from unregistering is printed and the service carries on.
			try {
				sensorManager.unregisterListener(proximityListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void lockScreen(){
		// Without active admin rights, DeviceAdminActivity is opened instead;
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
		if (devicePolicyManager.isAdminActive(adminComponent)) {
			devicePolicyManager.lockNow();
		} else {
			Intent intent = new Intent(FeatureService.this, DeviceAdminActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	// Counts are doubled because each wave triggers a near and a far proximity event.
	private void loadSettings(){
		lockWaveCount = preferences.getNumWaveLockSensor()*2;
		// Example: a stored 75 becomes 0.75 from percentToFloat, so the delay is 750 ms.
		lockCaptureDelay = (int) (AppStoreLauncher.percentToFloat(preferences.getTimeCaptureLockSensor())*1000);
		unlockWaveCount = preferences.getNumWaveUnlockSensor()*2;
		unlockCaptureDelay = (int) (AppStoreLauncher.percentToFloat(preferences.getTimeCaptureUnlockSensor())*1000);
	}
	// Briefly holding a wake-up lock turns the screen on.
	@SuppressLint("Wakelock")
	public void acquireWakeLock() {
	    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // ON_AFTER_RELEASE resets the user-activity timer, so the screen stays on after the
	    // immediate release.
	    PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
	    wakeLock.acquire();
	    wakeLock.release();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is used only in its started form.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		preferences = AppPreferences.getInstance(this);
		// Paired with the unregister call in onDestroy.
		preferences.getPreferences().registerOnSharedPreferenceChangeListener(this);
		devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(context, AdminReceiver.class);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Null on devices without a proximity sensor; onStartCommand and onDestroy both check for
		// it.
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}

	@Override
	public void onDestroy() {
		preferences.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		unregisterSensor();
		handler.removeCallbacks(resetCounterTask);
		// Same condition as the one under which onStartCommand registers the receiver.
		if(proximitySensor!=null){		
			unregisterReceiver(screenReceiver);
		}
		super.onDestroy();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// A change to a threshold reloads all four values and drops any count in progress.
		if("time_capture_lock_sensor".equals(key) || "num_wave_lock_sensor".equals(key) ||
				"time_capture_unlock_sensor".equals(key) || "num_wave_unlock_sensor".equals(key)){
			loadSettings();
			resetWaveCount();
		}else if("enable_sensor".equals(key)){
			if(preferences.isEnableSensor()){
				registerSensor();
			}else{
				unregisterSensor();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(proximitySensor!=null){
			loadSettings();
			// Sets the active pair right away, although the listener picks the pair again whenever
			// a sequence starts from 0.
			if(ScreenHelper.isScreenOn(this)){
				activeCaptureDelay = lockCaptureDelay;
				activeWaveCount = lockWaveCount;
			}else{
				activeCaptureDelay = unlockCaptureDelay;
				activeWaveCount = unlockWaveCount;
			}
			resetWaveCount();
			// With the screen off the listener is registered for the unlock gesture;
			// registerSensor still requires one gesture to be enabled.
			if(preferences.isEnableSensor() || !ScreenHelper.isScreenOn(this)){
				registerSensor();
			}
			IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
			// onStartCommand can run many times, and the flag keeps the receiver from being
			// registered twice.
			if(!screenReceiverRegistered){
				registerReceiver(screenReceiver, screenStateFilter);
				screenReceiverRegistered = true;
			}
		}

		// The service goes foreground even without a sensor; START_STICKY asks the system to
		// recreate it after it is killed.
		startForeground(999, createNotification());
		return Service.START_STICKY;
	}
}
