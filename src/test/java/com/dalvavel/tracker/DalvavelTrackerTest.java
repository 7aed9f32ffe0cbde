/*
 * Runs the Dalvavel tracker against a local TrackerServer whose events list holds the JSON events
 * it has received. The tests follow the send cycle, in which NotSend rows are claimed as Pending
 * under a token, then deleted on a reply whose success is "true" or put back as NotSend with token
 * -2. They also check how activity and trim-memory callbacks turn into app entries and WatchDog
 * states, and the SQL filters behind the claims.
 */
package com.dalvavel.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;

import java.util.List;

import org.json.JSONObject;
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
public class DalvavelTrackerTest {
    private Application application;
    private TrackerServer server;
    private DalvavelTracker tracker;
    private EventDatabase database;

    @Before
    public void setUp() throws Exception {
        // The database instance is static, so it is cleared to make getDatabase open one for this
        // test's Application instead of reusing an earlier test's.
        EventDatabase.instance = null;
        // A 200 ms check interval lets the WatchDog send within the waits below; the field is
        // static, hence its reset to 5000 in tearDown.
        WatchDog.checkInterval = 200;
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
        server = new TrackerServer(0);
        tracker = new DalvavelTracker(application, "test", server.url());
        database = tracker.getDatabase();
    }

    @After
    public void tearDown() throws Exception {
        // WatchDog is a Thread, so it is interrupted and joined for up to 2 s to keep it from
        // running on into the next test.
        tracker.watchDog.interrupt();
        tracker.watchDog.join(2000);
        server.stop();
        WatchDog.checkInterval = 5000;
    }

    private List<TrackerEvent> events(EventStatus status) {
        return database.getEvents(EventType.ANY, status);
    }

    /** Hides the app's UI, so that the next start is an entry at once. */
    private void leaveApp(ActivityController<Activity> controller) throws InterruptedException {
        controller.pause().stop();
        // TRIM_MEMORY_UI_HIDDEN reaches the listener through the component callbacks; together
        // with pause and stop it marks the app as left, so the next start counts as an entry.
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Thread.sleep(5);
    }

    @Test
    public void activityCallbacksMakeEntriesAndDriveWatchDog() throws Exception {
        // A 60 s interval keeps the WatchDog from sending, so queued rows stay where the
        // assertions can see them.
        WatchDog.checkInterval = 60000;
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, events(EventStatus.NotSend).size());
        assertEquals(WatchDogState.Started, tracker.watchDog.getWatchDogState());

        // Token -1 adds no token condition, so this deletes every row.
        database.deleteEvents(EventType.ANY, EventStatus.ANY, -1);
        controller.pause();
        assertEquals(WatchDogState.Paused, tracker.watchDog.getWatchDogState());
        controller.stop().start();
        assertEquals("a quick return is no entry", 0, events(EventStatus.ANY).size());

        controller.resume();
        assertEquals(WatchDogState.Started, tracker.watchDog.getWatchDogState());
        leaveApp(controller);
        // The rows were deleted without a confirmed send, so the install counts as unreported
        // again and this entry queues a new event.
        controller.start();
        assertEquals(1, events(EventStatus.NotSend).size());
    }

    @Test
    public void pauseBeforeFirstResumeStillStartsSending() throws Exception {
        // onPause reaches the WatchDog before it was ever started, and the following onResume must
        // still start it and send the queued event.
        tracker.onAppEntry();
        tracker.onPause();
        tracker.onResume();
        assertTrue(MainLooper.runUntil(() -> server.events.size() == 1, 5000));
    }

    @Test
    public void installIsReportedOnceInOneBatch() throws Exception {
        // In seconds, the unit of the event's timestamp; the check below allows 5 s of drift.
        long now = System.currentTimeMillis() / 1000;
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();

        assertTrue(MainLooper.runUntil(() -> "true".equals(database.getFlag(DictionaryKey.InstallationReportSend)), 5000));
        assertEquals(1, server.events.size());
        JSONObject install = server.events.get(0);
        assertEquals("DalvavelInstall", install.getString("type"));
        assertEquals("com.ami.trackingtest2", install.getString("package"));
        assertTrue(Math.abs(install.getLong("timestamp") - now) < 5);
        assertEquals(0, events(EventStatus.ANY).size());

        leaveApp(controller);
        // Re-entering after the flag is set queues nothing; 600 ms at a 200 ms interval gives the
        // WatchDog about three checks, none of which sends.
        controller.start().resume();
        MainLooper.runUntil(() -> false, 600);
        assertEquals(0, events(EventStatus.ANY).size());
        assertEquals(1, server.events.size());
    }

    @Test
    public void unsentBatchGoesBackAndIsSentLater() throws Exception {
        String url = server.url();
        // Takes the port number out of the address, the digits after ':' and before '/', so the
        // new server below can listen where the tracker still points.
        int port = Integer.parseInt(url.replaceAll(".*:(\\d+)/.*", "$1"));
        server.stop();
        Robolectric.buildActivity(Activity.class).setup();

        assertTrue(MainLooper.runUntil(() -> {
            List<TrackerEvent> unsent = events(EventStatus.NotSend);
            // A failed send returns the batch to NotSend and stamps token -2 on it, as
            // sendResultMarksBatchSentOnlyOnConfirmedSuccess also shows.
            return unsent.size() == 1 && unsent.get(0).getToken() == -2;
        }, 5000));

        server = new TrackerServer(port);
        assertTrue(MainLooper.runUntil(() -> server.events.size() == 1 && events(EventStatus.ANY).isEmpty(), 5000));
    }

    @Test
    public void whereClauseAndArgsKeepOneOrder() {
        // Each ANY filter and token -1 leave their condition out; the args follow the
        // placeholders' order and hold the int codes, with Pending as 2 and NotSend as 1.
        assertEquals(" status = ? AND token = ?", database.buildWhereClause(EventType.ANY, EventStatus.Pending, 42));
        assertArrayEquals(new String[]{"2", "42"}, database.buildWhereArgs(EventType.ANY, EventStatus.Pending, 42));
        assertEquals(" type = ? AND status = ? AND token = ?", database.buildWhereClause(EventType.DalvavelInstall, EventStatus.NotSend, 7));
        assertArrayEquals(new String[]{"1", "1", "7"}, database.buildWhereArgs(EventType.DalvavelInstall, EventStatus.NotSend, 7));
        assertEquals("", database.buildWhereClause(null, EventStatus.ANY, -1));
        assertEquals(0, database.buildWhereArgs(null, EventStatus.ANY, -1).length);
    }

    @Test
    public void claimingTakesOnlyNotSendRowsAndSkipsBrokenOnes() {
        database.saveEvent(new TrackerEvent(application, EventType.DalvavelInstall, null, false, 1));
        database.saveEvent(new TrackerEvent(application, EventType.DalvavelInstall, null, false, 2));
        // Claims the first two rows as Pending under token 5, so the next claim must leave them
        // alone.
        database.updateEventsSafely(EventType.ANY, EventStatus.NotSend, -1, EventStatus.Pending, 5);
        database.saveEvent(new TrackerEvent(application, EventType.DalvavelInstall, null, false, 3));
        // A raw insert with type 99, a code no EventType has, makes a row that decodes as invalid.
        database.getWritableDatabase().execSQL("INSERT INTO table_events (token, status, type, json) VALUES (?, ?, ?, ?)",
                new Object[]{-1, EventStatus.NotSend.getValue(), 99, "{}"});

        // Only the third saved row comes back: the token-5 rows are no longer NotSend, and the row
        // with type 99 is skipped.
        List<TrackerEvent> claimed = database.updateAndGetEvents(EventType.ANY, EventStatus.NotSend, -1, EventStatus.Pending, 99);
        assertEquals(1, claimed.size());
        assertEquals(99, claimed.get(0).getToken());
        assertEquals(EventStatus.Pending, claimed.get(0).getStatus());
        assertEquals(3, database.getEvents(EventType.ANY, EventStatus.Pending).size());
    }

    private void sendResult(SendResult result) {
        // Claims every row as Pending under token 11, then hands the result over with that same
        // token, as one WatchDog round would.
        database.updateAndGetEvents(EventType.ANY, EventStatus.ANY, -1, EventStatus.Pending, 11);
        tracker.watchDog.handleSendResult(result, 11);
    }

    @Test
    public void sendResultMarksBatchSentOnlyOnConfirmedSuccess() throws Exception {
        database.saveInstallEvent(application);

        // A reply whose success field is the text "false" counts as failed although the HTTP call
        // worked, so the row goes back to NotSend with token -2.
        sendResult(new SendResult(true, null, new JSONObject("{\"success\":\"false\"}")));
        assertEquals(-2, events(EventStatus.NotSend).get(0).getToken());
        sendResult(new SendResult(false, new java.io.IOException("refused"), null));
        assertEquals(-2, events(EventStatus.NotSend).get(0).getToken());
        assertFalse("true".equals(database.getFlag(DictionaryKey.InstallationReportSend)));

        // Only a reply whose success is "true" deletes the batch and marks the install as
        // reported.
        sendResult(new SendResult(true, null, new JSONObject("{\"success\":\"true\"}")));
        assertEquals(0, events(EventStatus.ANY).size());
        assertTrue(database.isInstallationReported());
    }

    @Test
    public void resultAfterShutDownStillSettlesBatch() throws Exception {
        WatchDog.checkInterval = 60000;
        // With a 60 s interval the thread settles into a timed wait; spinning until TIMED_WAITING
        // makes the interrupt land during that wait rather than before run() begins.
        tracker.watchDog.start();
        while (tracker.watchDog.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(5);
        tracker.watchDog.interrupt();
        tracker.watchDog.join(5000);
        assertEquals(WatchDogState.Destroyed, tracker.watchDog.getWatchDogState());

        database.saveInstallEvent(application);
        // A result that arrives after the thread is Destroyed still deletes the confirmed rows, so
        // handleSendResult does not need the thread running.
        sendResult(new SendResult(true, null, new JSONObject("{\"success\":\"true\"}")));
        assertEquals(0, events(EventStatus.ANY).size());
    }

    @Test
    public void installEventKeepsOldestTimestampAndCountsAsReported() throws Exception {
        assertFalse(database.isInstallationReported());
        database.saveEvent(new TrackerEvent(application, EventType.DalvavelInstall, null, false, 1000));
        assertTrue(database.isInstallationReported());

        // A second saveInstallEvent adds no row, so the earliest timestamp, 1000, is kept.
        database.saveInstallEvent(application);
        List<TrackerEvent> installs = events(EventStatus.NotSend);
        assertEquals(1, installs.size());
        assertEquals(1000, new JSONObject(installs.get(0).getJson()).getLong("timestamp"));
    }
}
