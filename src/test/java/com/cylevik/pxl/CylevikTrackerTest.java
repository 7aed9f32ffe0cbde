/*
 * Runs the Cylevik tracker end to end under Robolectric against a local TrackerServer that keeps
 * each request as text starting with its method and path, then checks what was sent and what Pref
 * holds afterwards. Requests are told apart by path and phase: /cn/ with phase 0 is the install,
 * while /ae/ with phases 1 to 5 carries start, update, register, deposit and a named event.
 * Waiting goes through MainLooper.runUntil, which keeps the main looper running until a condition
 * holds or time runs out; a condition of false simply runs it for the full time, giving late,
 * unwanted requests a chance to show.
 */
package com.cylevik.pxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.webkit.WebView;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import trackerserver.MainLooper;
import trackerserver.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class CylevikTrackerTest {
    private Application context;
    private TrackerServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Pref.init(context);
        // userAgent is static, so it is set again before every test; the app_ua checks below still
        // expect the WebView user agent.
        TrackerRequestBuilder.userAgent = "android";
        server = new TrackerServer();
    }

    @After
    public void tearDown() {
        // Stopped after every test so that the next TrackerServer can take the same port.
        server.stop();
    }

    /** Runs the main looper until the server has received count requests, and returns them. */
    private List<String> awaitRequests(int count) throws InterruptedException {
        // Fails, showing the requests actually received, when fewer than count arrive within 12 s;
        // it returns server.received itself, so later arrivals also appear in the returned list.
        assertTrue("server got " + server.received, MainLooper.runUntil(() -> server.received.size() >= count, 12000));
        return server.received;
    }

    private String request(String prefix) {
        // Finds a request by prefix whatever its arrival order and throws AssertionError
        // otherwise, so a bare call works as an assertion that such a request arrived.
        for (String request : server.received)
            if (request.startsWith(prefix))
                return request;
        throw new AssertionError("no " + prefix + " in " + server.received);
    }

    private static String param(String request, String name) {
        // Reads the query after the first '?', splits it on '&' before decoding, and returns null
        // when the name is absent; so "fish & chips=2" only comes back whole if the tracker
        // percent-encoded its & and =.
        for (String pair : request.substring(request.indexOf('?') + 1).split("&"))
            if (pair.startsWith(name + "="))
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    private String webViewUserAgent() {
        return new WebView(context).getSettings().getUserAgentString();
    }

    private void installedBefore(int version) {
        // Mimics an earlier run of the given app version whose install was already sent; the test
        // app ends up at version 2, so passing 2 means the same version and 1 means an update.
        Pref.setInstallSent(context);
        Pref.setAppVersion(context, version);
    }

    @Test
    public void firstLaunchSendsInstallAndRecordsIt() throws Exception {
        Robolectric.buildActivity(TrackingTestActivity.class).setup();

        String install = awaitRequests(1).get(0);
        assertTrue(install, install.startsWith("GET /cn/?phase=0&app_id=com.ami.trackingtest2&"));
        assertNotNull(param(install, "conversion_time"));
        // On a launch without a referrer, idfa and token carry the same value.
        assertEquals(param(install, "idfa"), param(install, "token"));
        assertEquals(webViewUserAgent(), param(install, "app_ua"));
        // Both records are polled, so the test allows them to be written after the request has
        // reached the server.
        assertTrue(MainLooper.runUntil(() -> Pref.wasInstallSent(context) && Pref.getAppVersion(context) == 2, 3000));
    }

    @Test
    public void laterLaunchSendsStartOnceAcrossRecreation() throws Exception {
        installedBefore(2);
        ActivityController<TrackingTestActivity> controller = Robolectric.buildActivity(TrackingTestActivity.class).setup();
        // With the same version already recorded, the first request is start, phase 1, and no
        // install goes out.
        assertTrue(awaitRequests(1).get(0).startsWith("GET /ae/?phase=1&app_id=com.ami.trackingtest2&"));

        controller.recreate();
        // The full 1.5 s gives a second start time to arrive; recreating the activity must not
        // send one.
        MainLooper.runUntil(() -> false, 1500);
        assertEquals(1, server.received.size());
    }

    @Test
    public void updateIsSentOnceThenVersionStored() throws Exception {
        installedBefore(1);
        Robolectric.buildActivity(TrackingTestActivity.class).setup();
        // Both the update, phase 2, and the start, phase 1, are awaited and then looked up by
        // prefix, so either order passes.
        awaitRequests(2);
        request("GET /ae/?phase=2&");
        request("GET /ae/?phase=1&");
        assertTrue(MainLooper.runUntil(() -> Pref.getAppVersion(context) == 2, 3000));

        // With version 2 now stored, a second launch must send start and nothing else, which the
        // extra second of looping confirms.
        server.received.clear();
        Robolectric.buildActivity(TrackingTestActivity.class).setup();
        awaitRequests(1);
        MainLooper.runUntil(() -> false, 1000);
        assertEquals(1, server.received.size());
        request("GET /ae/?phase=1&");
    }

    @Test
    public void registerSendsUserAndFreeText() throws Exception {
        CylevikTracker.trackAppRegister(context, false, "user7", "fish & chips=2");

        String register = awaitRequests(1).get(0);
        assertTrue(register, register.startsWith("GET /ae/?phase=3&"));
        assertEquals("user7", param(register, "userid"));
        assertEquals("fish & chips=2", param(register, "free_text"));
        assertEquals(webViewUserAgent(), param(register, "app_ua"));
    }

    @Test
    public void depositSendsPurchase() throws Exception {
        CylevikTracker.trackAppDeposit(context, false, "user7", "item9", 0.5f, "EUR", 3, null);

        String deposit = awaitRequests(1).get(0);
        assertTrue(deposit, deposit.startsWith("GET /ae/?phase=4&"));
        // The float 0.5f must arrive as the text "0.5", and the int 3 as "3".
        assertEquals("0.5", param(deposit, "amount"));
        assertEquals("3", param(deposit, "units"));
        assertEquals("EUR", param(deposit, "currency"));
        assertEquals("item9", param(deposit, "itemid"));
        assertNotNull(param(deposit, "time_purchased"));
    }

    @Test
    public void dynamicEventSendsItsName() throws Exception {
        CylevikTracker.trackAppDynamicEvent(context, false, "user7", "level_up", null);

        String event = awaitRequests(1).get(0);
        assertTrue(event, event.startsWith("GET /ae/?phase=5&"));
        assertEquals("level_up", param(event, "eventname"));
    }

    @Test
    public void invalidEventsAndReferrersSendNothing() throws Exception {
        // Each call below breaks one rule: an empty user id, an unknown currency code, a zero
        // amount, zero units, an empty user, item or currency, or an empty event name.
        CylevikTracker.trackAppRegister(context, false, "", "text");
        CylevikTracker.trackAppDeposit(context, false, "user7", "item9", 5f, "XYZ", 1, null);
        CylevikTracker.trackAppDeposit(context, false, "user7", "item9", 0f, "USD", 1, null);
        CylevikTracker.trackAppDeposit(context, false, "user7", "item9", 5f, "USD", 0, null);
        CylevikTracker.trackAppDeposit(context, false, "", "item9", 5f, "USD", 1, null);
        CylevikTracker.trackAppDeposit(context, false, "user7", "", 5f, "USD", 1, null);
        CylevikTracker.trackAppDeposit(context, false, "user7", "item9", 5f, "", 1, null);
        CylevikTracker.trackAppDynamicEvent(context, false, "user7", "", null);
        // A referrer without the pxl prefix is dropped as well; compare the later broadcast, where
        // "pxlabc123" gives the token "abc123".
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "abc123"));
        // The one valid call, sent after all the others were handled.
        CylevikTracker.trackAppDynamicEvent(context, false, "user7", "marker", null);

        awaitRequests(1);
        MainLooper.runUntil(() -> false, 1000);
        // After the extra second, a single request, the marker event, shows that every other call
        // was rejected.
        assertEquals(1, server.received.size());
        assertEquals("marker", param(server.received.get(0), "eventname"));
    }

    @Test
    public void offlineUpdateIsKeptAndSentByNextCall() throws Exception {
        installedBefore(1);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The current network info is kept so that it can be restored; a null active network makes
        // the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Robolectric.buildActivity(TrackingTestActivity.class).setup();
        // Offline, the update request is stored in Pref instead of being sent, so the server sees
        // nothing.
        assertTrue(MainLooper.runUntil(() -> Pref.getUpdateRequest(context) != null, 5000));
        assertTrue(server.received.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Any later call, once the network is back, also sends the stored update; the stored copy
        // is then cleared and version 2 recorded.
        CylevikTracker.trackAppDynamicEvent(context, false, "user7", "back_online", null);
        awaitRequests(2);
        request("GET /ae/?phase=2&");
        assertTrue(MainLooper.runUntil(() -> Pref.getUpdateRequest(context) == null && Pref.getAppVersion(context) == 2, 3000));
    }

    @Test
    public void unreachableInstallIsKeptAndSentByNextCall() throws Exception {
        // With the server stopped the install send fails, so the request is kept in Pref until a
        // later call.
        server.stop();
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "pxlabc123"));
        assertTrue(MainLooper.runUntil(() -> Pref.getInstallRequest(context) != null, 5000));

        // A new server on the same port; the next event call replays the stored install, whose
        // token is still the referrer without its pxl prefix.
        server = new TrackerServer();
        CylevikTracker.trackAppDynamicEvent(context, false, "user7", "back_online", null);
        awaitRequests(2);
        assertEquals("abc123", param(request("GET /cn/?phase=0&"), "token"));
        assertTrue(MainLooper.runUntil(() -> Pref.getInstallRequest(context) == null && Pref.wasInstallSent(context), 3000));
    }

    @Test
    public void referrerBroadcastSendsInstallWithItsToken() throws Exception {
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "pxlabc123"));

        String install = awaitRequests(1).get(0);
        assertTrue(install, install.startsWith("GET /cn/?phase=0&"));
        assertEquals("abc123", param(install, "token"));
        assertEquals(webViewUserAgent(), param(install, "app_ua"));
    }

    /** Starts with a download of this name, and returns the install request once start is sent too. */
    private String startWithDownload(String name) throws Exception {
        // Puts an empty file with the given name into the public Downloads folder; the names used
        // below follow the pattern package_token.apk.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        assertTrue(new File(downloads, name).createNewFile());
        // A plain Activity rather than TrackingTestActivity, so the only tracking call is the
        // explicit trackAppStart below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        CylevikTracker.trackAppStart(activity, true);
        awaitRequests(2);
        request("GET /ae/?phase=1&");
        return request("GET /cn/?phase=0&");
    }

    @Test
    public void importedTokenFileSendsInstallWithItsToken() throws Exception {
        // The text between the package name plus underscore and ".apk" becomes the token, here
        // "tok42".
        assertEquals("tok42", param(startWithDownload("com.ami.trackingtest2_tok42.apk"), "token"));
    }

    @Test
    public void importedFileWithoutTokenStillSendsInstall() throws Exception {
        // An empty token part still yields an install request, which startWithDownload requires.
        startWithDownload("com.ami.trackingtest2_.apk");
    }
}
