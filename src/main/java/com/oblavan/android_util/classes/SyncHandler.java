/*
 * Runs code on the Android main thread and makes the calling thread wait until it has finished,
 * with one overload for plain tasks and one that hands back a value. From the main thread the code
 * runs at once. From another thread a wrapper is posted to a new main-looper Handler, which is
 * also the lock: the caller holds it while posting, then waits on it until the wrapper sets its
 * finished flag and calls notifyAll under the same lock.
 */
package com.oblavan.android_util.classes;

import android.os.Handler;
import android.os.Looper;

public class SyncHandler {

    public static boolean isMainThread() {
        // Compares the calling thread with the thread that owns the main looper.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public static void mainThreadHandler(final java.lang.Runnable runnable) {
        if (isMainThread()) {
            // Runs inline, since posting and then waiting on the main thread would block the
            // looper that has to run the post.
            runnable.run();
        } else {
            // A new Handler per call gives each call its own lock, so waits from different callers
            // do not wake each other.
            Handler handler = new Handler(Looper.getMainLooper());
            NotifyRunnableVoid notifyRunnable = new NotifyRunnableVoid(handler, runnable);
            boolean interrupted = false;
            // The lock is taken before posting, so the main thread cannot finish and notify before
            // this thread is waiting. wait releases the lock, which lets the wrapper's
            // synchronized block run.
            synchronized (handler) {
                handler.post(notifyRunnable);
                // The loop guards against spurious wakeups. An interrupt does not end the wait; it
                // is set again on the thread once the code has run.
                while (!notifyRunnable.isFinished()) {
                    try {
                        handler.wait();
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Same wait as the void overload; the result is stored by the wrapper on the main thread and
     * read here once finished is set.
     */
    public static <T> T mainThreadHandler(final Runnable<T> runnable) {
        if (isMainThread()) {
            return runnable.run();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            NotifyRunnable notifyRunnable = new NotifyRunnable(handler, runnable);
            boolean interrupted = false;
            synchronized (handler) {
                handler.post(notifyRunnable);
                while (!notifyRunnable.isFinished()) {
                    try {
                        handler.wait();
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
            }
            if (interrupted) Thread.currentThread().interrupt();

            // The stored result is an Object, so it is cast back to T without a check.
            return (T) notifyRunnable.getReturnValue();
        }
    }

    /**
     * Shares the simple name Runnable, so the platform type is written as java.lang.Runnable
     * throughout this class.
     */
    public interface Runnable<T> {
        T run();
    }

    private static class NotifyRunnableVoid implements java.lang.Runnable {
        private Handler handler;
        private boolean finished = false;
        private java.lang.Runnable runnable;

        public NotifyRunnableVoid(Handler handler, java.lang.Runnable runnable) {
            this.handler = handler;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            // The task runs, the flag is set and waiters are woken all under the handler lock, so
            // a waiting thread sees finished only after the work is done.
            synchronized (handler) {
                runnable.run();
                finished = true;
                handler.notifyAll();
            }
        }

        public boolean isFinished() {
            return finished;
        }
    }

    private static class NotifyRunnable implements java.lang.Runnable {
        private Handler handler;
        private boolean finished = false;
        private Runnable runnable;
        private Object returnValue;

        public NotifyRunnable(Handler handler, Runnable runnable) {
            this.handler = handler;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            synchronized (handler) {
                // The result is stored before finished is set, both under the lock, so the caller
                // reads it after its wait ends.
                setReturnValue(runnable.run());
                finished = true;
                handler.notifyAll();
            }
        }

        public boolean isFinished() {
            return finished;
        }

        public Object getReturnValue() {
            return returnValue;
        }

        private void setReturnValue(Object returnValue) {
            this.returnValue = returnValue;
        }
    }

}
