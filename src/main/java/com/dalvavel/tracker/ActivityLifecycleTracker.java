/*
 * Turns activity lifecycle callbacks and the UI-hidden memory trim into DalvavelTracker calls, all
 * through one synchronized handler that also records the latest event. An activity start is
 * reported as an app entry only when no pause or stop happened in the last two seconds, so moving
 * between the app's own activities is not a new entry. A UI-hidden trim pushes the timestamp back
 * by that window, so the next start counts as an entry. Pause and resume are passed straight
 * through.
 */
package com.dalvavel.tracker;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    DalvavelTracker tracker;
    LifecycleEvent currentState;
    /**
     * Time in ms of the last pause or stop; it starts at 0, so the very first start is an entry.
     */
    long lastEventTime = 0;
    int entryThresholdMs = 2000;

    public ActivityLifecycleTracker(DalvavelTracker tracker) {
        this.tracker = tracker;
    }

    private synchronized void handleLifecycleEvent(LifecycleEvent event) {
        switch (event) {
            case Started:
                // Example: a pause at t=10000 and a start at t=11500 test 10000 < 9500, which
                // fails, so there is no entry; a start at t=12500 passes.
                if (lastEventTime < System.currentTimeMillis() - entryThresholdMs && tracker != null) {
                    lastEventTime = System.currentTimeMillis();
                    TrackerLog.info("Application Entry Detected");
                    tracker.onAppEntry();
                }

                break;

            case Stopped:
                lastEventTime = System.currentTimeMillis();
                break;

            case Paused:
                lastEventTime = System.currentTimeMillis();

                if (tracker != null) {
                    tracker.onPause();
                }

                break;

            case Resumed:
                if (tracker != null) {
                    tracker.onResume();
                }

                break;

            case UI_HIDDEN:
                // Backdates rather than clears, so the start test above passes at any later start.
                lastEventTime = System.currentTimeMillis() - entryThresholdMs;
                break;
        }

        this.currentState = event;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
        if (TRIM_MEMORY_UI_HIDDEN == level) {
            handleLifecycleEvent(LifecycleEvent.UI_HIDDEN);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        handleLifecycleEvent(LifecycleEvent.Created);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        handleLifecycleEvent(LifecycleEvent.Started);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        handleLifecycleEvent(LifecycleEvent.Resumed);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        handleLifecycleEvent(LifecycleEvent.Paused);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        handleLifecycleEvent(LifecycleEvent.Stopped);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        handleLifecycleEvent(LifecycleEvent.Saved);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        handleLifecycleEvent(LifecycleEvent.Destroyed);
    }
}
