/*
 * Checks PerfTaskExecutor's scheduling under Robolectric. It covers pool runs and their thread
 * priority, delayed runs released by advancing the main looper, callbacks on the main thread,
 * removal of delayed and idle runs, the order kept by a serial executor, and priority order in
 * FifoPriorityThreadPoolExecutor. Each probe Runnable records its name, "@main" when it runs on
 * the main thread, and its thread priority, then counts down a latch.
 */
package com.yy.mobile.perf.executor;

import android.os.Looper;
import android.os.Process;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

// Pool threads outlive a test and Robolectric forgets their priority after it, so the tests that read
// it on fresh threads run first, by name.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class PerfTaskExecutorTest {
    private final PerfTaskExecutor executor = (PerfTaskExecutor) PerfTaskExecutor.getInstance();
    /**
     * Synchronized, because pool threads append to it while the test thread reads it.
     */
    private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

    private Runnable record(final String name, final CountDownLatch done) {
        return new Runnable() {
            @Override
            public void run() {
                // Entries look like "later/14" or "callback@main/0": the name, the main-thread
                // marker, then the running thread's priority.
                ran.add(name + (executor.isMainThread() ? "@main" : "") + "/" + Process.getThreadPriority(Process.myTid()));
                done.countDown();
            }
        };
    }

    private static void idleMain(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Polls for about five seconds, idling the main looper each round because delayed posts are
     * released through it, and fails if the latch hasn't reached zero.
     */
    private static void awaitRuns(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 100 && latch.getCount() > 0; i++) {
            Thread.sleep(50);
            idleMain(0);
        }
        assertEquals(0, latch.getCount());
    }

    @Test
    public void postDelayedPostAndCallbackOnMain() throws Exception {
        CountDownLatch now = new CountDownLatch(1);
        executor.post(record("now", now));
        awaitRuns(now);

        CountDownLatch later = new CountDownLatch(2);
        // The 1000 ms delay is released by the main looper. After 999 ms only "now" has run, and
        // one more millisecond lets "later" run on the pool and then its callback on the main
        // thread.
        executor.postDelayedWithPriorityAndCancel(record("later", later), record("callback", later), 1000,
                PerfTaskExecutor.PRIORITY_LOWEST + 1);
        idleMain(999);
        Thread.sleep(100);
        assertEquals(1, ran.size());
        idleMain(1);
        awaitRuns(later);
        // A priority past the lowest runs at the lowest; the default one keeps the pool's.
        assertEquals(Arrays.asList("now/10", "later/14", "callback@main/0"), ran);
    }

    @Test
    public void removedCallbacksDoNotRun() throws Exception {
        CountDownLatch never = new CountDownLatch(2);
        Runnable delayed = record("delayed", never);
        executor.postDelayed(delayed, 1000);
        // removeCallbacks2 and removeIdle cancel their runs before the looper is idled, so neither
        // "delayed" nor "idle" is ever recorded.
        executor.removeCallbacks2(delayed);
        Runnable idle = record("idle", never);
        executor.postIdle(idle);
        executor.removeIdle(idle);

        CountDownLatch kept = new CountDownLatch(1);
        executor.postIdle(record("kept", kept));
        // Robolectric runs idle handlers once the main looper has handled a message.
        executor.postMainDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 0);
        idleMain(0);
        assertEquals(0, kept.getCount());
        // Advancing 20 s, well past the 1000 ms delay, would release the removed run if it were
        // still pending, so the list must still hold only "kept".
        idleMain(20000);
        Thread.sleep(200);
        assertEquals(Arrays.asList("kept@main/0"), ran);
    }

    @Test
    public void serialExecutorKeepsOrder() throws Exception {
        Executor serial = executor.getExecutor();
        CountDownLatch done = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) {
            // Zero-delay posts to one serial executor must run one at a time, in post order, each
            // on a pool thread at priority 10.
            serial.postDelayed(record(String.valueOf(i), done), 0);
        }
        awaitRuns(done);
        assertEquals(Arrays.asList("0/10", "1/10", "2/10", "3/10", "4/10"), ran);
    }

    @Test
    public void serialExecutorRunsOnAfterAThrowOrARemovedHead() throws Exception {
        CountDownLatch done = new CountDownLatch(2);
        Executor throwing = executor.getExecutor();
        throwing.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A task that throws must not stall the serial queue, so "after-throw" is still
                // expected to run.
                throw new IllegalStateException("task failed");
            }
        }, 0);
        throwing.postDelayed(record("after-throw", done), 0);

        Executor removing = executor.getExecutor();
        Runnable removed = record("removed", new CountDownLatch(1));
        removing.postDelayed(removed, 1000); // the head: handed on at once, waiting on the main looper
        // Removing the head while it waits must still let "after-remove" run instead of leaving
        // the queue blocked behind it.
        removing.removeCallbacks2(removed);
        removing.postDelayed(record("after-remove", done), 0);
        awaitRuns(done);
        idleMain(1000);
        Thread.sleep(100);
        // Exactly "after-throw" and "after-remove" ran. Idling past 1000 ms shows the removed head
        // stays cancelled.
        assertEquals(ran.toString(), 2, ran.size());
    }

    /**
     * Builds a RecyclableTask with its priority field set, so the pool can order it.
     */
    private PerfTaskExecutor.RecyclableTask task(int priority, final Runnable body) {
        PerfTaskExecutor.RecyclableTask task = new PerfTaskExecutor.RecyclableTask() {
            @Override
            public void run() {
                body.run();
            }
        };
        task.priority = priority;
        return task;
    }

    @Test
    public void poolRunsHigherPriorityFirstAndEqualOnesInOrder() throws Exception {
        // With one thread, the first task holds that thread on the latch while the rest queue up
        // and get ordered.
        FifoPriorityThreadPoolExecutor pool = new FifoPriorityThreadPoolExecutor(1);
        final CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(4);
        pool.execute(task(PerfTaskExecutor.PRIORITY_HIGHEST, new Runnable() {
            @Override
            public void run() {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }));
        pool.execute(task(PerfTaskExecutor.PRIORITY_LOWEST, record("lowest", done)));
        // Mixing submit with execute checks that both paths keep the priority order. The two
        // default-priority tasks must also keep their submission order.
        pool.submit(task(PerfTaskExecutor.DEFAULT_PRIORITY, record("first", done)));
        pool.submit(task(PerfTaskExecutor.DEFAULT_PRIORITY, record("second", done)));
        pool.execute(task(PerfTaskExecutor.PRIORITY_HIGHEST, record("highest", done)));
        release.countDown();
        awaitRuns(done);
        pool.shutdown();
        // HIGHEST runs before DEFAULT, which runs before LOWEST, and the two DEFAULT tasks run
        // first in, first out.
        assertEquals(Arrays.asList("highest/10", "first/10", "second/10", "lowest/10"), ran);
    }
}
