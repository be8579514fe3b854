/*
 * Singleton front for the "shared_preference" store, with typed getters and setters for the
 * gesture settings and the startup and service flags. Reads and writes open the store with
 * MODE_MULTI_PROCESS above Froyo, so values written by another process are reloaded.
 * getPreferences opens it with MODE_PRIVATE and returns the object FeatureService listens on, so
 * writes made here reach that listener. Boolean settings default to true, wave counts to 2 and
 * capture times to 75, a percentage of a second.
 */
package com.solvirio.wavetolockandunlock.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class AppPreferences {

	private static AppPreferences instance;
	private Context context;

	protected AppPreferences(Context context) {
		this.context = context;
	}

	/**
	 * The Context from the first call is kept for the life of the process; later arguments are
	 * ignored.
	 */
	public static AppPreferences getInstance(Context c) {
		if (instance == null) {
			instance = new AppPreferences(c);
		}
		return instance;
	}
	@SuppressWarnings("deprecation")
	public int getInt(String key, int defaultValue) {
		// MODE_MULTI_PROCESS makes getSharedPreferences check the file again for changes made by
		// other processes.
		return this.context.getSharedPreferences("shared_preference",
				Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Activity.MODE_PRIVATE)
				.getInt(key, defaultValue);
	}
	/**
	 * Uses the same file name as the typed accessors, so listeners registered here see their
	 * edits.
	 */
	public SharedPreferences getPreferences(){
		return this.context.getSharedPreferences("shared_preference", Context.MODE_PRIVATE);
	}
	public void setTimeCaptureLockSensor(int value){
		putInt("time_capture_lock_sensor", value);
	}
	public void setEnableService(boolean value){
		putBoolean("enable_service", value);
	}
	public boolean isEnableService(){
		return getBoolean("enable_service", true);
	}
	@SuppressWarnings("deprecation")
	public boolean getBoolean(String key, boolean defaultValue) {
		return this.context.getSharedPreferences("shared_preference",
				Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Activity.MODE_PRIVATE)
				.getBoolean(key, defaultValue);
	}
	
	public void setNumWaveLockSensor(int value){
		putInt("num_wave_lock_sensor", value);
	}
	@SuppressWarnings("deprecation")
	public void putInt(String key, int value) {
		// commit writes to disk before returning, so it blocks the calling thread.
		this.context.getSharedPreferences("shared_preference", Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? 
				Context.MODE_MULTI_PROCESS : Activity.MODE_PRIVATE).edit().putInt(key, value).commit();
	}
	@SuppressWarnings("deprecation")
	public void putBoolean(String key, boolean value) {
		this.context.getSharedPreferences("shared_preference", 
				Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Activity.MODE_PRIVATE)
				.edit().putBoolean(key, value).commit();
	}
	public void setRunStartup(boolean value){
		putBoolean("run_startup", value);
	}
	
	public int getNumWaveLockSensor(){
		// The default of 2 waves becomes a target of 4 proximity events in FeatureService.
		return getInt("num_wave_lock_sensor", 2);
	}
	public void setEnableSensor(boolean value){
		putBoolean("enable_sensor", value);
	}
	public void setEnableSensorLast(boolean value){
		putBoolean("enable_sensor_last", value);
	}
	public boolean isEnableSensor(){
		return getBoolean("enable_sensor", true);
	}
	public void setEnableSensorUnlock(boolean value){
		putBoolean("enable_sensor_unlock", value);
	}
	public boolean isRunStartup(){
		return getBoolean("run_startup", true);
	}

	public boolean isEnableSensorLast(){
		return getBoolean("enable_sensor_last", true);
	}
	public void setEnableSensorUnlockLast(boolean value){
		putBoolean("enable_sensor_unlock_last", value);
	}
	public boolean isEnableSensorUnlock(){
		return getBoolean("enable_sensor_unlock", true);
	}
	public boolean isEnableSensorUnlockLast(){
		return getBoolean("enable_sensor_unlock_last", true);
	}	
	public void setNumWaveUnlockSensor(int value){
		putInt("num_wave_unlock_sensor", value);
	}	
	public int getNumWaveUnlockSensor(){
		return getInt("num_wave_unlock_sensor", 2);
	}	
	public void setTimeCaptureUnlockSensor(int value){
		putInt("time_capture_unlock_sensor", value);
	}
	public int getTimeCaptureLockSensor(){
		// The default of 75 means 0.75 seconds once scaled by percentToFloat.
		return getInt("time_capture_lock_sensor", 75);
	}
	public int getTimeCaptureUnlockSensor(){
		return getInt("time_capture_unlock_sensor", 75);
	}
}
