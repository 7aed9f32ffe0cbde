/*
 * Lifecycle steps ActivityLifecycleTracker feeds its handler, plus UI hiding.
 */
package com.dalvavel.tracker;

enum LifecycleEvent {
    Created, Started, Resumed, Paused,
    Stopped, Saved, Destroyed, UI_HIDDEN
}
