/*
 * Holds at most one java.util.Timer in a field that the synchronized start and stop set and clear,
 * so a running timer is never replaced; a stopped timer is cancelled and dropped, and the next
 * start makes a new one.
 */
package com.belvovik.mobileads;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Calls its callback every period on a background thread, first one period after start.
 */
public final class RefreshTimer {
    public interface Callback {
        void onRefresh();
    }

    private final Callback callback;
    private final int periodMillis;
    private Timer timer;

    public RefreshTimer(Callback callback, int periodMillis) {
        this.callback = callback;
        this.periodMillis = periodMillis;
    }

    /**
     * Does nothing while already running.
     */
    public synchronized void start() {
        if (timer != null) {
            return;
        }
        // true makes the timer thread a daemon, so it does not keep the process alive.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                callback.onRefresh();
            }
        }, periodMillis, periodMillis);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void cancel() {
        stop();
    }
}
