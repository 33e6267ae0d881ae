/*
 * Checks that RxAsyncTask runs doInBackground off the main thread and delivers its outcome on the
 * main thread, as onPostExecute's result or onError's throwable. The Task subclass records which
 * thread ran each step. run() executes one task, waits for the background step to start, then
 * idles the main looper until an outcome has arrived.
 */
package com.rendalia.base.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RxAsyncTaskTest {

    private static class Task extends RxAsyncTask<Integer, Void, Integer> {
        /**
         * Counted down as soon as doInBackground starts, before it can throw, so the wait also
         * ends in the failing case.
         */
        final CountDownLatch finished = new CountDownLatch(1);
        Thread workThread;
        Thread resultThread;
        Object outcome;

        @Override
        protected Integer doInBackground(Integer... params) {
            workThread = Thread.currentThread();
            finished.countDown();
            // A negative input throws, so run(-1) takes the error path and outcome becomes the
            // message "negative".
            if (params[0] < 0) {
                throw new IllegalArgumentException("negative");
            }
            return params[0] * 2;
        }

        @Override
        protected void onPostExecute(Integer result) {
            resultThread = Thread.currentThread();
            outcome = result;
        }

        @Override
        protected void onError(Throwable throwable) {
            resultThread = Thread.currentThread();
            outcome = throwable.getMessage();
        }
    }

    private Task run(int param) throws InterruptedException {
        Task task = new Task();
        task.execute(param);
        task.finished.await(5, TimeUnit.SECONDS);
        // Polls up to 100 rounds of 10 ms, idling the main looper each round, because the outcome
        // only lands after the looper runs what was posted to it.
        for (int i = 0; i < 100 && task.outcome == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotSame(Looper.getMainLooper().getThread(), task.workThread);
        assertSame(Looper.getMainLooper().getThread(), task.resultThread);
        return task;
    }

    @Test
    public void worksOffTheMainThreadAndDeliversTheResultOrErrorOnIt() throws InterruptedException {
        // 21 doubled gives 42.
        assertEquals(42, run(21).outcome);
        assertEquals("negative", run(-1).outcome);
    }
}
