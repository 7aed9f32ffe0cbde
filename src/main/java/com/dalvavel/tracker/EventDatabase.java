/*
 * Persists tracker events and string flags in SQLite through one shared helper, upserting rows by
 * trying an update before an insert. Event queries, deletes and status changes filter by type,
 * status and batch token through one pair of clause and argument builders, where ANY, null or a
 * token of -1 drop that filter. A send cycle claims unsent events by stamping them Pending with a
 * token, then moves that batch to sent or back to unsent; a sent install event also leaves a
 * lasting flag.
 */
package com.dalvavel.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDatabase extends SQLiteOpenHelper {

    /**
     * Shared helper returned by getInstance; WatchDog reads it directly to record send results.
     */
    static EventDatabase instance;

    public EventDatabase(Context context, String name) {
        super(context, name, null, 1);
    }

    public static EventDatabase getInstance(Context context) {
        // Created on the first call only; the context given to later calls is ignored.
        if (instance == null)
            instance = new EventDatabase(context, "DalvavelTracker.db");
        
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out; token
        // groups events into one send batch.
        db.execSQL("CREATE TABLE IF NOT EXISTS table_events" +
                " ( " +
                "id INTEGER PRIMARY KEY NOT NULL, " +
                "token INTEGER, " +
                "status INTEGER, " +
                "type INTEGER, " +
                "json TEXT " +
                ")" +
                ";");

        db.execSQL("CREATE TABLE IF NOT EXISTS table_dictionary" +
                " ( " +
                "key TEXT PRIMARY KEY NOT NULL, " +
                "value TEXT " +
                ")" +
                "; ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public EventDatabase saveEvent(TrackerEvent event) {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            // -1 marks an event never stored, so the id is left for SQLite to pick.
            if (event.getId() != -1)
                values.put("id", event.getId());

            values.put("token", event.getToken());
            values.put("status", event.getStatus().getValue());
            values.put("type", event.getType().getValue());
            values.put("json", event.getJson());

            boolean success = false;

            // Upsert: when the update by id changes no row, the row is inserted instead. Success
            // is only logged, and the helper itself is returned for chaining.
            if (db.update("table_events", values, "id = ? ", new String[]{String.valueOf(event.getId())}) != 0) 
                success = true;
            else if (db.insert("table_events", null, values) != -1) 
                success = true;

            TrackerLog.debug("Event save status: " + success + ": " + event);
            return this;
        }
    }

    public EventDatabase saveFlag(DictionaryKey key, String value) {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("key", key.name());
            values.put("value", value);

            boolean success = false;

            if (db.update("table_dictionary", values, "key = ? ", new String[]{key.name()}) != 0) 
                success = true;
            else if (db.insert("table_dictionary", null, values) != -1) 
                success = true;

            TrackerLog.debug("Flag save status: " + success + ": " + key);
            return this;
        }
    }

    public String getFlag(DictionaryKey key) {
        synchronized (this) {
            Cursor cursor = this.getWritableDatabase().query("table_dictionary", null, "key = ?", new String[]{key.name()}, null, null, null);

            if (cursor != null) try {
                // Returns the value of the matching row; a key never saved falls through to null
                // below.
                if (cursor.moveToFirst()) return cursor.getString(cursor.getColumnIndex("value"));
            } finally {
                cursor.close();
            }

            return null;
        }
    }

    public ArrayList<TrackerEvent> getEvents(EventType type, EventStatus status) {
        synchronized (this) {
            return queryEvents(type, status, -1);
        }
    }

    /**
     * Callers hold the instance lock; a token of -1 selects any token.
     */
    private ArrayList<TrackerEvent> queryEvents(EventType type, EventStatus status, int token) {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query("table_events", null,
                buildWhereClause(type, status, token),
                buildWhereArgs(type, status, token),
                null, null, null);

        ArrayList<TrackerEvent> events = new ArrayList<>();

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndex("id");
                    int tokenIndex = cursor.getColumnIndex("token");
                    int statusIndex = cursor.getColumnIndex("status");
                    int typeIndex = cursor.getColumnIndex("type");
                    int jsonIndex = cursor.getColumnIndex("json");

                    do {
                        TrackerEvent event = null;

                        // Rows whose json does not parse are logged and skipped, and events
                        // failing isValid() are skipped too; neither stops the loop.
                        try {
                            event = new TrackerEvent(
                                    cursor.getInt(idIndex),
                                    new JSONObject(cursor.getString(jsonIndex)),
                                    EventType.fromValue(cursor.getInt(typeIndex)),
                                    EventStatus.fromValue(cursor.getInt(statusIndex)),
                                    cursor.getInt(tokenIndex));
                        } catch (JSONException e) {
                            TrackerLog.debug("Incorrect json in database", e);
                        }

                        if (event != null && event.isValid())
                            events.add(event);

                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return events;
    }

    /**
     * Filters exactly like queryEvents and returns the number of rows removed.
     */
    public long deleteEvents(EventType type, EventStatus status, int token) {
        SQLiteDatabase db = this.getWritableDatabase();

        return db.delete("table_events",
                buildWhereClause(type, status, token),
                buildWhereArgs(type, status, token));
    }

    /**
     * Claims a batch: rows matching the old status and token get the new values, then are read
     * back by those new values. Example: NotSend, -1 to Pending, T marks every unsent row Pending
     * with T and returns exactly those, since both steps run under one lock.
     */
    public ArrayList<TrackerEvent> updateAndGetEvents(EventType type, EventStatus oldStatus, int oldToken, EventStatus newStatus, int newToken) {
        synchronized (this) {

            updateEvents(type, oldStatus, oldToken, newStatus, newToken);

            // With no new status or token given, the updated rows kept the old one, so the
            // read-back filters by that instead.
            if (newStatus == null || newStatus == EventStatus.ANY)
                newStatus = oldStatus;

            if (newToken == -1)
                newToken = oldToken;

            return queryEvents(type, newStatus, newToken);
        }
    }

    private int updateEvents(EventType type, EventStatus oldStatus, int oldToken, EventStatus newStatus, int newToken) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // Only the given new values are written; ANY, null and -1 leave that column as it is.
        if (newStatus != null && newStatus != EventStatus.ANY)
            values.put("status", newStatus.getValue());

        if (newToken != -1)
            values.put("token", newToken);

        return db.update("table_events", values, buildWhereClause(type, oldStatus, oldToken), buildWhereArgs(type, oldStatus, oldToken));
    }

    public int updateEventsSafely(EventType type, EventStatus oldStatus, int oldToken, EventStatus newStatus, int newToken) {
        synchronized (this) {
            return updateEvents(type, oldStatus, oldToken, newStatus, newToken);
        }
    }

    /**
     * Must run before sent install events are deleted, since it looks for them to set the flag.
     */
    public void markInstallationReported() {
        if (getEvents(EventType.DalvavelInstall, EventStatus.SendCorrectly).size() > 0)
            saveFlag(DictionaryKey.InstallationReportSend, "true");
    }

    /**
     * Counts as reported once the flag is set or any install event, sent or not, is still stored.
     */
    public boolean isInstallationReported() {
        return "true".equals(getFlag(DictionaryKey.InstallationReportSend)) ||
                getEvents(EventType.DalvavelInstall, EventStatus.ANY).size() > 0;
    }

    public void saveInstallEvent(Context context) {
        // Timestamp in seconds; it stays the current time unless an older unsent install event
        // supplies one.
        long oldestTimestamp = System.currentTimeMillis() / 1000;

        List<TrackerEvent> existingEvents = getEvents(EventType.DalvavelInstall, EventStatus.NotSend);

        if (existingEvents != null && existingEvents.size() > 0) {
            // Unsent install events are replaced by one new event carrying the first one's
            // timestamp.
            deleteEvents(EventType.DalvavelInstall, EventStatus.NotSend, -1);

            try {
                JSONObject object = new JSONObject(existingEvents.get(0).getJson());
                oldestTimestamp = object.getInt("timestamp");
            } catch (Exception e) {
                // keep the current time
            }
        }

        saveEvent(new TrackerEvent(context, EventType.DalvavelInstall, null, false, oldestTimestamp));
    }

    /**
     * Builds the WHERE text for the filters that are set, in type, status, token order, which
     * buildWhereArgs must follow for its values. Example: a type, ANY status and token 5 give "
     * type = ? AND token = ?". With no filter set the clause is empty.
     */
    public String buildWhereClause(EventType type, EventStatus status, int token) {
        String clause = "";
        int counter = 0;

        if (type != null && type != EventType.ANY) {
            clause += (Utils.getLogicalConnector(0) + "type = ?");
            counter++;
        }

        if (status != null && status != EventStatus.ANY) {
            clause += (Utils.getLogicalConnector(counter++) + "status = ?");
        }

        if (token != -1) {
            clause += (Utils.getLogicalConnector(counter++) + "token = ?");
        }

        return clause;
    }

    public String[] buildWhereArgs(EventType type, EventStatus status, int token) {
        ArrayList<String> list = new ArrayList<>();

        if (type != null && type != EventType.ANY)
            list.add(String.valueOf(type.getValue()));

        if (status != null && status != EventStatus.ANY)
            list.add(String.valueOf(status.getValue()));

        if (token != -1)
            list.add(String.valueOf(token));

        return list.toArray(new String[list.size()]);
    }
}
