/*
 * Retrieves the Google AppSet id once and caches it. On its first call getInfo runs
 * fetchAppSetIdBlocking, which turns the asynchronous Task into a blocking call: a TaskRunner
 * polls the task on this client's own single-thread executor while the caller waits up to 15
 * seconds. The id is wrapped in a GoogleInfo whose limit-ad-tracking flag is always false. getId
 * and hasId only read that cache and never start a fetch.
 */
package ru.pelraro.mrgservice.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.identifier.IdClient;

/**
 * Responsible for Google AppSet id retrieval.
 */

public final class GoogleVendorIdClient implements IdClient {

    /**
     * Volatile backing field for the double-checked locking in getClient.
     */
    private static volatile IdClient instance;
    /**
     * A single worker thread belongs to each client, so submitted runners run one after another on
     * it.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Null until a fetch succeeds; a timeout or failure leaves it null, so a later getInfo fetches
     * again.
     */
    private volatile Info info = null;

    GoogleVendorIdClient() {}

    /**
     * Use this method for lazy init only.
     */
    public static IdClient getClient() {
        IdClient in = instance;
        if (in == null) {
            synchronized (GoogleVendorIdClient.class) {
                in = instance;
                if (in == null) {
                    instance = in = new GoogleVendorIdClient();
                }
            }
        }
        return in;
    }

    @Override
    public String getId() {
        return info != null
            ? info.getId()
            : null;
    }

    @WorkerThread
    @Override
    public boolean hasId() {
        return info != null && info.getId() != null;
    }


    /**
     * @throws Exception other exception caught while ID fetch
     */
    @WorkerThread
    @NonNull
    @Override
    public Info getInfo(Context context)
        throws Exception, NoClassDefFoundError {
        MRGSLog.function();

        Info in = info;
        if (in == null) {
            synchronized (this) {
                in = info;
                if (in == null) {
                    // Assigned only if the blocking fetch returns; any exception from it
                    // propagates and nothing is cached.
                    info = in = new GoogleInfo(
                        fetchAppSetIdBlocking(context)
                    );
                }
            }
        }
        return in;
    }

    @WorkerThread
    String fetchAppSetIdBlocking(Context context)
        throws Exception, NoClassDefFoundError {
        // Requesting the task starts the lookup; the code below only waits for its outcome.
        Task<AppSetIdInfo> task = AppSet.getClient(context).getAppSetIdInfo();
        final FutureTask<AppSetIdInfo> taskRunner = new FutureTask<>(new TaskRunner(task));
        executorService.submit(taskRunner);
        try {
            // Throws TimeoutException after 15 seconds, or ExecutionException wrapping whatever
            // call threw. For example, a task that completes at 1.2 s is seen by the poller's
            // fourth check at about 1.5 s.
            return taskRunner.get(15, TimeUnit.SECONDS).getId();
        } finally {
            // cancel(true) interrupts a runner still polling after a timeout, which frees the
            // executor thread; on a runner that has already finished it has no effect.
            taskRunner.cancel(true);
        }
    }


    // Polls the task until it completes, then returns its result or rethrows its failure
    private static class TaskRunner implements Callable<AppSetIdInfo> {
        final Task<AppSetIdInfo> task;

        private TaskRunner(Task<AppSetIdInfo> task) {
            this.task = task;
        }

        @WorkerThread
        @Override
        public AppSetIdInfo call() throws Exception {
            // Polls every 500 ms, so a result can arrive up to half a second after the task
            // completes; an interrupt ends the sleep with InterruptedException.
            while (!task.isComplete()) {
                Thread.sleep(500);
            }
            if (task.isSuccessful()) {
                return task.getResult();
            } else {
                Exception exception = task.getException();
                if (exception != null) {
                    throw exception;
                }
            }
            // Reached when the task completed without success and without an exception to rethrow.
            throw new IllegalStateException();
        }
    }



    private static final class GoogleInfo implements Info {
        private final String vendorId;
        /**
         * Fixed at false; only the id comes from the fetch.
         */
        private final boolean isLimitAdTrackingEnabled = false;

        private GoogleInfo(String vendorId) {
            this.vendorId = vendorId;
        }

        @Override
        public String getId() {
            return vendorId;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }

        @NonNull
        @Override
        public String toString() {
            return "GoogleVendor.Info{" +
                "vendorId='" + vendorId + '\'' +
                ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                '}';
        }
    }
}
