/*
 * Callback that receives the final URL built for an app phase.
 */
package com.cylevik.pxl;

import android.content.Context;

public interface GetAdvertizeIdListener {
	void onFinish(Context context, String finalUrl, CylevikTracker.AppPhase phase);
}
