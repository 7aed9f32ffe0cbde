package com.cylevik.pxl;

import android.content.Context;

public interface GetAdvertizeIdListener {
	void onFinish(Context mContext, String token, CylevikTracker.AppPhase phase);
}
