/*
 * Handles the install referrer broadcast. When the referrer starts with "pxl", the rest is taken
 * as the token; the receiver records through Pref that it was called and reports the install.
 */
package com.cylevik.pxl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {

	private static final String REFERRER_PARAM_NAME = "referrer";
	private static final String PXL_IDENTIFIER = "pxl";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				extras.containsKey(null);
			}
			String extra = intent.getStringExtra(REFERRER_PARAM_NAME);
			Log.d("MB tracker", "extra is: " + extra);
			if (extra != null && !extra.equals("")) {
				// Example: "pxlABC" gives token "ABC". A referrer shorter than three characters
				// makes substring throw, and the catch below ignores it, so nothing is tracked.
				if (extra.substring(0, PXL_IDENTIFIER.length()).equals(PXL_IDENTIFIER)){
					String token = extra.substring(PXL_IDENTIFIER.length());
					Log.d("MB tracker", "got referrer call, token is:"+ token);
					Pref.setInstallReceiverCalled(context);
					CylevikTracker.trackInstall(context, token);
				}
				
			}

		} catch (Exception e) {
			// ignore
		}
	}
}
