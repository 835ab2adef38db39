package com.oblavan.android_util.classes;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs runnable once, delay milliseconds after the latest start(), on one background thread owned
 * by this object while it has work.
 */
public class DelayTask {

    private ScheduledFuture<?> futureTask;
    private ScheduledExecutorService scheduledExecutorService;
    private Runnable runnable;
    private long delay;

    public DelayTask(Runnable runnable, long delay) {
        this.runnable = runnable;
        this.delay = delay;
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        // The thread ends after a second without work, so a dropped task leaves none behind, and
        // the next start() makes a new one.
        executor.setKeepAliveTime(1, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        this.scheduledExecutorService = executor;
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
