package com.oblavan.android_util.classes;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs runnable once, delay milliseconds after the latest start(), on one background thread owned
 * by this object.
 */
public class DelayTask {

    private ScheduledFuture<?> futureTask;
    private ScheduledExecutorService scheduledExecutorService;
    private Runnable runnable;
    private long delay;

    public DelayTask(Runnable runnable, long delay) {
        this.runnable = runnable;
        this.delay = delay;
        this.scheduledExecutorService = Executors.newScheduledThreadPool(1);
    }

    public void start() {
        // cancel(false) drops a pending run, but a run already in progress finishes.
        if (this.futureTask != null)
            this.futureTask.cancel(false);
        this.futureTask = this.scheduledExecutorService
                .schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }

    public void cancel() {
        if (this.futureTask != null)
            this.futureTask.cancel(false);
    }

}
