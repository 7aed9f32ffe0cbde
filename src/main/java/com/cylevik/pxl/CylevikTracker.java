/*
 * Reports app lifecycle and in-app events to a tracking server over HTTP GET. Each public track
 * method stores the package name in appId, replays any install or update URL saved after an
 * earlier failure, checks its arguments and passes the phase and data to TrackerRequestBuilder
 * together with mListener. mListener's onFinish hands the resulting URL to sendRequest.
 * sendRequest appends the stored token, and for Install a conversion time, then sends on a new
 * thread and routes the outcome to requestSucceeded or requestFailed. Those two update the Pref
 * state that the next trackAppStart reads to choose between install, update and start.
 */
package com.cylevik.pxl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class CylevikTracker {

	private static final String LOG_TAG = "CylevikTracker";

	/**
	 * Parameter name appended by appendConversionTime; its presence in a URL also stops a second
	 * append when a cached install URL is replayed.
	 */
	private static final String CONVERSION_TIME_FIELD = "conversion_time";

	/**
	 * Base for Install requests.
	 */
	private static final String BASE_CONVERSION_URL = "http://tracker.example/cn/?";

	/**
	 * Base for Events requests.
	 */
	private static final String BASE_APPEVENT_URL = "http://tracker.example/ae/?";

	/**
	 * Current SDK version.
	 */
	static final String SDK_VERSION = "2.4.9";

	/**
	 * Application package name.
	 */
	static String appId;

	/**
	 * Possible phases that user can track.
	 */
	public enum AppPhase {
		/**
		 * Install is the only phase built on BASE_CONVERSION_URL; every other phase is built on
		 * BASE_APPEVENT_URL.
		 */
		Install(0), Start(1), Update(2), Register(3), Deposit(4), Dynamic_Event(
				5);
		final int value;

		AppPhase(int phase) {
			value = phase;
		}
	};

	
	/**
	 * Passed to every buildTrackerStringTask call; onFinish forwards the given URL and phase to
	 * sendRequest, the one place where network requests start.
	 */
	private static GetAdvertizeIdListener mListener = new GetAdvertizeIdListener() {

		@Override
		public void onFinish(Context context , String finalUrl, AppPhase phaseType) {
			sendRequest(context , finalUrl, phaseType);
		}
	};
	
	/**
	 * Fire first-time initialization of the tracker. This should only be
	 * called once if it is called multiple times it will result in duplicate
	 * tracking logs.
	 * 
	 * 
	 * @param context
	 *            the android activity context.
	 * @param trackImportedToken
	 *            if you have external SDK and want to track it with this SDK
	 *            pass flag \b trackImportedToken as true.
	 * 
	 */
	public static void trackAppStart(Context context, boolean trackImportedToken) {
		// Set first because sendStartRequest, trackUpgrade and trackInstall all build their
		// requests with appId.
		appId = context.getPackageName();

		try {
			// Replays install and update URLs saved by requestFailed before deciding what to send
			// for this launch.
			sendCachedRequests(context);

			// Once an install is confirmed, every launch sends a start, preceded by an update when
			// the current versionCode is above the stored one (stored 12, now 13 sends both).
			if (Pref.wasInstallSent(context)) {
				final int oldVersion = Pref.getAppVersion(context);
				final int newVersion = getAppVersion(context);

				if (newVersion > oldVersion) {
					trackUpgrade(context);
				}

				sendStartRequest(context);
			} else {
				// First launch with no confirmed install: ask CylevikExternal for a token, or
				// delay the install when no token is stored, or, with a token already stored, send
				// only a start.
				if (trackImportedToken && !Pref.isTokenAvailable(context)) {
					// The found token is stored by trackInstall and sent with the install; the
					// start is posted 2 seconds later so it is issued after the install request.
					CylevikExternal.getTokenFromAPK(context, new ExternalListener() {

						@Override
						public void onTokenFound(String token) {
							trackInstall(context, token);

							Timer timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									// Cancelling inside run ends the one-shot Timer's thread; the
									// cast below means these timer paths require an Activity
									// context.
									timer.cancel();
									((Activity) context)
											.runOnUiThread(new Runnable() {
												public void run() {
													sendStartRequest(context);
												}
											});
								}
							}, 2000);

						}
					});
				} else if (!Pref.isTokenAvailable(context)) {
					// The install is delayed by 5 seconds, and the wasInstallSent check inside the
					// task keeps it from being sent if another path confirmed an install in the
					// meantime.
					Log.d(LOG_TAG, "waiting 5 secs for install intent...");

					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							timer.cancel();
							((Activity) context)
									.runOnUiThread(new Runnable() {
										public void run() {
											if (!Pref.wasInstallSent(context)) {
												trackInstall(context, null);
											}
										}
									});
						}
					}, 5000);

				} else {
					// A token is stored but no install is confirmed: after 5 seconds a start is
					// sent, only if the install is still unconfirmed.
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							timer.cancel();
							((Activity) context)
									.runOnUiThread(new Runnable() {
										public void run() {
											if (!Pref.wasInstallSent(context)) {
												sendStartRequest(context);
											}
										}
									});
						}
					}, 5000);
				}
			}

		} catch (final Exception e) {
			// Exceptions from the synchronous part are logged and swallowed so none reach the host
			// app; exceptions thrown later inside timer tasks are outside this catch.
			Log.d(LOG_TAG, "global exception trackAppStart " + e.toString());
		}
	}

	/**
	 * Values are written by requestFailed and cleared by requestSucceeded; null or empty means
	 * nothing is pending. Replays go straight to sendRequest, and the append helpers skip
	 * parameters already in the URL.
	 */
	static void sendCachedRequests(Context context) {
		final String installRequest = Pref
				.getInstallRequest(context);
		if (installRequest != null && !installRequest.equals("")) {
			sendRequest(context, installRequest,
					AppPhase.Install);
			Log.d(LOG_TAG, "had saved install request");
		}

		final String updateRequest = Pref
				.getUpdateRequest(context);
		if (updateRequest != null && !updateRequest.equals("")) {
			sendRequest(context, updateRequest, AppPhase.Update);
			Log.d(LOG_TAG, "had saved udpate request");
		}
	}

	/**
	 * Start events carry no DataObject; only appId and the phase shape the URL.
	 */
	static void sendStartRequest(Context context) {
		TrackerRequestBuilder.buildTrackerStringTask(context, appId,
				BASE_APPEVENT_URL, AppPhase.Start, null, mListener);
	}

	/**
	 * Call this method to track new version of the application.
	 * 
	 * @param appContext
	 *            the android activity context
	 * 
	 */
	static void trackUpgrade(Context appContext) {

		try {
			final int oldVersion = Pref.getAppVersion(appContext);

			final int newVersion = getAppVersion(appContext);

			Log.d(LOG_TAG, "old app version: " + oldVersion);
			Log.d(LOG_TAG, "new app version: " + newVersion);

			// A stored version of -1 suppresses the update, and a strict increase is needed, so a
			// same or lower versionCode sends nothing.
			if (oldVersion != -1 && newVersion > oldVersion) {
				TrackerRequestBuilder.buildTrackerStringTask(appContext,
						appId, BASE_APPEVENT_URL, AppPhase.Update, null,
						mListener);
			}

		} catch (final Exception e) {
			Log.d(LOG_TAG, "global exception trackUpgrade " + e.toString());
		}
	}

	/**
	 * Register event track method.
	 * 
	 * @param context
	 *            the current activity/application context.
	 * @param importedTokenFlag
	 *            if you have external SDK and want to track it with this SDK
	 *            pass flag \b importedTokenFlag as true.
	 * @param userId
	 *            the user id.
	 * @param freeText
	 *            *Optional* parameter for adding a free text.
	 */
	public static void trackAppRegister(Context context,
			boolean importedTokenFlag, String userId, String freeText) {
		try {
			appId = context.getPackageName();
			sendCachedRequests(context);
			// Without a non-empty userId nothing is sent and the method only logs, though cached
			// requests were already replayed above.
			if (userId == null || userId.length() == 0) {
				Log.d(LOG_TAG, "error sending register track, user id is null! ");
				return;

			}
			final DataObject data = new DataObject();
			data.setUserId(userId);
			if (freeText != null)
				data.setFreeText(freeText);

			TrackerRequestBuilder.buildTrackerStringTask(context, appId,
					BASE_APPEVENT_URL, AppPhase.Register, data, mListener);

		} catch (final Exception e) {
			Log.d(LOG_TAG, "global exception trackAppRegister " + e.toString());
		}

	}

	/**
	 * Deposit event track method.
	 * 
	 * @param context
	 *            the current activity/application context.
	 * @param trackImportedToken
	 *            if you have external SDK and want to track it with this SDK
	 *            pass flag \b trackImportedToken as true.
	 * @param userId
	 *            the user id.
	 * @param itemId
	 *            unique item Id.
	 * @param amount
	 *            amount of Currency parameter.
	 * @param currency
	 *            currency of Amount parameter. In case or non existing currency
	 *            event will not track.
	 * @param units
	 *            number of units, must be higher than 0.
	 * @param freeText
	 *            *Optional* parameter for adding a free text.
	 */
	public static void trackAppDeposit(Context context,
			boolean trackImportedToken, String userId, String itemId,
			float amount, String currency, int units, String freeText) {

		try {
			appId = context.getPackageName();
			final DataObject data = new DataObject();

			sendCachedRequests(context);
			// Checks run in order and the first failure returns without sending: userId, itemId
			// and currency must be non-empty, the currency supported, amount above 0 and units
			// above 0. For example amount 9.99 with units 0 stops at the units check.
			if (userId == null || userId.length() == 0) {
				Log.d(LOG_TAG, "error sending Deposit track, user id is null! ");
				return;
			} else
				data.setUserId(userId);

			if (itemId == null || itemId.length() == 0) {
				Log.d(LOG_TAG, "error sending Deposit track, item id is null! ");
				return;
			} else
				data.setItemId(itemId);

			if (currency == null || currency.length() == 0) {
				Log.d(LOG_TAG, "error sending Deposit track, currency is null! ");
				return;
			} else
				data.setCurrency(currency);

			// Depends on setCurrency having run just above, so this must stay after the currency
			// null check.
			if (!data.isCurrenySupported()) {
				Log.d(LOG_TAG,
						"error sending Deposit track, currency is not supported! ");
				return;
			}
			if (amount <= 0.0f) {
				Log.d(LOG_TAG,
						"error sending Deposit track, amount must be higher then 0!");
				return;
			} else
				data.setAmount(amount);

			if (units <= 0) {
				Log.d(LOG_TAG,
						"error sending Deposit track, units must be higher then 0!");
				return;
			} else
				data.setUnits(units);

			if (freeText != null)
				data.setFreeText(freeText);

				TrackerRequestBuilder.buildTrackerStringTask(context, appId,
						BASE_APPEVENT_URL, AppPhase.Deposit, data, mListener);

		} catch (final Exception e) {
			Log.d(LOG_TAG, "global exception trackAppDeposit " + e.toString());
		}

	}

	/**
	 * Dynamic Event track method.
	 * 
	 * @param context
	 *            the current activity/application context.
	 * @param importedTokenFlag
	 *            if you have external SDK and want to track it with this SDK
	 *            pass flag \b importedTokenFlag as true.
	 * @param userId
	 *            the user id.
	 * @param eventName
	 *            custom user's event with non-predefined parameters list.
	 * @param freeText
	 *            *Optional* parameter for adding a free text.
	 */
	public static void trackAppDynamicEvent(Context context,
			boolean importedTokenFlag, String userId, String eventName,
			String freeText) {
		try {
			appId = context.getPackageName();
			final DataObject data = new DataObject();

			sendCachedRequests(context);
			// Both userId and eventName must be non-empty; freeText is optional and set only when
			// non-null.
			if (userId == null || userId.length() == 0) {
				Log.d(LOG_TAG, "error sending Deposit track, user id is null! ");
				return;
			} else
				data.setUserId(userId);

			if (eventName == null || eventName.length() == 0) {
				Log.d(LOG_TAG,
						"error sending Deposit track, eventName is null! ");
				return;
			} else
				data.setEventName(eventName);

			if (freeText != null)
				data.setFreeText(freeText);

			TrackerRequestBuilder.buildTrackerStringTask(context, appId,
					BASE_APPEVENT_URL, AppPhase.Dynamic_Event, data, mListener);

		} catch (final Exception e) {
			Log.d(LOG_TAG, "global exception trackAppDynamicEvent "
					+ e.toString());
		}

	}

	/**
	 * Sends only while wasInstallSent is false. setInstallTime records the starting point that
	 * appendConversionTime measures from, and an imported token is stored first so appendToken can
	 * add it to the install URL.
	 */
	static void trackInstall(Context appContext, String importedToken) {

		appId = appContext.getPackageName();

		if (!Pref.wasInstallSent(appContext)) {
			Pref.setInstallTime(appContext);

			if (importedToken != null) {
				Pref.setToken(appContext, importedToken);
			}

			TrackerRequestBuilder.buildTrackerStringTask(appContext, appId,
					BASE_CONVERSION_URL, AppPhase.Install, null, mListener);

		}
	}

	private static boolean isInternetAvailable(Context cont) {
		final ConnectivityManager cm = (ConnectivityManager) cont
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns false when there is no active network or it is not available and connected,
		// which sendRequest treats as a failed request.
		return cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected();
	}

	/**
	 * Adds the URL-encoded stored token once: a URL already containing token=, such as a replayed
	 * cached one, or any URL when no token is stored, comes back unchanged. On an exception it
	 * returns an empty string, which makes new URL throw in sendRequest and routes to
	 * requestFailed.
	 */
	private static String appendToken(Context context, String finalUrl) {
		try {
			if (!finalUrl.contains("token=")) {
				final String token = Pref.getToken(context);
				if (token != null) {
					finalUrl += "&" + "token=" + TrackerRequestBuilder.encode(token);
				}
			}
			return finalUrl;
		} catch (final Exception e) {
			Log.d(LOG_TAG, "global exception trackAppDynamicEvent "
					+ e.toString());
			return "";
		}
	}

	private static String appendConversionTime(Context context, String finalUrl) {

		try {
			if (!finalUrl.contains(CONVERSION_TIME_FIELD + "=")) {
				int conversionTime = 0;

				final long currentTimeInMilis = System.currentTimeMillis();

				final long savedTimeInMilis = Pref
						.getInstallTime(context);

				// A saved time of 0 or less leaves conversion_time at 0. Integer division
				// truncates: saved 1,000,000 ms and now 1,090,500 ms gives 90 seconds.
				if (savedTimeInMilis > 0) {

					conversionTime = (int) ((currentTimeInMilis - savedTimeInMilis) / 1000);
				}

				finalUrl += "&" + CONVERSION_TIME_FIELD + "="
						+ String.valueOf(conversionTime);
			}
			return finalUrl;

		} catch (final Exception e) {
			Log.d(LOG_TAG, "global exception trackAppDynamicEvent "
					+ e.toString());
			return "";
		}
	}

	/**
	 * Each call starts its own thread, so requests may finish in any order; the lock covers only
	 * starting the thread.
	 */
	private static synchronized void sendRequest(final Context appContext,
			final String url, final AppPhase phase) {

		new Thread(new Runnable() {
			public void run() {
				switch (phase) {
				case Install:
					Log.d(LOG_TAG, "install sendRequest");
					break;
				case Start:
					Log.d(LOG_TAG, "AppStart sendRequest");
					break;
				case Update:
					Log.d(LOG_TAG, "update sendRequest");
					break;
				case Register:
					Log.d(LOG_TAG, "Register sendRequest");
					break;
				case Deposit:
					Log.d(LOG_TAG, "Deposit sendRequest");
					break;
				case Dynamic_Event:
					Log.d(LOG_TAG, "Event sendRequest");
					break;
				default:
					break;
				}

				// finalUrl starts as the incoming url, so an exception before the appends finish
				// still caches a usable URL.
				String finalUrl = url;
				try {
					// Only Install gets conversion_time; every phase gets the token.
					if (phase == AppPhase.Install) {
						finalUrl = appendConversionTime(appContext, url);
						finalUrl = appendToken(appContext, finalUrl);
					} else {
						finalUrl = appendToken(appContext, url);
					}
					final HttpClient client = new DefaultHttpClient();
					URL httpUrl = new URL(finalUrl);

					// Converting through URI checks the syntax; a string that URL accepts but URI
					// rejects throws here and is handled as a failure.
					httpUrl = httpUrl.toURI().toURL();

					// Connectivity is checked after the appends so the cached copy already carries
					// token and conversion_time.
					if (!isInternetAvailable(appContext)) {
						requestFailed(appContext, finalUrl, phase);
					} else {
						final HttpGet request = new HttpGet(httpUrl.toString());
						request.addHeader("Accept-Language",
								TrackerRequestBuilder.getLocaleProper());
						final HttpResponse response = client.execute(request);

						// Only status 200 counts as success; any other code, including other 2xx
						// codes, goes to requestFailed.
						if (response != null
								&& response.getStatusLine() != null
								&& response.getStatusLine().getStatusCode() == 200) {
							requestSucceeded(appContext, phase);
						} else {
							requestFailed(appContext, finalUrl, phase);
						}

					}
				} catch (final Exception e) {
					if (e.getMessage() != null)
						Log.e(LOG_TAG, e.getMessage());
					requestFailed(appContext, finalUrl, phase);
				}

			}
		}).start();
	}

	/**
	 * Only Install and Update URLs are saved for replay by sendCachedRequests; failures of other
	 * phases are only logged and not retried.
	 */
	private static void requestFailed(Context appContext, String url,
			AppPhase phase) {
		switch (phase) {
		case Install:
			Pref.setInstallRequest(appContext, url);
			Log.d(LOG_TAG, "install requestFailed");
			break;
		case Start:
			Log.d(LOG_TAG, "AppStart requestFailed");
			break;
		case Update:
			Pref.setUpdateRequest(appContext, url);
			Log.d(LOG_TAG, "update requestFailed");
			break;
		case Register:
			Log.d(LOG_TAG, "Register requestFailed");
			break;
		case Deposit:
			Log.d(LOG_TAG, "Deposit requestFailed");
			break;
		case Dynamic_Event:
			Log.d(LOG_TAG, "Event requestFailed");
			break;
		default:
			break;
		}

	}

	/**
	 * Install success clears the saved install time, marks the install sent, stores the current
	 * versionCode as the baseline for update detection and drops the cached install URL; Update
	 * success moves the baseline and drops the cached update URL.
	 */
	private static void requestSucceeded(Context ctx, AppPhase phase) {
		switch (phase) {
		case Install:
			Pref.removeInstallTime(ctx);
			Pref.setInstallSent(ctx);
			Pref.setAppVersion(ctx, getAppVersion(ctx));
			Log.d(LOG_TAG, "install requestSucceeded");
			Pref.removeInstallRequest(ctx);
			break;
		case Start:
			Log.d(LOG_TAG, "AppStart requestSucceeded");
			break;
		case Update:
			Pref.setAppVersion(ctx, getAppVersion(ctx));
			Pref.removeUpdateRequest(ctx);
			Log.d(LOG_TAG, "update requestSucceeded");
			break;
		case Register:
			Log.d(LOG_TAG, "Register requestSucceeded");
			break;
		case Deposit:
			Log.d(LOG_TAG, "Deposit requestSucceeded");
			break;
		case Dynamic_Event:
			Log.d(LOG_TAG, "Event requestSucceeded");
			break;
		default:
			break;
		}
	}

	/**
	 * Returns 0 when the package cannot be found or versionCode is -1.
	 */
	private static int getAppVersion(Context ctx) {
		int version = 0;
		PackageInfo packageInfo = null;

		try {
			packageInfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return version;
		}

		if (packageInfo != null && packageInfo.versionCode != -1)
			version = packageInfo.versionCode;

		return version;
	}

	/**
	 * Reads PackageInfo.firstInstallTime by reflection, only from Gingerbread on; returns -1 below
	 * that API level or when any lookup step throws, each exception being swallowed.
	 */
	private static long getInstallTimeMilis(Context appContext, int trueApiLevel) {
		long returnMillis = -1;

		if (trueApiLevel >= Build.VERSION_CODES.GINGERBREAD) {
			final String thisPackage = appContext.getPackageName();
			PackageInfo foundPackage = null;

			try {
				foundPackage = appContext.getPackageManager().getPackageInfo(
						thisPackage, 0);
			} catch (final Exception e) {
			}

			Field installTimeField = null;

			if (foundPackage != null) {

				try {
					installTimeField = foundPackage.getClass().getField(
							"firstInstallTime");

				} catch (final Exception e) {
				}

				if (installTimeField != null) {

					try {
						returnMillis = (Long) (installTimeField
								.get(foundPackage));
					} catch (final Exception e) {
					}
				}
			}
		}
		return returnMillis;
	}

}
