package com.oblavan.android_util.classes;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs a runnable at a fixed rate on a single-thread scheduler, and can stop after limit runs.
 */
public class RepeatTask {

    private ScheduledExecutorService scheduledExecutorService;
    private ScheduledFuture<?> futureTask;

    private Runnable runnable;
    private long delay;
    private long period;
    private int limit;
    private int count;

    private OnLimitReachedListener onLimitReachedListener;

    public RepeatTask(Runnable runnable, long delayMillis, long periodMillis) {
        this.runnable = runnable;
        this.delay = delayMillis;
        this.period = periodMillis;
        count = 0;
        // A limit of 0 or less means the task repeats until it is cancelled.
        limit = 0;
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        // The thread ends after a second without work, so a cancelled or finished task leaves none
        // behind, and the next start() makes a new one.
        executor.setKeepAliveTime(1, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        scheduledExecutorService = executor;
    }

    public RepeatTask(Runnable runnable, long delayMillis, long periodMillis, int limit) {
        this.runnable = runnable;
        this.delay = delayMillis;
        this.period = periodMillis;
        this.limit = limit;
        count = 0;
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        // The thread ends after a second without work, so a cancelled or finished task leaves none
        // behind, and the next start() makes a new one.
        executor.setKeepAliveTime(1, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        scheduledExecutorService = executor;
    }

    public synchronized void start() {
        count = 0;

        // Restarting cancels the previous schedule without interrupting a run in progress, and the
        // run count starts again from zero.
        if(futureTask != null) {
            futureTask.cancel(false);
        }

        futureTask = scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if(limit > 0) {
                    if(count < limit) {
                        runnable.run();
                        count++;
                    }
                    // Checked after the run so the listener fires on the limit-th run itself. With
                    // limit 3, it stops after the third run rather than on a fourth tick.
                    if(count >= limit) {
                        // Waits for start() to store the future, which a first run with no delay can beat.
                        synchronized (RepeatTask.this) {
                            futureTask.cancel(false);
                        }
                        if(onLimitReachedListener != null) {
                            onLimitReachedListener.onLimitReached();
                        }
                    }
                } else {
                    runnable.run();
                }
            }
        }, delay, period, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops future runs but keeps the executor, so start can be called again.
     */
    public void cancel() {
        if(futureTask != null) {
            futureTask.cancel(false);
        }
    }

    public void setOnLimitReachedListener(OnLimitReachedListener onLimitReachedListener) {
        this.onLimitReachedListener = onLimitReachedListener;
    }

    public interface OnLimitReachedListener {
        void onLimitReached();
    }
}
