/*
 * Run-loop states of WatchDog; the loop exits once Destroyed.
 */
package com.dalvavel.tracker;

enum WatchDogState {
    NotStarted,
    Started,
    Paused,
    ShouldDestroy,
    Destroyed,
    Unknown
}
