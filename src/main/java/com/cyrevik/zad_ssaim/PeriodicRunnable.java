package com.cyrevik.zad_ssaim;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task each time it is posted and posts itself again every half second, on the thread
 * that created it.
 */
final class PeriodicRunnable implements Runnable {
    private static final long PERIOD_MILLIS = 500L;
    private final Runnable task;
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

    PeriodicRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
        handler.postDelayed(this, PERIOD_MILLIS);
    }
}
