/*
 * Runs a daemon thread that, every five seconds while started, claims all unsent events with a
 * fresh token and hands them to EventSender, then records each batch's outcome when the callback
 * reports back. The state, check time and tracker are read and changed under a one-permit
 * semaphore, while the object monitor is used to sleep between checks and to wake the loop when
 * start or pause change the state. Pausing sleeps up to an hour; interruption, an exception or
 * ShouldDestroy shut it down.
 */
package com.dalvavel.tracker;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class WatchDog extends Thread {

    /**
     * One permit guarding state, lastCheckTime and tracker between the loop and outside callers.
     */
    final Semaphore lock = new Semaphore(1);

    DalvavelTracker tracker;
    WatchDogState state;
    long lastCheckTime;

    static long checkInterval = 5 * 1000; // 5 seconds
    static long pauseInterval = 1 * 1000 * 60 * 60; // 1 hour


    public WatchDog(DalvavelTracker tracker) {
        super("DalvavelTracker-WatchDog-" + tracker.name + "-" + tracker.hashCode());

        this.tracker = tracker;
        this.state = WatchDogState.NotStarted;

        this.lastCheckTime = System.currentTimeMillis();
        // Daemon, so the thread never keeps the process alive on its own.
        setDaemon(true);
    }

    @Override
    public void start() {
        synchronized (this) {
            try {
                lock.acquire();

                // Thread.start may run only once, so only a thread not yet started calls
                // super.start(), also when pause() came first.
                if (getState() == Thread.State.NEW) {
                    setState(WatchDogState.Started);
                    super.start();
                }

                // A paused loop is waiting on the monitor; notify wakes it so it rereads the
                // state.
                if (state == WatchDogState.Paused) {
                    setState(WatchDogState.Started);
                    synchronized (this) {
                        this.notify();
                    }
                }
            } catch (InterruptedException e) {
                TrackerLog.warning("WatchDog", "Interrupted, while starting.");
            } finally {
                lock.release();
            }
        }
    }

    public void pause() {
        synchronized (this) {
            try {
                lock.acquire();
                setState(WatchDogState.Paused);

                synchronized (this) {
                    // Wakes a loop sleeping in its started wait, so the longer paused wait begins
                    // at once.
                    this.notify();
                }
            } catch (InterruptedException e) {
                TrackerLog.warning("WatchDog", "Interrupted, while starting.");
            } finally {
                lock.release();
            }
        }
    }

    public WatchDogState getWatchDogState() {
        // A finished thread reports Destroyed whatever the field holds.
        if (getState() == Thread.State.TERMINATED)
            return WatchDogState.Destroyed;

        return state;
    }

    public WatchDog setState(WatchDogState state) {
        this.state = state;

        TrackerLog.debug("WatchDog", "State set to: " + state);
        return this;
    }

    @Override
    public void run() {
        try {
            while (true) {
                WatchDogState state;
                //here we handle shared data changes like state change, by the use of semaphore
                try {
                    lock.acquire();
                    // The state is copied under the semaphore and acted on after release.
                    state = this.state;
                } catch (InterruptedException e) {
                    state = WatchDogState.Unknown;
                } finally {
                    lock.release();
                }

                switch (state) {
                    case Started:
                        // Example: with a 5000 ms interval, 3200 ms since the last check leaves
                        // 1800 ms to wait; at 6000 ms the delay is -1000 and a send runs.
                        if (getRemainingDelay() < 1) {
                            if (tracker != null && tracker.state == TrackerState.Started) {
                                sendPendingEvents();
                            }
                        }

                        synchronized (this) {
                            // At least 1 ms, since wait(0) would block until a notify.
                            this.wait(Math.max(1, this.getRemainingDelay()));
                        }

                        break;

                    case Paused:
                        synchronized (this) {
                            this.wait(pauseInterval);
                        }
                        break;

                    case ShouldDestroy:
                        // Marks Destroyed, so the next pass returns.
                        shutDown();
                        break;

                    case Destroyed:
                        return;
                }
            }
        } catch (InterruptedException e) {
            TrackerLog.warning("WatchDog", "Interrupted, will clean itself.");
            shutDown();
        } catch (Exception e) {
            TrackerLog.debug("WatchDog", "Exception occurred", e);
            shutDown();
        }

        TrackerLog.info("WatchDog", "Closing");
    }

    public void sendPendingEvents() {
        if (tracker == null || state == WatchDogState.Destroyed)
            return;

        try {
            lock.acquire();

            // Restarts the five-second interval.
            lastCheckTime = System.currentTimeMillis();

            EventDatabase db = tracker.getDatabase();
            int token = Utils.newIdentityHash();
            // Marks every unsent row Pending with this token and returns just that batch, so a
            // later check cannot send it again.
            ArrayList<TrackerEvent> events = db.updateAndGetEvents(EventType.ANY, EventStatus.NotSend, -1, EventStatus.Pending, token);

            // The callback carries this watchdog and the token so the result is tied to this
            // batch.
            if (events.size() > 0)
                EventSender.send(events, new WatchDogCallback(this, this, token));

        } catch (InterruptedException e) {
            return;
        } finally {
            lock.release();
        }
    }

    private long getRemainingDelay() {
        long passedTime = System.currentTimeMillis() - this.lastCheckTime;
        // Never above the interval, even if the clock moved back.
        return Math.min(checkInterval, checkInterval - passedTime);
    }

    private void shutDown() {
        try {
            lock.acquire();
            setState(WatchDogState.Destroyed);
            tracker = null;
        } catch (InterruptedException e) {
            TrackerLog.warning("WatchDog", "Interrupted, while destroying.");
        } finally {
            lock.release();
        }
    }

    final void handleSendResult(SendResult result, Integer token) {
        // The database singleton, as tracker is null once the watchdog has shut down.
        EventDatabase db = EventDatabase.instance;

        if (result.success) {
            // The response must hold success equal to "true"; any other body is handled as a
            // failure.
            boolean correct = "true".equals(result.response.optString("success", ""));

            if (!correct) {
                handleSendResult(new SendResult(false, new IllegalStateException("Server response incorrect"), null), token);
            } else {
                // This batch is marked sent, the install flag checked, then the rows deleted.
                db.updateEventsSafely(EventType.ANY, EventStatus.Pending, token, EventStatus.SendCorrectly, -1);
                db.markInstallationReported();
                db.deleteEvents(EventType.ANY, EventStatus.SendCorrectly, token);

                TrackerLog.debug(result.response.toString());
                TrackerLog.info("Sending completed successfully.");
            }
        } else {
            // Back to NotSend with token -2, which the next claim, filtering on NotSend only,
            // picks up again.
            db.updateEventsSafely(EventType.ANY, EventStatus.Pending, token, EventStatus.NotSend, -2);
            if (result.error.getMessage() != null)
                TrackerLog.warning("Sending events failed: " + result.error.getMessage());
        }
    }
}
