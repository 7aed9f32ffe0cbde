/*
 * Holds one event, either read back from storage through the full constructor or newly built for
 * this app through the short one. The payload lives in a JSONObject that getJson serializes afresh
 * on every call, and isValid rejects rows whose stored codes mapped to null.
 */
package com.dalvavel.tracker;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored event. A new event has id -1 and token -1 until the database gives it others.
 */
public class TrackerEvent {
    private final int id;
    private final int token;
    private final EventStatus status;
    private final EventType type;
    private final JSONObject json;

    public TrackerEvent(int id, JSONObject json, EventType type, EventStatus status, int token) {
        this.id = id;
        this.json = json;
        this.type = type;
        this.status = status;
        this.token = token;
    }

    /**
     * A new NotSend event of this app, stamped with timestamp in seconds.
     */
    public TrackerEvent(Context context, EventType type, String referrer, boolean referrerExtras, long timestamp) {
        this(-1, new JSONObject(), type, EventStatus.NotSend, -1);

        try {
            // type must not be null here: name() would throw a NullPointerException, which the
            // JSONException catch below does not take.
            json.put("type", type.name());
            json.put("timestamp", timestamp);
            json.put("package", context.getPackageName());
            // JSONObject.wrap turns a null referrer into JSONObject.NULL, so the key is present
            // either way.
            json.put("referrer", JSONObject.wrap(referrer));
            json.put("referrerExtras", referrerExtras);
        } catch (JSONException e) {
            TrackerLog.debug("Event json not built", e);
        }
    }

    public int getId() {
        return id;
    }

    public int getToken() {
        return token;
    }

    public EventStatus getStatus() {
        return status;
    }

    public EventType getType() {
        return type;
    }

    public String getJson() {
        return json.toString();
    }

    /**
     * False for a row whose type or status no constant has.
     */
    public boolean isValid() {
        return type != null && status != null && json != null;
    }
}
