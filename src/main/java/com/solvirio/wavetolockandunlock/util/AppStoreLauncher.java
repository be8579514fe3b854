/*
 * Helpers that turn a stored percentage into a fraction and open a store listing. openMarket tries
 * a market URI first, then a web URL, and shows a toast if no activity handles either.
 */
package com.solvirio.wavetolockandunlock.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class AppStoreLauncher {
	
	public static float percentToFloat(int num){
		// Example: 75 gives 0.75 and 100 gives 1.0.
		return num * 0.01F;
	}

	public static void openMarket(Context context, String appId) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://"+appId));
		if (!tryStartActivity(context, intent)) 
		{
			intent.setData(Uri.parse("http://market-fallback.example?"+appId));
			if (!tryStartActivity(context, intent)) 
			{
				Toast.makeText(context,  "Please install the market app.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns false only for ActivityNotFoundException; other exceptions reach the caller.
	 */
	private static boolean tryStartActivity(Context context, Intent intent) {
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
