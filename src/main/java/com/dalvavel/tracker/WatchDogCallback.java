/*
 * Callback for one send batch: unless already finished, it reads the watchdog and token from its
 * stored arguments, passes the result on, then finishes.
 */
package com.dalvavel.tracker;

class WatchDogCallback extends TaskBase {

    final WatchDog watchDog;

    WatchDogCallback(WatchDog watchDog, Object... store) {
        super(store);
        this.watchDog = watchDog;
    }

    @Override
    public void onResult(SendResult result) {
        if (isFinished())
            return;

        WatchDog watchDog = (WatchDog) getArg(0);
        Integer token = (Integer) getArg(1);

        if (watchDog != null)
            watchDog.handleSendResult(result, token);
        
        finish();
    }
}
