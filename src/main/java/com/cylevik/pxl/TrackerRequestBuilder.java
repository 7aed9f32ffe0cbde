/*
 * Builds a tracking request URL from device, network and app details plus an optional DataObject,
 * and hands the result to a GetAdvertizeIdListener. buildTrackerStringTask reads the time,
 * connection type and version name on the calling thread and starts a user-agent lookup. It then
 * runs an AsyncTask: the background step fetches the advertising id, and onPostExecute, on the
 * main thread, reads the remaining values and appends them as query pairs. The static userAgent
 * field is shared by every build and is written by the lookup. The phase value decides which
 * DataObject fields go into the query.
 */
package com.cylevik.pxl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Constructs the tracker request string
 */
public class TrackerRequestBuilder {
    /**
     * "android" until the first lookup has run.
     */
    protected static String userAgent = "android";

    /**
     * Returns null when no network is active and "wifi" for a Wi-Fi connection. Otherwise it
     * returns the network's subtype name, which is then sent as carrier.
     */
    private static String getConnectionType(Context appContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null)
            return null;
        else if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)
            return "wifi";
        return activeNetInfo.getSubtypeName();
    }

    static void buildTrackerStringTask(final Context appContext,
            final String appId, final String destUrl,
            final CylevikTracker.AppPhase myPhase, final DataObject dataObject,
            final GetAdvertizeIdListener listener) {
        // The same formatter is used again for time_purchased in onPostExecute. Its output
        // contains "/" and ":" and is appended without encode, so those characters go into the URL
        // as they are.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd_HH:mm:ss");
        final String currentDateandTime = format.format(new Date());
        // The enum's int value is what the phase gates below compare against.
        final int phase = myPhase.value;
        final String carrierName = getConnectionType(appContext);
        final String versionName = getVersionName(appContext);

        // From API 19 the lookup builds a WebView, so it is posted to the main looper and runs
        // later. Below 19 it runs inline on this thread through reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    userAgent = getUserAgentStringKitkat(appContext);
                }
            });
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            userAgent = getUserAgentString(appContext);
        }

        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                // onPostExecute takes the advertising id as its token parameter, so each build
                // sends its own.
                return getDeviceAds(appContext);
            }

            @Override
            protected void onPostExecute(String token) {
                String devName = getDeviceName(appContext);
                String ip = getLocalIpAddress();
                String mac = getLocalMacAddress(appContext);
                String deviceId = getDeviceId(appContext);
                String language = getLocaleProper();
                StringBuilder resBuilder = new StringBuilder();
                // destUrl is used as a bare prefix, with nothing added before the first pair, so
                // it must already end with "?" or "&".
                resBuilder.append(destUrl);
                resBuilder.append("phase=" + phase + "&");
                resBuilder.append("app_id=" + appId + "&");
                if (carrierName != null) {
                    resBuilder.append("carrier=" + encode(carrierName) + "&");
                }
                resBuilder.append("language=" + encode(language) + "&");
                resBuilder.append("mk_version=" + encode(versionName) + "&");
                // The advertising id is appended without encode; a null id gives "idfa=null".
                resBuilder.append("idfa=" + token + "&");
                resBuilder.append("sdk_version=" + CylevikTracker.SDK_VERSION + "&");
                resBuilder.append("os=android&");
                resBuilder.append("app_ua=" + encode(userAgent) + "&");
                resBuilder.append("device_name=" + encode(devName) + "&");
                resBuilder.append("time_sent=" + currentDateandTime + "&");
                // getLocalIpAddress can return null, which is appended as "ip_address=null".
                resBuilder.append("ip_address=" + ip + "&");
                if (mac != null) {
                    resBuilder.append("mac=" + mac + "&");
                }
                if (dataObject != null) {
                    // Phase gates: userid and free_text are sent only after Update. The purchase
                    // fields are sent only for Deposit, and eventname only for Dynamic_Event.
                    if (phase > CylevikTracker.AppPhase.Update.value && dataObject.getUserId() != null) {
                        resBuilder.append("userid=" + encode(dataObject.getUserId())
                                + "&");
                    }
                    if (phase > CylevikTracker.AppPhase.Update.value && dataObject.getFreeText() != null) {
                        resBuilder.append("free_text=" + encode(dataObject.getFreeText())
                                + "&");
                    }
                    // Zero or negative amounts and units are left out, even in the Deposit phase.
                    if (dataObject.getAmount() > 0 && phase == CylevikTracker.AppPhase.Deposit.value) {
                        resBuilder.append("amount=" + dataObject.getAmount() + "&");
                    }
                    if (dataObject.getUnits() > 0 && phase == CylevikTracker.AppPhase.Deposit.value) {
                        resBuilder.append("units=" + dataObject.getUnits() + "&");
                    }
                    if (dataObject.getCurrency() != null && phase == CylevikTracker.AppPhase.Deposit.value) {
                        resBuilder.append("currency=" + encode(dataObject.getCurrency()) + "&");
                    }
                    if (dataObject.getItemId() != null && phase == CylevikTracker.AppPhase.Deposit.value) {
                        resBuilder.append("itemid=" + encode(dataObject.getItemId()) + "&");
                    }
                    // Added on every Deposit build that has a DataObject, even when no purchase
                    // field is set. It uses the time at onPostExecute, which is later than
                    // time_sent.
                    if (phase == CylevikTracker.AppPhase.Deposit.value) {
                        resBuilder.append("time_purchased=" + format.format(new Date()) + "&");
                    }
                    if (dataObject.getEventName() != null && phase == CylevikTracker.AppPhase.Dynamic_Event.value) {
                        resBuilder.append("eventname=" + encode(dataObject.getEventName()) + "&");
                    }
                }
                // device_id is the only pair written without a trailing "&", so when it is null
                // the URL ends with "&".
                if (deviceId != null) {
                    resBuilder.append("device_id=" + deviceId);
                }
                // With no listener, the built string is discarded.
                if (listener != null)
                    listener.onFinish(appContext, resBuilder.toString(), myPhase);
            }

        };
        task.execute(new String[0]);
    }

    /**
     * Encodes a query value, so that spaces, "&", "=" and "#" in it stay part of the value. null
     * stays "null".
     */
    static String encode(String value) {
        try {
            // URLEncoder encodes a space as "+", and replace turns it into "%20"; a literal "+"
            // was already encoded as "%2B", so it is untouched. For example, "Nexus 5" becomes
            // "Nexus%205".
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this branch returns the raw value only if
            // that encoding lookup fails.
            return value;
        }
    }

    /**
     * Get userAgent string for devices having api level < 19
     */
    public static String getUserAgentString(Context context) {
        try {
            // The (Context, WebView) constructor is not public, so it is reached by reflection.
            // Any failure, such as that constructor not existing, returns "android".
            Constructor<WebSettings> constructor = WebSettings.class
                    .getDeclaredConstructor(Context.class, WebView.class);
            constructor.setAccessible(true);
            try {
                WebSettings settings = constructor.newInstance(context, null);
                return settings.getUserAgentString();
            } finally {
                // Accessibility is reset even when newInstance or getUserAgentString throws.
                constructor.setAccessible(false);
            }
        } catch (Exception e) {
            return "android";
        }
    }

    /**
     * Get userAgent string for devices having api level >= 19
     */
    protected static String getUserAgentStringKitkat(final Context appContext) {
        WebView webView = null;
        String userAgent = null;

        // The thread of the main looper is the UI thread. Other threads get a Looper prepared
        // before the WebView is built, and on any exception the http.agent system property is
        // used instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the UI thread the WebView can be built directly, and it is destroyed as soon as
            // the string is read.
            webView = new WebView(appContext);
            userAgent = webView.getSettings().getUserAgentString();
            webView.destroy();
        } else {
            try {
                // Looper.prepare throws if this thread already has a Looper, and the catch then
                // falls back to http.agent.
                Looper.prepare();
                webView = new WebView(appContext);
                userAgent = webView.getSettings().getUserAgentString();
                webView.destroy();
            } catch (Exception e) {
                userAgent = System.getProperty("http.agent");
            }
        }
        return userAgent;
    }

    /**
     * Get version of the application
     */
    private static String getVersionName(Context context) {
        // Stays "" when the package is not found. A null versionName passes through and is later
        // sent by encode as "null".
        String value = "";
        try {
            PackageInfo packageinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            value = packageinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return value;
    }

    /**
     * Get model name of the device
     */
    private static String getDeviceName(Context appContext) {
        return Build.MODEL;
    }

    /**
     * Get md5 hash of the given string
     */
    @SuppressWarnings("unused")
    private static String getMD5(String text) {
        try {
            MessageDigest md = MessageDigest
                    .getInstance("MD5");
            byte[] array = md.digest(text.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // Masking gives 0..255, and OR 0x100 forces three hex digits. substring then drops
                // the leading "1". For example, byte 0x0A gives "10a", then "0a", so the 16 MD5
                // bytes become 32 characters.
                sb.append(Integer.toHexString(array[i] & 0xFF | 0x100)
                        .substring(1, 3));
            }
            return sb.toString();
        } catch (Exception e) {
        }
        // Any exception, including one from a null text, ends here with null.
        return null;
    }

    /**
     * Get sha1 hash of the given string
     */
    @SuppressWarnings("unused")
    private static String getSHA1(String text) {
        try {
            MessageDigest md = MessageDigest
                    .getInstance("SHA1");
            byte[] array = md.digest(text.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // Same two-digit-per-byte scheme as getMD5, so the 20 SHA-1 bytes become 40 hex
                // characters.
                sb.append(Integer.toHexString(array[i] & 0xFF | 0x100)
                        .substring(1, 3));
            }
            return sb.toString();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Get local Ip address of the device
     */
    private static String getLocalIpAddress() {
        try {
            List<NetworkInterface> nilist = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : nilist) {
                List<InetAddress> ialist = Collections.list(ni.getInetAddresses());
                for (InetAddress address : ialist) {
                    // Returns the first non-loopback IPv4 address in interface enumeration order.
                    // IPv6 addresses are skipped, and null means that none was found or a
                    // SocketException occurred.
                    if (!address.isLoopbackAddress()) {
                        String ipv4 = address.getHostAddress();
                        if (InetAddressUtils.isIPv4Address(ipv4))
                            return ipv4;
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }

    /**
     * Get mac address of the device
     */
    private static String getLocalMacAddress(Context cont) {
        WifiManager wifiMan = (WifiManager) cont.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        // When this is null, the mac pair is left out of the request.
        return wifiInf.getMacAddress();
    }

    /**
     * Get Device Id
     */
    private static String getDeviceId(Context cont) {
        TelephonyManager tm = (TelephonyManager) cont
                .getSystemService(Context.TELEPHONY_SERVICE);
        // When this is null, the device_id pair is left out of the request.
        return tm.getDeviceId();
    }

    /**
     * Get Device Advertize Id
     */
    private static String getDeviceAds(Context cont) {
        // Called from doInBackground, so this lookup runs off the main thread.
        return new DeviceADSFactory().getIdThread(cont);
    }

    /*
     * Get Phone Language
     */
    static String getLocaleProper() {
        // Locale.toString gives forms like "iw_IL". The old codes iw, in and ji become he, id and
        // yi, and "_" becomes "-", so "iw_IL" ends as "he-IL". replace is case-sensitive, so
        // "in_IN" becomes "id_IN" and then "id-IN".
        String locale = Locale.getDefault().toString();
        if (locale.startsWith("iw"))
            locale = locale.replace("iw", "he");
        if (locale.startsWith("in"))
            locale = locale.replace("in", "id");
        if (locale.startsWith("ji"))
            locale = locale.replace("ji", "yi");
        return locale.replace("_", "-");
    }
}
