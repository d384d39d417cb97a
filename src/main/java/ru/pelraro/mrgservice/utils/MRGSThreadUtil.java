package ru.pelraro.mrgservice.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSThreadUtil {
    private static final String LOG_PREFIX = "[ThreadPool] ";
    private static final int QUEUE_CAPACITY = 50;
    private static final int POOL_CORE_SIZE = Runtime.getRuntime().availableProcessors();
    private static final int POOL_MAX_SIZE = POOL_CORE_SIZE;
    private static final int POOL_ALIVE_TIME_SEC = 5;

    private static ThreadPoolExecutor mExecutor = null;
    private static Executor mBackgroundExecutor = null;
    private static Handler mainThreadHandler = null;

    public static void invokeInUiThread(Runnable runnable){
        // Always posts, even from the main thread, so the runnable runs later, not inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static synchronized boolean initThreadPool(){

        // A failed init leaves mExecutor null, so the next call retries.
        if(mExecutor != null) return true; //already init

        try {
            // Core equals max, so extra tasks wait in the 50-slot queue and no threads are added.
            mExecutor = new ThreadPoolExecutor(POOL_CORE_SIZE, POOL_MAX_SIZE, POOL_ALIVE_TIME_SEC,
                                               TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(QUEUE_CAPACITY));
            // Set together with the pool that runs MainThreadResult, so it is never null there.
            mainThreadHandler = new Handler(Looper.getMainLooper());
            return true;
        } catch (Throwable error){
            MRGSLog.error(LOG_PREFIX + "Thread pool Init failed", error);
        }

        return false;
    }

    public static synchronized Executor getExecutor() {
        if (mBackgroundExecutor == null) {
            // A single thread with its own unbounded queue runs these tasks one at a time, in
            // submit order.
            mBackgroundExecutor = Executors.newSingleThreadExecutor();
        }

        return mBackgroundExecutor;
    }

    /**
     * Synchronized so no other submit lands between the capacity check and execute(); workers only
     * free slots, so execute() is not rejected.
     */
    public static synchronized void invokeInBackground(Runnable runnable) {

        // Ignore this runnable if thread pool has no capacity
        if(initThreadPool() && mExecutor.getQueue().remainingCapacity() > 0) {

            //ThreadPoolExecutor.execute() automatically enqueues this runnable if all core threads are busy,
            //if all threads are busy then runnable will wait until any thread will be free
            mExecutor.execute(runnable);

            MRGSLog.d(String.format(Locale.ENGLISH, LOG_PREFIX + "Current size: %d. Active threads count: %d. Blocking queue remaining capacity: %d",
                                    mExecutor.getPoolSize(), mExecutor.getActiveCount(), mExecutor.getQueue().remainingCapacity()));

        }else{
            // The runnable is dropped, so for the Callable overload the callback never runs.
            MRGSLog.error(LOG_PREFIX + "Thread pool blocking queue is full. Something went wrong...");
        }
    }

    /**
     * Executes the given callable in the background and then call the result.execute in the UI thread.
     * @param callable background job, result returned in callable.call()
     * @param result block of code that receive result from callable and is executed from the UI thread
     * @param <T> type of callable result
     */
    public static <T> void invokeInBackground(Callable<T> callable, MRGSAction<T> result)
    {
        // The callback runs on the main thread, with the value or empty if call() throws.
        invokeInBackground(new MainThreadResult<>(callable, result));
    }

    public static void sleepSilently(long millis){
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            MRGSLog.error(LOG_PREFIX + " sleep exception", e);
        }
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    private static class MainThreadResult<T> implements Runnable
    {
        private final MRGSAction<T> result;
        private final Callable<T> task;

        MainThreadResult(Callable<T> task, MRGSAction<T> result)
        {
            this.task = task;
            this.result = result;
        }

        @Override
        public void run()
        {
            try {
                // Background job
                final T data = task.call();
                // call result callback in main thread
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result also arrives empty, the same as a failure.
                        result.execute(Optional.ofNullable(data));
                    }
                });

            } catch (Exception e) {
                // Only Exception is caught; an Error skips the callback.
                MRGSLog.error("MRGSThreadUtil error", e);
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        result.execute(Optional.<T>empty());
                    }
                });
            }
        }
    }
}
