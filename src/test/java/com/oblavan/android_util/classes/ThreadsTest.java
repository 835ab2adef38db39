/*
 * Checks the shared thread helpers, timing tasks and result forwarding under Robolectric, where
 * the main looper runs posted work only when a test idles it. Timing tests use real sleeps and
 * latches against DelayTask, RepeatTask and MulticallThread. Main-thread tests pair a worker
 * thread with runBeside so that work the worker posts can actually run. Result tests drive one
 * ActivityCustom, built afresh for each test, through Robolectric's shadow, and check that every
 * registered listener gets each result in order and stops getting them after a clear.
 */
package com.oblavan.android_util.classes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Threads and timing, and result forwarding. */
@RunWith(RobolectricTestRunner.class)
public class ThreadsTest {
    /**
     * Built per test instance, so listeners added in one test never reach another.
     */
    private final ActivityCustom activity = Robolectric.buildActivity(ActivityCustom.class).setup().get();

    /** Keeps the main looper turning while the worker runs, as Android's would. */
    private static void runBeside(Runnable work) throws InterruptedException {
        // The caller is the main thread, and this loop idles the main looper every 5 ms while the
        // worker lives; without it a worker waiting on main-thread work would block for good.
        Thread worker = new Thread(work);
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void syncHandlerRunsOnTheMainThreadAndWaits() throws Exception {
        Thread main = Looper.getMainLooper().getThread();
        // Called on the main thread itself, the supplier runs inline and its value comes straight
        // back.
        assertEquals("inline", SyncHandler.mainThreadHandler(() -> "inline"));
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        AtomicReference<Thread> returned = new AtomicReference<>();
        runBeside(() -> {
            // The first call passes a lambda with no result, the second a supplier whose value
            // must travel back to the worker; both must run on the main thread.
            SyncHandler.mainThreadHandler(() -> ranOn.set(Thread.currentThread()));
            returned.set(SyncHandler.mainThreadHandler(Thread::currentThread));
        });
        assertSame(main, ranOn.get());
        assertSame(main, returned.get());
    }

    @Test
    public void delayRepeatAndMulticall() throws Exception {
        AtomicInteger delayed = new AtomicInteger();
        DelayTask delay = new DelayTask(delayed::incrementAndGet, 100);
        delay.start();
        Thread.sleep(30);
        // A second start 30 ms into the 100 ms delay still gives one run in total, not two.
        delay.start();
        Thread.sleep(400);
        assertEquals(1, delayed.get());
        // A start followed at once by cancel runs nothing, so the count stays at 1.
        delay.start();
        delay.cancel();
        Thread.sleep(200);
        assertEquals(1, delayed.get());

        AtomicInteger ticks = new AtomicInteger();
        CountDownLatch limit = new CountDownLatch(1);
        // With these arguments the test expects exactly three ticks, then one call of the limit
        // listener.
        RepeatTask repeat = new RepeatTask(ticks::incrementAndGet, 0, 10, 3);
        repeat.setOnLimitReachedListener(limit::countDown);
        repeat.start();
        assertTrue(limit.await(2, TimeUnit.SECONDS));
        // The extra wait checks that no tick comes after the limit.
        Thread.sleep(60);
        assertEquals(3, ticks.get());

        AtomicInteger calls = new AtomicInteger();
        MulticallThread every3 = new MulticallThread(calls::incrementAndGet, 3);
        // Seven calls give two runs, one for each full group of three.
        for (int i = 0; i < 7; i++) every3.call();
        assertEquals(2, calls.get());
    }

    @Test
    public void aDelayTaskThatRanLeavesNoThreadBehind() throws Exception {
        AtomicReference<Thread> worker = new AtomicReference<>();
        CountDownLatch ran = new CountDownLatch(1);
        new DelayTask(() -> {
            worker.set(Thread.currentThread());
            ran.countDown();
        }, 0).start();
        assertTrue(ran.await(2, TimeUnit.SECONDS));
        // The worker must end after its single run; join waits up to 3 s before the check.
        worker.get().join(3000);
        assertFalse(worker.get().isAlive());
    }

    @Test
    public void repeatTaskWithNoDelayAlwaysReachesItsLimit() throws Exception {
        CountDownLatch limits = new CountDownLatch(200);
        // The latch reaches zero only if all 200 tasks, each built with 1 as the last argument,
        // report their limit within 5 s.
        for (int i = 0; i < 200; i++) {
            RepeatTask once = new RepeatTask(() -> { }, 0, 10, 1);
            once.setOnLimitReachedListener(limits::countDown);
            once.start();
        }
        assertTrue(limits.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void uiWorkAndToastsSkipAFinishingActivity() throws Exception {
        AtomicInteger ran = new AtomicInteger();
        activity.runOnUiThreadCompat(ran::incrementAndGet);
        // A toast shown from a worker still appears, because runBeside keeps the main looper
        // turning.
        runBeside(() -> ToastCustom.showText(RuntimeEnvironment.getApplication(), "from a worker", ToastCustom.LENGTH_SHORT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("from a worker", ShadowToast.getTextOfLatestToast());
        // A null context shows nothing and must not throw.
        ToastCustom.showText(null, "nobody", ToastCustom.LENGTH_SHORT);

        activity.finish();
        // Once the activity is finishing, both the UI work and the toast are dropped: ran stays 1
        // and the worker's toast is the only one ever shown.
        activity.runOnUiThreadCompat(ran::incrementAndGet);
        ToastCustom.showText(activity, "too late", ToastCustom.LENGTH_SHORT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ran.get());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void activityAndFragmentHandEveryResultToTheirListeners() {
        List<String> seen = new ArrayList<>();
        // Listeners are called in the order they were added, so the result for request 9 gives a9
        // then b9.
        activity.addOnActivityResultListener((request, result, data) -> seen.add("a" + request));
        activity.addOnActivityResultListener((request, result, data) -> seen.add("b" + request));
        Intent ask = new Intent("ask");
        activity.startActivityForResult(ask, 9);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(List.of("a9", "b9"), seen);
        activity.clearOnActivityResultListeners();
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(2, seen.size());

        FragmentCustom fragment = new FragmentCustom();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        assertSame(activity, fragment.getActivityCustom());
        fragment.addOnActivityResultListener((request, result, data) -> seen.add("f" + request + ":" + result));
        Intent fromFragment = new Intent("fragment");
        fragment.startActivityForResult(fromFragment, 4);
        // The result arrives at the activity, yet it reaches the fragment's listener with request
        // code 4 and RESULT_CANCELED, which is 0, hence f4:0.
        shadowOf(activity).receiveResult(fromFragment, Activity.RESULT_CANCELED, null);
        assertEquals("f4:0", seen.get(2));
        fragment.clearOnActivityResultListeners();
        fragment.onActivityResult(4, 0, null);
        assertEquals(3, seen.size());
    }

    @Test
    public void listenersMayAddOrClearListenersWhileAResultIsHandedOn() {
        List<String> seen = new ArrayList<>();
        // Each run of this listener adds another listener during the very dispatch that is calling
        // it.
        activity.addOnActivityResultListener((request, result, data) ->
                activity.addOnActivityResultListener((again, code, intent) -> seen.add("added")));
        Intent ask = new Intent("ask");
        activity.startActivityForResult(ask, 9);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        // Exactly one 'added': a listener added mid-dispatch first runs on the next result, and
        // the one added during the second dispatch waits in the same way.
        assertEquals(List.of("added"), seen);

        FragmentCustom fragment = new FragmentCustom();
        fragment.addOnActivityResultListener((request, result, data) -> {
            seen.add("once");
            // Clearing from inside a listener stops later calls, so the second onActivityResult
            // records nothing.
            fragment.clearOnActivityResultListeners();
        });
        fragment.onActivityResult(4, 0, null);
        fragment.onActivityResult(4, 0, null);
        assertEquals(List.of("added", "once"), seen);
    }
}
