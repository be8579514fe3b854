/*
 * Version-dependent screen helpers: setting a view's alpha and reading whether the device is
 * interactive. Each picks the API available on the running platform, so callers use one method on
 * all versions.
 */
package com.solvirio.wavetolockandunlock.util;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.view.animation.AlphaAnimation;

public class ScreenHelper {
	public static void setViewAlpha(View v, float alpha){
		// Before Honeycomb View.setAlpha does not exist, so a zero-length animation with fillAfter
		// holds the alpha instead.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            	animation.setDuration(0);
            	animation.setFillAfter(true);
            	v.startAnimation(animation);
		}else{
			v.setAlpha(alpha);
		}
	}
	
	public static boolean isScreenOn(Context context){
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// From API 20 isInteractive replaces the deprecated isScreenOn.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH){	
			return pm.isScreenOn();
		}else{
			return pm.isInteractive();
		}
	}
}
