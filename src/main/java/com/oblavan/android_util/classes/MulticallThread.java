/*
 * Counts calls to call() and runs the wrapped task on every callNumber-th one, then starts
 * counting again.
 */
package com.oblavan.android_util.classes;

public class MulticallThread {
    private Runnable runnable;
    private int callNumber;
    private int callCount;

    public MulticallThread(Runnable runnable, int callNumber) {
        this.runnable = runnable;
        this.callNumber = callNumber;
        callCount = 0;
    }

    public void call() {
        callCount++;

        // With callNumber 3, calls three, six and nine run the task; zero or less runs it on each
        // call.
        if(callCount >= callNumber) {
            runnable.run();
            callCount = 0;
        }
    }
}
