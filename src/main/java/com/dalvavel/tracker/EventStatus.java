/*
 * Maps each event status to the int code kept in the database and back again.
 */
package com.dalvavel.tracker;

/**
 * Stored by getValue(). ANY is a query filter only.
 */
public enum EventStatus {
    ANY(0),
    NotSend(1),
    Pending(2),
    SendCorrectly(3);

    private final int value;

    EventStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * null for a value no constant has.
     */
    public static EventStatus fromValue(int value) {
        // Scans the constants in order; a stored code that no constant has gives null, which makes
        // TrackerEvent.isValid false.
        for (EventStatus status : values())
            if (status.value == value)
                return status;

        return null;
    }
}
