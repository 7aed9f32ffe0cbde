/*
 * States of the tracker; WatchDog sends events only in Started.
 */
package com.dalvavel.tracker;

public enum TrackerState {
    Initializing,
    Started,
    Stopped,
    Destroyed,
    Unknown
}
