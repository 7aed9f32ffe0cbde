/*
 * Builds the request body by parsing each event's stored JSON text back into an object and
 * collecting them all in one array, so a batch always goes out as a single POST. The reply body
 * must itself be a JSON object. Every outcome, a missing permission included, ends in exactly one
 * onResult call, made on the sender thread rather than the caller's.
 */
package com.dalvavel.tracker;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a batch of events to the tracker's server.
 */
class EventSender {

    /**
     * POSTs {"events": [json, ...]} to the server address of the callback's tracker on a thread of
     * its own, and hands the reply, or the error, to the callback.
     */
    static void send(final List<TrackerEvent> events, final WatchDogCallback callback) {
        final DalvavelTracker tracker = callback.watchDog.tracker;

        new Thread(new Runnable() {
            @Override
            public void run() {
                SendResult result;

                try {
                    // Inside the try, so a missing permission becomes a failed SendResult instead
                    // of an exception thrown out of the thread.
                    if (!Utils.checkPermission(tracker.application, "INTERNET"))
                        throw new IllegalStateException("INTERNET permission not granted");

                    JSONArray batch = new JSONArray();
                    for (TrackerEvent event : events)
                        batch.put(new JSONObject(event.getJson()));

                    HttpURLConnection connection = (HttpURLConnection) new URL(tracker.serverUrl).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");

                    OutputStream output = connection.getOutputStream();
                    output.write(new JSONObject().put("events", batch).toString().getBytes("UTF-8"));
                    output.close();

                    // getInputStream throws for an HTTP error status and the JSONObject
                    // constructor throws for a reply that is not an object, so both count as
                    // failures.
                    String reply = Utils.readStreamToString(connection.getInputStream(), true);
                    result = new SendResult(true, null, new JSONObject(reply));
                } catch (Exception e) {
                    result = new SendResult(false, e, null);
                }

                callback.onResult(result);
            }
        }, "DalvavelTracker-EventSender").start();
    }
}
