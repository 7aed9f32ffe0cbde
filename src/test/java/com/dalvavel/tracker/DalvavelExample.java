/*
 * Drives one whole run of the Dalvavel tracker against a local TrackerServer and prints the
 * outcome; nothing is asserted, so it passes even when no event arrives within the 8 s.
 */
package com.dalvavel.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import trackerserver.MainLooper;
import trackerserver.TrackerServer;

/**
 * The Dalvavel example (not a test): an app creates its tracker with its Application, a name and
 * its server's address, then an activity starts. It runs the main looper until the WatchDog has
 * sent the install report and prints what the server received.
 * Run it with: mvn test -Dtest=DalvavelExample
 */
@RunWith(RobolectricTestRunner.class)
public class DalvavelExample {
    @Test
    public void run() throws Exception {
        // Made with port 0, and the tracker then gets its address from server.url() rather than
        // from a fixed value.
        TrackerServer server = new TrackerServer(0);
        try {
            Application application = RuntimeEnvironment.getApplication();
            // Android grants the INTERNET permission that the manifest asks for at install.
            shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
            // The tracker must exist before the activity is built, because its listener is
            // registered in the constructor and only sees callbacks that come later.
            DalvavelTracker tracker = new DalvavelTracker(application, "example", server.url());
            Robolectric.buildActivity(Activity.class).setup();
            EventDatabase database = tracker.getDatabase();
            // The flag is kept as text, so the wait compares it with "true"; it is set once a
            // server reply confirms the batch.
            MainLooper.runUntil(() -> "true".equals(database.getFlag(DictionaryKey.InstallationReportSend)), 8000);

            System.out.println("The tracker server received " + server.events.size() + " event(s):");
            for (Object event : server.events)
                System.out.println("  " + event);
            // The queue count covers every row, whatever its type and status; after a confirmed
            // send it is 0 because sent rows are deleted.
            System.out.println("Tracker state: " + tracker.state + ", WatchDog: " + tracker.watchDog.getWatchDogState()
                    + ", install reported: " + database.isInstallationReported()
                    + ", events queued: " + database.getEvents(EventType.ANY, EventStatus.ANY).size());
        } finally {
            server.stop();
        }
    }
}
