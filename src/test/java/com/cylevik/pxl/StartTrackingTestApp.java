/*
 * Launches the test activity once against a local TrackerServer and prints what arrived; it
 * asserts nothing, so it passes whatever is sent.
 */
package com.cylevik.pxl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import trackerserver.MainLooper;
import trackerserver.TrackerServer;

/**
 * The test app's start (not a test): launches TrackingTestActivity as Android would, with the
 * replacement server on port 80, runs the main looper for 8 s and prints what the server received.
 * Run it with: mvn test -Dtest=StartTrackingTestApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartTrackingTestApp {
    @Test
    public void start() throws Exception {
        TrackerServer server = new TrackerServer();
        try {
            Robolectric.buildActivity(TrackingTestActivity.class).setup();
            // A condition of false never holds, so the looper runs the whole 8 s and every request
            // sent in that time is listed.
            MainLooper.runUntil(() -> false, 8000);

            System.out.println("The tracker server received " + server.received.size() + " request(s):");
            for (String request : server.received)
                System.out.println("  " + request);
        } finally {
            server.stop();
        }
    }
}
