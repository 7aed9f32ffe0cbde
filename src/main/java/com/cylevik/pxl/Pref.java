/*
 * Persists the tracker's flags and strings in one private SharedPreferences file, through a static
 * preferences reference and a single shared Editor. Each accessor first calls init with the given
 * Context while the editor is still null, so any method can be the first call; after that, the
 * passed Context is ignored. Each setter writes one key and commits on the calling thread. Each
 * getter reads straight from the preferences with a fixed default: false for flags, null for
 * strings, 0 for the install time and -1 for the app version.
 */
package com.cylevik.pxl;

import android.content.Context;
import android.content.SharedPreferences;

public class Pref	{
	private static final String PREF_NAME = "com.cylevik";
	private static final String INSTALL_TIME_KEY = "firstInstall";
	private static final String APP_VERSION_KEY = "versionCode";
	private static final String TOKEN_KEY = "token";
	private static final String UPDATED_KEY = "updated";
	/**
	 * Unlike the other keys, this one is public, so code outside the class can read the same key.
	 */
	public static final String ADS_SET = "ads_set";
	private static final String INSTALL_SENT_KEY = "installSent";
	private static final String INSTALL_REQUEST_KEY = "installRequest";
	private static final String UPDATE_REQUEST_KEY = "updateRequest";
	private static final String INSTALL_RECEIVER_CALLED_KEY = "installReceiverCalled";


	/**
	 * sPref and edit are only ever assigned together by init, which is why the accessors test just
	 * edit before using either one.
	 */
	private static SharedPreferences sPref=null;
	private static SharedPreferences.Editor edit;

	/**
	 * A second call replaces both references with a new preferences object and a new editor for
	 * the given context.
	 */
	public static void init(Context context) {
		sPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		edit = sPref.edit();
	}
	
	public static void setInstallReceiverCalled(Context cxt)	{
		if(edit == null) {
			init(cxt);
		}
		edit.putBoolean(INSTALL_RECEIVER_CALLED_KEY, true);
		// commit writes synchronously and returns whether it succeeded; that result is dropped
		// here and in every other setter.
		edit.commit();
		
	}
	
	public static void setAdsSet(Context cxt)	{
		if(edit == null) {
			init(cxt);
		}
		edit.putBoolean(ADS_SET, true);
		edit.commit();
		
	}
	
	public static boolean getAdsSet(Context cxt)	{
		if(edit == null) {
			init(cxt);
		}
		return sPref.getBoolean(ADS_SET, false);
		
	}
	
	static void setUpdated(Context cxt)	{
		if(edit == null) {
			init(cxt);
		}
		edit.putBoolean(UPDATED_KEY, true);
		edit.commit();
		
	}
	
	public static void setToken(Context cxt, String token)	{
		if(edit == null) {
			init(cxt);
		}
		edit.putString(TOKEN_KEY, token);
		edit.commit();
		
	}
	
	static void setInstallSent(Context cxt)	{
		if(edit == null) {
			init(cxt);
		}
		edit.putBoolean(INSTALL_SENT_KEY, true);
		edit.commit();
		
	}
	
	static boolean wasInstallSent(Context cxt)	{
		if(edit == null) {
			init(cxt);
		}
		return sPref.getBoolean(INSTALL_SENT_KEY, false);
		
	}
	


	static void setInstallTime(Context cxt)	{
		if(edit == null) {
			init(cxt);
		}
		// Stores the wall-clock time in milliseconds at the moment of the call, so each later call
		// overwrites the earlier value.
		edit.putLong(INSTALL_TIME_KEY, System.currentTimeMillis());
		edit.commit();
		
	}

	static long getInstallTime(Context cxt)	{
		if(edit == null) {
			init(cxt);
		}
		// 0 means that no time is stored, either because it was never set or because
		// removeInstallTime deleted it.
		return sPref.getLong(INSTALL_TIME_KEY, 0);
		
	}
	
	public static String getToken(Context cxt)	{
		if(edit == null) {
			init(cxt);
		}
		return sPref.getString(TOKEN_KEY, null);
		
	}

	static boolean isTokenAvailable(Context cxt)	{
		if(edit == null) {
			init(cxt);
		}
		String token = sPref.getString(TOKEN_KEY, null);
		// An empty token counts as missing, so after setToken with "" this returns false while
		// getToken returns "".
		if (token != null && !token.equals(""))	{
			return true;
		}
		return false;
		
	}

	static void removeInstallTime(Context ctx)	{
			if (edit == null) {
				init(ctx);
			}
			edit.remove(INSTALL_TIME_KEY).commit();
	}
	
	static void setAppVersion(Context cxt, int version)	{
		if(edit == null) {
			init(cxt);
		}
		edit.putInt(APP_VERSION_KEY, version);
		edit.commit();
		
	}

	static int getAppVersion(Context cxt)	{
		if(edit == null) {
			init(cxt);
		}
		// -1 means that no version has been stored yet.
		return sPref.getInt(APP_VERSION_KEY, -1);
		
	}

	static void setInstallRequest(Context cxt, String dataUrl)	{
		if(edit == null) {
			init(cxt);
		}
		edit.putString(INSTALL_REQUEST_KEY, dataUrl);
		edit.commit();
	}

	static String getInstallRequest(Context cxt)	{
		if(edit == null) {
			init(cxt);
		}
		return sPref.getString(INSTALL_REQUEST_KEY, null);
	}
	static void setUpdateRequest(Context cxt, String dataUrl)	{
		if(edit == null) {
			init(cxt);
		}
		edit.putString(UPDATE_REQUEST_KEY, dataUrl);
		edit.commit();
	}

	static String getUpdateRequest(Context cxt)	{
		if(edit == null) {
			init(cxt);
		}
		return sPref.getString(UPDATE_REQUEST_KEY, null);
	}

	static void removeInstallRequest(Context ctx)	{
		if(edit == null) {
			init(ctx);
		}
		// After this commit, getInstallRequest falls back to its null default.
		edit.remove(INSTALL_REQUEST_KEY).commit();
	}
	
	static void removeUpdateRequest(Context ctx)	{
		if(edit == null) {
			init(ctx);
		}
		edit.remove(UPDATE_REQUEST_KEY).commit();
	}

}
