/*
 * Arguments are kept as given and read back by position through getArg, and the volatile finished
 * flag lets one thread mark the task done while another sees it.
 */
package com.dalvavel.tracker;

/**
 * A callback that keeps the arguments it was made with until its result arrives.
 */
abstract class TaskBase {
    private final Object[] store;
    private volatile boolean finished;

    TaskBase(Object... store) {
        this.store = store;
    }

    Object getArg(int index) {
        return store[index];
    }

    boolean isFinished() {
        return finished;
    }

    void finish() {
        finished = true;
    }

    public abstract void onResult(SendResult result);
}
