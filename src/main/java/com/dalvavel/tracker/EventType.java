/*
 * Maps each event type to the int code kept in the database and back; DalvavelInstall is the only
 * type besides the ANY filter.
 */
package com.dalvavel.tracker;

/**
 * Stored by getValue(). ANY is a query filter only.
 */
public enum EventType {
    ANY(0),
    DalvavelInstall(1);

    private final int value;

    EventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * null for a value no constant has.
     */
    public static EventType fromValue(int value) {
        // An unknown stored code, such as 99 on a broken row, gives null, so that row fails
        // TrackerEvent.isValid.
        for (EventType type : values())
            if (type.value == value)
                return type;

        return null;
    }
}
