/*
 * The constructor hooks one ActivityLifecycleTracker into both the activity and the component
 * callbacks of the Application, builds the WatchDog, and only then sets the state to Started. The
 * package-private hooks stay thin: onAppEntry queues the install event through the shared
 * EventDatabase, while onPause and onResume only forward to the WatchDog.
 */
package com.dalvavel.tracker;

import android.app.Application;

/**
 * Created once by the app with its Application, a name and its server's address. It follows the
 * app's activities, queues the install report on the first app entry, and lets its WatchDog send
 * queued events while an activity is resumed.
 */
public class DalvavelTracker {
    final Application application;
    final String name;
    final String serverUrl;
    final WatchDog watchDog;
    /**
     * volatile so that a thread other than the one that wrote the state reads its latest value.
     */
    volatile TrackerState state = TrackerState.Initializing;

    public DalvavelTracker(Application application, String name, String serverUrl) {
        this.application = application;
        this.name = name;
        this.serverUrl = serverUrl;

        ActivityLifecycleTracker lifecycleTracker = new ActivityLifecycleTracker(this);
        application.registerActivityLifecycleCallbacks(lifecycleTracker);
        application.registerComponentCallbacks(lifecycleTracker);

        watchDog = new WatchDog(this);
        state = TrackerState.Started;
        TrackerLog.info("Tracker " + name + " started");
    }

    public EventDatabase getDatabase() {
        return EventDatabase.getInstance(application);
    }

    void onAppEntry() {
        EventDatabase database = getDatabase();

        // Checked first so that repeated entries never queue a second install event.
        if (!database.isInstallationReported())
            database.saveInstallEvent(application);
    }

    void onPause() {
        watchDog.pause();
    }

    void onResume() {
        watchDog.start();
    }
}
