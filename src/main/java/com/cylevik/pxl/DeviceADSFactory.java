/*
 * Reads the advertising ID through Google Play services and returns it, or an empty string if the
 * lookup fails or limit-ad-tracking is on. When an ID is read, it is also saved through Pref, but
 * only if no token is stored yet.
 */
package com.cylevik.pxl;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class DeviceADSFactory {
	public String getIdThread(Context mContext) {
		String id = "";

		
		Pref.init(mContext);
		Pref.setAdsSet(mContext);
		AdvertisingIdClient.Info adInfo;
		try {
			// This call blocks, so getIdThread must run off the main thread.
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
		} catch (IOException e) {
			return id;
		} catch (GooglePlayServicesNotAvailableException e) {
			return id;
		}catch (IllegalStateException e) {

			e.printStackTrace();
			return "";
		}catch (GooglePlayServicesRepairableException  e) {

			e.printStackTrace();
			return "";
		}catch (Exception e) {

			e.printStackTrace();
			return "";
		}
		boolean isLAT = adInfo.isLimitAdTrackingEnabled();		
			if (!isLAT)
			{
				
				id = adInfo.getId();
				if (!Pref.isTokenAvailable(mContext))
					Pref.setToken(mContext, id);

			}
		return id;
	}

}
